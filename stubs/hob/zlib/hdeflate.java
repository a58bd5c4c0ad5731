// Stand-in for the maker's hob.zlib library (outside code, not available): zlib compression, handed on
// to java.util.zip.Deflater.
package hob.zlib;

import java.util.zip.Deflater;

public class hdeflate {
    public static int deflateInit(ZSTREAM z, int level) {
        z.def = new Deflater(level);
        return 0;
    }

    /** Compresses from pInBuf[next_in..+avail_in) to pOutBuf[next_out..+avail_out) and moves the four
     *  fields on. Flush 0 is none; any other flush ends with a sync flush (a partial flush, 1, is not in
     *  the JDK, and the peer reads a sync flush the same). 0 or -2. */
    public static int deflate(ZSTREAM z, int flush) {
        Deflater d = z.def;
        if (d == null) return -2;
        long read = d.getBytesRead();
        d.setInput(z.pInBuf, z.next_in, z.avail_in);
        int n = d.deflate(z.pOutBuf, z.next_out, z.avail_out, flush == 0 ? Deflater.NO_FLUSH : Deflater.SYNC_FLUSH);
        int used = (int) (d.getBytesRead() - read);
        z.next_in += used;
        z.avail_in -= used;
        z.next_out += n;
        z.avail_out -= n;
        return 0;
    }

    public static int deflateEnd(ZSTREAM z) {
        if (z.def != null) z.def.end();
        z.def = null;
        return 0;
    }
}
