// Stand-in for the maker's hob.ssl library (outside code, not available): the random generator,
// handed on to java.security.SecureRandom (DRBG).
package hob.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class DrbgRandom {
    private static SecureRandom rng;

    static synchronized SecureRandom rng() {
        if (rng == null) {
            try {
                rng = SecureRandom.getInstance("DRBG");
            } catch (NoSuchAlgorithmException e) {
                rng = new SecureRandom();
            }
        }
        return rng;
    }

    /** Seeds the generator; > 0 seeded, < 0 error. */
    public static int SecDrbgInit() {
        try {
            rng().nextBytes(new byte[1]);
            return 1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Fills b[off..off+len) with random bytes; 0 or -1. */
    public static int SecDrbgRandBytes(byte[] b, int off, int len) {
        if (b == null || off < 0 || len < 0 || off + len > b.length) return -1;
        byte[] t = new byte[len];
        rng().nextBytes(t);
        System.arraycopy(t, 0, b, off, len);
        return 0;
    }
}
