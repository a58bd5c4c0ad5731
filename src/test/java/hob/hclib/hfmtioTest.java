/*
 * Expects formatToBuffer to print 16 and 0x100 through %x and %X as 10 and 100, to turn %% into
 * one percent sign, and to return the count of bytes written.
 */
package hob.hclib;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Formats as the host key messages do (hfmtio.formatToBuffer). */
public class hfmtioTest
{
   @Test
   public void hexKeepsZeroDigitsAndPercentIsOne()
   {
      Vector<Object> v = new Vector<>();
      v.add(16);
      v.add(0x100);
      byte[] b = new byte[64];
      int n = hfmtio.formatToBuffer(b, 0, 64, "%x %X 100%%\0".getBytes(), 0, v, 2);
      assertEquals("10 100 100%", new String(b, 0, n));
   }
}
