package hob.hclib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bounded compare as the auth method and X11 protocol name lookups use it. */
public class hstringTest
{
   @Test
   public void boundedCompareSeesShorterPrefix()
   {
      assertEquals(1, hstring.compareBounded("abcdef\0".getBytes(), 0, "abc\0".getBytes(), 0, 5));
      assertEquals(-1, hstring.compareBounded("abc\0".getBytes(), 0, "abcdef\0".getBytes(), 0, 5));
      assertEquals(0, hstring.compareBounded("abcdef\0".getBytes(), 0, "abcxyz\0".getBytes(), 0, 3));
   }
}
