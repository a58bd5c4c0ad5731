// Stand-in for the maker's hob.ssl library (outside code, not available): DSA key allocation.
package hob.ssl;

public class DsaKeys {
    /** New key with five zero numbers; the sizes are hints. */
    public static DsaNumbers allocKey(int a, int b, int c, int d, int e) {
        DsaNumbers k = new DsaNumbers();
        k.p = lnum32.allocate(0); k.q = lnum32.allocate(0); k.g = lnum32.allocate(0);
        k.y = lnum32.allocate(0); k.x = lnum32.allocate(0);
        return k;
    }

    /** Wipes the key; null is allowed. */
    public static void freeKey(DsaNumbers k) {
        if (k == null) return;
        for (BigNumBuffer n : new BigNumBuffer[] { k.p, k.q, k.g, k.y, k.x }) lnum32.freeNum(n);
    }
}
