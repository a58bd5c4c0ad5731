package hob.hclib;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Reading a file in blocks, as the key and known hosts files are read. */
public class hstreamTest
{
   @Test
   public void readAtEndCountsNoBlocks() throws Exception
   {
      File f = File.createTempFile("hstream", ".txt");
      f.deleteOnExit();
      HCS h = hstream.openFile((f.getPath() + "\0").getBytes(), 0, "r\0".getBytes(), 0);
      assertEquals(0, hstream.readBlocks(new byte[8], 0, 1, 8, h));
      hstream.closeFile(h);
   }
}
