// Stand-in for the maker's hob.ssl library (outside code, not available): RC4 ("arcfour") with its
// state in the caller's byte[258]: [0..255] the permutation, [256] i, [257] j.
package hob.ssl;

public class r4 {
    /** Key setup. */
    public static void R4A(byte[] s, byte[] key, int off, int len) {
        for (int i = 0; i < 256; i++) s[i] = (byte) i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + (s[i] & 0xff) + (key[off + i % len] & 0xff)) & 0xff;
            byte t = s[i]; s[i] = s[j]; s[j] = t;
        }
        s[256] = 0;
        s[257] = 0;
    }

    /** XORs len bytes with the key stream; the stream goes on across calls. */
    public static void R4B(byte[] src, int soff, int len, byte[] dst, int doff, byte[] s) {
        int i = s[256] & 0xff, j = s[257] & 0xff;
        for (int n = 0; n < len; n++) {
            i = (i + 1) & 0xff;
            int si = s[i] & 0xff;
            j = (j + si) & 0xff;
            s[i] = s[j];
            s[j] = (byte) si;
            dst[doff + n] = (byte) (src[soff + n] ^ s[((s[i] & 0xff) + si) & 0xff]);
        }
        s[256] = (byte) i;
        s[257] = (byte) j;
    }
}
