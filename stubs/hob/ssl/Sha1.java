// Stand-in for the maker's hob.ssl library (outside code, not available): SHA-1 (FIPS 180-4) with its
// whole state in the caller's int[] (at least 23 ints), so a context can be copied with System.arraycopy.
// Layout: [0..4] H0..H4, [5]/[6] byte count low/high, [7..22] the pending block as big-endian words.
package hob.ssl;

import java.util.Arrays;

public class Sha1 {
    public static void init(int[] c) {
        Arrays.fill(c, 0, 23, 0);
        c[0] = 0x67452301; c[1] = 0xEFCDAB89; c[2] = 0x98BADCFE; c[3] = 0x10325476; c[4] = 0xC3D2E1F0;
    }

    public static void update(int[] c, byte[] p, int off, int len) {
        int[] w = new int[80];
        while (len > 0) {
            int fill = c[5] & 63;
            if (fill == 0 && len >= 64) {           // whole block straight from the input
                for (int i = 0; i < 16; i++, off += 4)
                    w[i] = (p[off] << 24) | ((p[off + 1] & 0xff) << 16) | ((p[off + 2] & 0xff) << 8) | (p[off + 3] & 0xff);
                compress(c, w);
                count(c, 64);
                len -= 64;
                continue;
            }
            c[7 + (fill >> 2)] |= (p[off++] & 0xff) << (24 - 8 * (fill & 3));
            len--;
            count(c, 1);
            if ((c[5] & 63) == 0) {
                System.arraycopy(c, 7, w, 0, 16);
                Arrays.fill(c, 7, 23, 0);
                compress(c, w);
            }
        }
    }

    /** Writes the 20-byte digest at out[off] and wipes the context. */
    public static void finish(int[] c, byte[] out, int off) {
        long bits = ((c[5] & 0xffffffffL) | ((long) c[6] << 32)) << 3;
        int fill = c[5] & 63;
        byte[] pad = new byte[(fill < 56 ? 64 : 128) - fill];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) pad[pad.length - 1 - i] = (byte) (bits >>> (8 * i));
        update(c, pad, 0, pad.length);
        for (int i = 0; i < 20; i++) out[off + i] = (byte) (c[i >> 2] >>> (24 - 8 * (i & 3)));
        Arrays.fill(c, 0, 23, 0);
    }

    private static void count(int[] c, int n) {
        long v = ((c[5] & 0xffffffffL) | ((long) c[6] << 32)) + n;
        c[5] = (int) v;
        c[6] = (int) (v >>> 32);
    }

    private static void compress(int[] c, int[] w) {
        for (int i = 16; i < 80; i++) w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        int a = c[0], b = c[1], d = c[2], e = c[3], f = c[4];   // a b c d e of the standard
        for (int i = 0; i < 80; i++) {
            int k, t;
            if (i < 20) { t = (b & d) | (~b & e); k = 0x5A827999; }
            else if (i < 40) { t = b ^ d ^ e; k = 0x6ED9EBA1; }
            else if (i < 60) { t = (b & d) | (b & e) | (d & e); k = 0x8F1BBCDC; }
            else { t = b ^ d ^ e; k = 0xCA62C1D6; }
            t += Integer.rotateLeft(a, 5) + f + k + w[i];
            f = e; e = d; d = Integer.rotateLeft(b, 30); b = a; a = t;
        }
        c[0] += a; c[1] += b; c[2] += d; c[3] += e; c[4] += f;
    }
}
