// Stand-in for the maker's hob.ssl library (outside code, not available): the JNI bridge to the native
// certificate module (smart card or certificate store). It serves one X.509 certificate and its private
// key from the PKCS#12 file that the system property hob.ssl.HOBsecJNI.p12 names (password in
// hob.ssl.HOBsecJNI.pass) and signs with the JDK. Without the property the module is not present.
package hob.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

public class HOBsecJNI
{
    private X509Certificate cert;
    private PrivateKey key;

    /** rc[0]: 0 ok, -1 no module configured, -2 the PKCS#12 file cannot be read. */
    public HOBsecJNI(String libName, int[] rc)
    {
        String file = System.getProperty("hob.ssl.HOBsecJNI.p12");
        rc[0] = -1;
        if (file == null) return;
        try (FileInputStream in = new FileInputStream(file)) {
            char[] pw = System.getProperty("hob.ssl.HOBsecJNI.pass", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            String alias = ks.aliases().nextElement();
            cert = (X509Certificate) ks.getCertificate(alias);
            key = (PrivateKey) ks.getKey(alias, pw);
            rc[0] = 0;
        } catch (Exception e) {
            rc[0] = -2;
        }
    }

    public int InitCryptoApiDll(int convKeysToType, byte[] iniEntry, int iniOff, int iniSize,
                                byte[] iniScan, int scanOff, int nScan, int[] t)
    {
        t[0] = 1;
        return 0;
    }

    /** keyType[0]: byte 0 key type (0 RSA, 2 DSA), byte 2 the authentication usage (2 RSA, 4 DSA).
        Key info: the public numbers as DER INTEGERs (n, e or p, q, g, y). keyInfo null: length only. */
    public int GetPubKeyFromBinX509(byte[] c, int off, int len, int flags,
                                    int[] keyType, byte[][] keyInfo, int[] keyInfoLen)
    {
        try {
            PublicKey pk = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(c, off, len)).getPublicKey();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            if (pk instanceof RSAPublicKey) {
                keyType[0] = 0x20000;
                derInt(o, ((RSAPublicKey) pk).getModulus());
                derInt(o, ((RSAPublicKey) pk).getPublicExponent());
            } else {
                DSAPublicKey d = (DSAPublicKey) pk;
                keyType[0] = 0x40002;
                derInt(o, d.getParams().getP());
                derInt(o, d.getParams().getQ());
                derInt(o, d.getParams().getG());
                derInt(o, d.getY());
            }
            return putResult(o.toByteArray(), keyInfo, keyInfoLen);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Copies b into out[0] when out is given (-2 if outLen[0] is too small); outLen[0] = b.length. */
    private static int putResult(byte[] b, byte[][] out, int[] outLen)
    {
        if (out != null) {
            if (outLen[0] < b.length) return -2;
            System.arraycopy(b, 0, out[0], 0, b.length);
        }
        outLen[0] = b.length;
        return 0;
    }

    private static void derInt(ByteArrayOutputStream o, BigInteger v)
    {
        byte[] m = v.toByteArray();
        o.write(2);
        if (m.length > 255) { o.write(0x82); o.write(m.length >> 8); }
        else if (m.length > 127) o.write(0x81);
        o.write(m.length);
        o.write(m, 0, m.length);
    }

    /** The chain for the key type in extraIssuers[off2]: 4-byte big-endian length, then the DER
        certificate. respCode[0] is the cursor: 0 before the certificate, 1 after it was fetched.
        respInfo null: sizes only. */
    public int GetClntCChainForAuthent(byte[] cachedIssuer, int off, int len, byte[] extraIssuers,
                                       int off2, int len2, byte[] versDates, int off3, int len3,
                                       int flags, int[] respCode, int[] nrChainConstrLevels,
                                       byte[][] respInfo, int[] nrChainCertificates, int[] respInfoLen)
    {
        try {
            byte[] der = cert.getEncoded();
            int type = cert.getPublicKey() instanceof RSAPublicKey ? 0 : 2;
            nrChainCertificates[0] = 0;
            if ((respCode != null && respCode[0] != 0) || extraIssuers[off2] != type) {
                respInfoLen[0] = 0;
                return 0;
            }
            if (respInfo != null) {
                if (respInfoLen[0] < der.length + 4) return -2;
                byte[] r = respInfo[0];
                r[0] = (byte) (der.length >> 24); r[1] = (byte) (der.length >> 16);
                r[2] = (byte) (der.length >> 8); r[3] = (byte) der.length;
                System.arraycopy(der, 0, r, 4, der.length);
                if (respCode != null) respCode[0] = 1;
            }
            nrChainCertificates[0] = 1;
            respInfoLen[0] = der.length + 4;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Signs the hash with the private key; flags low byte 2 = MD5, 3 = SHA-1 hash. The result is
        little-endian: RSA as a whole, DSA as r and s of 20 bytes each. sig null: length only. */
    public int SignDataWithCPrivKey(byte[] certData, int off, int len, byte[] hash, int hOff, int hLen,
                                    int flags, byte[][] sig, int[] sigLen)
    {
        try {
            byte[] s;
            if (key.getAlgorithm().equals("RSA")) {
                Signature g = Signature.getInstance("NONEwithRSA");
                g.initSign(key);
                g.update(hexBytes((flags & 0xFF) == 2 ? "3020300c06082a864886f70d020505000410"
                                                      : "3021300906052b0e03021a05000414"));
                g.update(hash, hOff, hLen);
                byte[] b = g.sign();
                s = littleEndian(new BigInteger(1, b), b.length, new byte[b.length], 0);
            } else {
                Signature g = Signature.getInstance("NONEwithDSA");
                g.initSign(key);
                g.update(hash, hOff, hLen);
                byte[] d = g.sign();  // SEQUENCE { INTEGER r, INTEGER s }, short lengths
                s = littleEndian(new BigInteger(1, d, 4, d[3]), 20, new byte[40], 0);
                littleEndian(new BigInteger(1, d, 6 + d[3], d[5 + d[3]]), 20, s, 20);
            }
            return putResult(s, sig, sigLen);
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] hexBytes(String h)
    {
        return new BigInteger(h, 16).toByteArray();
    }

    private static byte[] littleEndian(BigInteger v, int n, byte[] out, int off)
    {
        for (int i = 0; i < n; i++)
            out[off + i] = v.shiftRight(8 * i).byteValue();
        return out;
    }

    public int ForgetCertIniEntry(int flags)
    {
        return 0;
    }
}
