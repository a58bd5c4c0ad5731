// Stand-in for the maker's hob.ssl library (outside code, not available): DSA over a given SHA-1 digest,
// signature r||s of 20 bytes each (ssh-dss), handed on to java.security.
package hob.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DsaSigner {
    /** Signs hash[off..off+len) into sig[sOff..+40); sigLen: room in, 40 out. rnd: the project passes
     *  null (own generator). 0 or -1. */
    public static int DSA_SignRaw(byte[] hash, int off, int len, byte[] sig, int sOff, int[] sigLen,
                                  DsaNumbers k, Object rnd) {
        if (sigLen[0] < 40 || lnum32.toBig(k.q).bitLength() != 160) return -1;
        try {
            Signature s = Signature.getInstance("NONEwithDSAinP1363Format");
            s.initSign(KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(lnum32.toBig(k.x),
                    lnum32.toBig(k.p), lnum32.toBig(k.q), lnum32.toBig(k.g))), DrbgRandom.rng());
            s.update(hash, off, len);
            System.arraycopy(s.sign(), 0, sig, sOff, 40);
            sigLen[0] = 40;
            return 0;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    /** Checks the 40-byte r||s at sig[sOff] against hash[off..off+len); 0 = valid. */
    public static int DSA_VerifyRaw(byte[] hash, int off, int len, byte[] sig, int sOff, int sLen, DsaNumbers k) {
        if (sLen != 40 || lnum32.toBig(k.q).bitLength() != 160) return -1;
        try {
            Signature s = Signature.getInstance("NONEwithDSAinP1363Format");
            s.initVerify(KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(lnum32.toBig(k.y),
                    lnum32.toBig(k.p), lnum32.toBig(k.q), lnum32.toBig(k.g))));
            s.update(hash, off, len);
            return s.verify(sig, sOff, 40) ? 0 : -1;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }
}
