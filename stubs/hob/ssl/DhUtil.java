// Stand-in for the maker's hob.ssl library (outside code, not available): Diffie-Hellman, handed on to
// java.math.BigInteger.
package hob.ssl;

import java.math.BigInteger;

public class DhUtil {
    /** New context with zero numbers; the word counts of p, q, g, e and x are size hints. */
    public static DhContext newContext(int pWords, int qWords, int gWords, int eWords, int xWords) {
        if (pWords <= 0) return null;
        DhContext d = new DhContext();
        d.a = lnum32.allocate(pWords);
        d.c = lnum32.allocate(gWords);
        d.e = lnum32.allocate(eWords);
        d.g = lnum32.allocate(xWords);
        return d;
    }

    /** Wipes the numbers; null is allowed. */
    public static void freeContext(DhContext d) {
        if (d == null) return;
        lnum32.freeNum(d.a);
        lnum32.freeNum(d.c);
        lnum32.freeNum(d.e);
        lnum32.freeNum(d.g);
    }

    /** Bits of the modulus. */
    public static int modulusBits(DhContext d) { return lnum32.toBig(d.a).bitLength(); }

    /** Picks a private exponent x of h bits (top bit set) into g and puts c^x mod a into e; 0 or -1.
     *  The project passes null for the random source and the exponent (own generator, fresh x). */
    public static int generateKey(DhContext d, Object rnd, Object x) {
        BigInteger p = lnum32.toBig(d.a);
        if (d.h <= 1 || d.h >= p.bitLength()) return -1;
        BigInteger xv = new BigInteger(d.h, DrbgRandom.rng()).setBit(d.h - 1);
        lnum32.set(d.g, xv);
        lnum32.set(d.e, lnum32.toBig(d.c).modPow(xv, p));
        return 0;
    }

    /** Shared secret e^x mod a as unsigned big-endian bytes in out[0], its length in outLen[0]; 0 or -1. */
    public static int computeSecret(byte[][] out, int[] outLen, DhContext d) {
        if (out == null || outLen == null || d == null) return -1;
        BigInteger p = lnum32.toBig(d.a);
        if (p.signum() == 0) return -1;
        byte[] k = lnum32.toBig(d.e).modPow(lnum32.toBig(d.g), p).toByteArray();
        int s = (k.length > 1 && k[0] == 0) ? 1 : 0;
        out[0] = java.util.Arrays.copyOfRange(k, s, k.length);
        outLen[0] = out[0].length;
        return 0;
    }
}
