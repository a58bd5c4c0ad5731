/*
 * A field-only record. Its five HSSHAM slots start null, and pCK holds HSSHKY entries with KC as
 * their count.
 */
package hob.ssh;

public class HSAUTCC
{

public byte[] pSU;
public byte[] pLU;
public byte[] pDS;
public byte[] pSN;
public byte[] pPL;
public HSSHAM[] AM= new HSSHAM[5];
public HSSHKY[] pCK; /* client keys */
public int KC;       /* allocated keys */
public HSSHAM pAM;
public byte[] pAC;
public byte[] pAS;
public int AS;
public int APA;
public HSSHKY pAP;
public int FI;
public int AI;
public int AIH;
public int AR;
public int AIC;

public HSAUTCC()
    {
    }

}
