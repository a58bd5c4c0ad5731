package hob.ssh;

import hob.ssl.DsaNumbers;
import hob.ssl.RsaNumbers;

public class HSSHKY
{

public int keyType;  /* key type: 1 RSA, 2 DSA */
public int F;  /* flags */
public byte[] CertData;  /* copy of the certificate of an external key */
public int CertDataLen;  /* certificate length */
public HSXTCST ExtCert;

public RsaNumbers rsaKey; /* RSA Structure */
public DsaNumbers dsaKey; /* Dsa Structure */

public HSSHKY()
    {
    }

}
