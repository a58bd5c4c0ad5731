// Stand-in for the maker's hob.ssl library (outside code, not available): RSA PKCS#1 v1.5 signatures,
// handed on to java.security.
package hob.ssl;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RsaEngine {
    /** New key with eight zero numbers; the sizes are hints. */
    public static RsaNumbers allocKey(int a, int b, int c, int d, int e) {
        RsaNumbers k = new RsaNumbers();
        k.modulus = lnum32.allocate(0); k.publicExponent = lnum32.allocate(0); k.privateExponent = lnum32.allocate(0);
        k.prime1 = lnum32.allocate(0); k.prime2 = lnum32.allocate(0); k.exponent1 = lnum32.allocate(0);
        k.exponent2 = lnum32.allocate(0); k.coefficient = lnum32.allocate(0);
        return k;
    }

    /** Wipes the key; null is allowed. */
    public static void freeKey(RsaNumbers k) {
        if (k == null) return;
        for (BigNumBuffer n : new BigNumBuffer[] { k.modulus, k.publicExponent, k.privateExponent, k.prime1,
                k.prime2, k.exponent1, k.exponent2, k.coefficient }) lnum32.freeNum(n);
    }

    /** Bytes of the modulus. */
    public static int getModulusLength(RsaNumbers k) { return lnum32.getByteLength(k.modulus); }

    /** Signs (op 0) or verifies (op 1) data[off..off+len), hashed with MD5 (mode 1) or SHA-1 (mode 2).
     *  sigLen: sign: room in, bytes out; verify: signature length. 0 = signed / valid. */
    public static int signOrVerify(int mode, byte[] data, int off, int len, byte[] sig, int sigOff, int[] sigLen,
                                   RsaNumbers k, int op) {
        if (mode != 1 && mode != 2) return -1;
        try {
            Signature s = Signature.getInstance(mode == 1 ? "MD5withRSA" : "SHA1withRSA");
            KeyFactory kf = KeyFactory.getInstance("RSA");
            BigInteger n = lnum32.toBig(k.modulus);
            if (op == 0) {
                BigInteger[] v = new BigInteger[8];
                BigNumBuffer[] b = { k.modulus, k.publicExponent, k.privateExponent, k.prime1, k.prime2,
                                     k.exponent1, k.exponent2, k.coefficient };
                boolean crt = true;
                for (int i = 0; i < 8; i++) crt &= (v[i] = lnum32.toBig(b[i])).signum() != 0;
                s.initSign(kf.generatePrivate(crt ? new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])
                                                  : new RSAPrivateKeySpec(n, v[2])));
                s.update(data, off, len);
                byte[] r = s.sign();
                if (r.length > sigLen[0]) return -1;
                System.arraycopy(r, 0, sig, sigOff, r.length);
                sigLen[0] = r.length;
                return 0;
            }
            // the JDK wants the signature as long as the modulus; a peer may have dropped leading zeros
            int sl = sigLen[0];
            byte[] r = new byte[Math.max((n.bitLength() + 7) / 8, sl)];
            System.arraycopy(sig, sigOff, r, r.length - sl, sl);
            s.initVerify(kf.generatePublic(new RSAPublicKeySpec(n, lnum32.toBig(k.publicExponent))));
            s.update(data, off, len);
            return s.verify(r) ? 0 : -1;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }
}
