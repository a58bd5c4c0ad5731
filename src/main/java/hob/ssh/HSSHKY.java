package hob.ssh;

import hob.ssl.DsaNumbers;
import hob.ssl.RsaNumbers;

public class HSSHKY
{

public int I;  /* inuse */
public int F;  /* flags */
public byte[] B;  /* hkblock address */
public int L;  /* hkblock length */
public HSXTCST S;

public RsaNumbers R; /* RSA Structure */
public DsaNumbers D; /* Dsa Structure */

public HSSHKY()
    {
    }

}
