// Stand-in for the maker's hob.zlib library (outside code, not available): zlib decompression, handed on
// to java.util.zip.Inflater.
package hob.zlib;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class hinflate {
    public static int inflateInit(ZSTREAM z) {
        z.inf = new Inflater();
        return 0;
    }

    /** Decompresses from pInBuf[next_in..+avail_in) to pOutBuf[next_out..+avail_out) and moves the four
     *  fields on (flush is not needed). 0 = progress, -5 = no progress possible, -3 = bad data, -2 = no stream. */
    public static int inflate(ZSTREAM z, int flush) {
        Inflater f = z.inf;
        if (f == null) return -2;
        if (z.avail_in > 0) f.setInput(z.pInBuf, z.next_in, z.avail_in);
        int n;
        try {
            n = f.inflate(z.pOutBuf, z.next_out, z.avail_out);
        } catch (DataFormatException e) {
            return -3;
        }
        int used = z.avail_in > 0 ? z.avail_in - f.getRemaining() : 0;
        z.next_in += used;
        z.avail_in -= used;
        z.next_out += n;
        z.avail_out -= n;
        return n == 0 && (f.needsInput() || f.needsDictionary() || f.finished()) ? -5 : 0;
    }

    public static int inflateEnd(ZSTREAM z) {
        if (z.inf != null) z.inf.end();
        z.inf = null;
        return 0;
    }
}
