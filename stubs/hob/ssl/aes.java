// Stand-in for the maker's hob.ssl library (outside code, not available): AES in CBC mode, handed on to
// javax.crypto. The int[60] "key schedule" keeps the raw key words in [0..nk) and nk in [59].
package hob.ssl;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class aes {
    /** 0 when AES is usable. */
    public static int AE0() {
        try {
            Cipher.getInstance("AES/CBC/NoPadding");
            return 0;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    /** Key for encryption: nk words at key[off]. */
    public static void AEA(byte[] key, int off, int nk, int[] ak) {
        for (int i = 0; i < nk * 4; i++) ak[i >> 2] = (ak[i >> 2] << 8) | (key[off + i] & 0xff);
        ak[59] = nk;
    }

    /** Key for decryption (the JDK needs the same raw key). */
    public static void AEB(byte[] key, int off, int nk, int[] ak) { AEA(key, off, nk, ak); }

    /** AES-CBC over n 16-byte blocks, em 0 encrypt, 1 decrypt; src may be dst. iv[ivoff..+16)
     *  becomes the last cipher block, so the chain goes on in the next call. The rounds (er)
     *  follow from the key length. */
    public static void AEC(byte[] src, int soff, byte[] dst, int doff, int[] ak, int n,
                           byte[] iv, int ivoff, int er, int em) {
        if (n <= 0) return;
        byte[] k = new byte[ak[59] * 4];
        for (int i = 0; i < k.length; i++) k[i] = (byte) (ak[i >> 2] >>> (24 - 8 * (i & 3)));
        int len = n * 16;
        byte[] last = Arrays.copyOfRange(src, soff + len - 16, soff + len);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(em == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv, ivoff, 16));
            c.doFinal(src, soff, len, dst, doff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(k, (byte) 0);
        }
        System.arraycopy(em == 0 ? dst : last, em == 0 ? doff + len - 16 : 0, iv, ivoff, 16);
    }
}
