package hob.ssh;

import hob.ssl.DsaNumbers;
import hob.ssl.RsaNumbers;

public class HSSHKY
{

public int keyType;  /* key type: 1 RSA, 2 DSA */
public int F;  /* flags */
public byte[] CertData;  /* hkblock address */
public int CertDataLen;  /* hkblock length */
public HSXTCST ExtCert;

public RsaNumbers rsaKey; /* RSA Structure */
public DsaNumbers dsaKey; /* Dsa Structure */

public HSSHKY()
    {
    }

}
