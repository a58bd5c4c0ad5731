// Stand-in for the maker's hob.zlib library (outside code, not available): the zlib stream fields; the
// work is handed on to java.util.zip.
package hob.zlib;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ZSTREAM {
    public byte[] pInBuf;
    public int next_in, avail_in;
    public byte[] pOutBuf;
    public int next_out, avail_out;
    Deflater def;
    Inflater inf;
}
