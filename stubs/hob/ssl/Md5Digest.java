// Stand-in for the maker's hob.ssl library (outside code, not available): MD5 (RFC 1321) with its
// whole state in the caller's int[] (at least 22 ints), so a context can be copied with System.arraycopy.
// Layout: [0..3] A..D, [4]/[5] byte count low/high, [6..21] the pending block as little-endian words.
package hob.ssl;

import java.util.Arrays;

public class Md5Digest {
    private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    private static final int[] K = new int[64];
    static { for (int i = 0; i < 64; i++) K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0); }

    public static void init(int[] c) {
        Arrays.fill(c, 0, 22, 0);
        c[0] = 0x67452301; c[1] = 0xEFCDAB89; c[2] = 0x98BADCFE; c[3] = 0x10325476;
    }

    public static void update(int[] c, byte[] p, int off, int len) {
        int[] w = new int[16];
        while (len > 0) {
            int fill = c[4] & 63;
            if (fill == 0 && len >= 64) {           // whole block straight from the input
                for (int i = 0; i < 16; i++, off += 4)
                    w[i] = (p[off] & 0xff) | ((p[off + 1] & 0xff) << 8) | ((p[off + 2] & 0xff) << 16) | (p[off + 3] << 24);
                compress(c, w);
                count(c, 64);
                len -= 64;
                continue;
            }
            c[6 + (fill >> 2)] |= (p[off++] & 0xff) << (8 * (fill & 3));
            len--;
            count(c, 1);
            if ((c[4] & 63) == 0) {
                System.arraycopy(c, 6, w, 0, 16);
                Arrays.fill(c, 6, 22, 0);
                compress(c, w);
            }
        }
    }

    /** Writes the 16-byte digest at out[off] and wipes the context. */
    public static void finish(int[] c, byte[] out, int off) {
        long bits = ((c[4] & 0xffffffffL) | ((long) c[5] << 32)) << 3;
        int fill = c[4] & 63;
        byte[] pad = new byte[(fill < 56 ? 64 : 128) - fill];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) pad[pad.length - 8 + i] = (byte) (bits >>> (8 * i));
        update(c, pad, 0, pad.length);
        for (int i = 0; i < 16; i++) out[off + i] = (byte) (c[i >> 2] >>> (8 * (i & 3)));
        Arrays.fill(c, 0, 22, 0);
    }

    private static void count(int[] c, int n) {
        long v = ((c[4] & 0xffffffffL) | ((long) c[5] << 32)) + n;
        c[4] = (int) v;
        c[5] = (int) (v >>> 32);
    }

    private static void compress(int[] c, int[] w) {
        int a = c[0], b = c[1], d = c[2], e = c[3];   // a b c d of the standard
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) { f = (b & d) | (~b & e); g = i; }
            else if (i < 32) { f = (e & b) | (~e & d); g = (5 * i + 1) & 15; }
            else if (i < 48) { f = b ^ d ^ e; g = (3 * i + 5) & 15; }
            else { f = d ^ (b | ~e); g = (7 * i) & 15; }
            int t = e;
            e = d; d = b;
            b += Integer.rotateLeft(a + f + K[i] + w[g], S[(i >> 4) * 4 + (i & 3)]);
            a = t;
        }
        c[0] += a; c[1] += b; c[2] += d; c[3] += e;
    }
}
