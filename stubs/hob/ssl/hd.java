// Stand-in for the maker's hob.ssl library (outside code, not available): triple DES (EDE) in CBC mode,
// handed on to javax.crypto. The "schedule" array keeps the 8 raw key bytes in its first two ints.
package hob.ssl;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class hd {
    /** Keeps the DES key key[off..off+8) in sched[soff], sched[soff+1]. */
    public static void HDB(byte[] key, int off, int[] sched, int soff) {
        for (int i = 0; i < 8; i++) sched[soff + (i >> 2)] = (sched[soff + (i >> 2)] << 8) | (key[off + i] & 0xff);
    }

    /** 3DES-CBC over n 8-byte blocks, mode 0 encrypt, 1 decrypt; src may be dst. iv becomes the
     *  last cipher block, so the chain goes on in the next call. */
    public static void HDD(byte[] src, int soff, byte[] dst, int doff, int[] k1, int[] k2, int[] k3,
                           int n, byte[] iv, int mode) {
        if (n <= 0) return;
        byte[] k = new byte[24];
        int[][] ks = { k1, k2, k3 };
        for (int i = 0; i < 24; i++) k[i] = (byte) (ks[i >> 3][(i >> 2) & 1] >>> (24 - 8 * (i & 3)));
        int len = n * 8;
        byte[] last = Arrays.copyOfRange(src, soff + len - 8, soff + len);
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv, 0, 8));
            c.doFinal(src, soff, len, dst, doff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(k, (byte) 0);
        }
        System.arraycopy(mode == 0 ? dst : last, mode == 0 ? doff + len - 8 : 0, iv, 0, 8);
    }
}
