// Stand-in for the maker's hob.ssl library (outside code, not available): big-number functions on
// BigNumBuffer, handed on to java.math.BigInteger. Byte strings are big-endian.
package hob.ssl;

import java.math.BigInteger;
import java.util.Arrays;

public class lnum32 {
    static BigInteger toBig(BigNumBuffer n) {
        byte[] b = new byte[n.used * 4];
        for (int i = 0; i < n.used; i++)
            for (int k = 0; k < 4; k++) b[b.length - 4 * i - 1 - k] = (byte) (n.words[i] >>> (8 * k));
        return new BigInteger(1, b);
    }

    /** Stores a non-negative value, growing the words and keeping used normalized. */
    static void set(BigNumBuffer n, BigInteger v) {
        int k = (v.bitLength() + 31) / 32;
        Arrays.fill(n.words, 0);
        if (n.words.length < k) n.words = new int[k];
        for (int i = 0; i < k; i++) n.words[i] = v.shiftRight(32 * i).intValue();
        n.used = k;
    }

    public static BigNumBuffer allocate(int nWords) { return new BigNumBuffer(nWords); }

    /** Wipes the number to zero; null is allowed. */
    public static void freeNum(BigNumBuffer n) {
        if (n == null) return;
        Arrays.fill(n.words, 0);
        n.used = 0;
    }

    /** Loads the unsigned big-endian bytes b[off..off+len) (leading zeros allowed); 0 or -1. */
    public static int fromBytes(BigNumBuffer dst, byte[] b, int off, int len) {
        if (dst == null || b == null || off < 0 || len < 0 || off + len > b.length) return -1;
        set(dst, len == 0 ? BigInteger.ZERO : new BigInteger(1, b, off, len));
        return 0;
    }

    /** Bytes of the magnitude, 0 for zero. */
    public static int getByteLength(BigNumBuffer n) { return (toBig(n).bitLength() + 7) / 8; }

    /** Significant bytes of one word, 1..4. */
    public static int wordByteLength(int w) {
        int k = 4;
        while (k > 1 && (w >>> ((k - 1) * 8)) == 0) k--;
        return k;
    }

    /** Writes n big-endian at dst[off]; mode 1 adds a 0x00 byte when the top bit is set (mpint),
     *  mode 0 writes the bare magnitude. Zero is one 0x00 byte. ioLen: room in, bytes written out. */
    public static int toByteArray(byte[] dst, int off, int[] ioLen, BigNumBuffer n, int mode) {
        if (dst == null || ioLen == null || n == null) return -1;
        byte[] b = toBig(n).toByteArray();
        int s = (mode == 0 && b.length > 1 && b[0] == 0) ? 1 : 0;
        if (b.length - s > ioLen[0] || off + b.length - s > dst.length) return -1;
        System.arraycopy(b, s, dst, off, b.length - s);
        ioLen[0] = b.length - s;
        return 0;
    }

    /** -1, 0 or 1. */
    public static int compare(BigNumBuffer a, BigNumBuffer b) { return toBig(a).compareTo(toBig(b)); }

    public static int copy(BigNumBuffer dst, BigNumBuffer src) {
        if (dst == null || src == null) return -1;
        set(dst, toBig(src));
        return 0;
    }
}
