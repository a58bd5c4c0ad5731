package hob.ssh;

public class HSSHCCFC
{
public int Cf,Cm;
public int[] CN= new int[8];
public byte[][] CS= new byte[22][];
public HTRMOD TM;
/* Routing allocations
*/
public int LC;
public HSSHFWD[] LF;
public int RC;
public HSSHFWD[] RF;
/* Identity files and their public keys
*/
public int FC; /* public key file count */
public byte[][] PN;
public HSSHKY[] PK;

public HSSHCCFC()
    {
    }

}
