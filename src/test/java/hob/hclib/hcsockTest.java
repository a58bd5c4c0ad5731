/*
 * Expects setSocketOption(s, 3, 1, 0) to return 0 and leave a SO_LINGER time of 0 on a new socket,
 * and time -1 to return 1.
 */
package hob.hclib;

import static org.junit.Assert.assertEquals;

import java.net.Socket;

import org.junit.Test;

/** Socket options as the connection sets them. */
public class hcsockTest
{
   @Test
   public void lingerOnWithZeroTime() throws Exception
   {
      HSOC s = new HSOC();
      s.hS = new Socket();
      assertEquals(0, hcsock.setSocketOption(s, 3, 1, 0));
      assertEquals(0, s.hS.getSoLinger());
      assertEquals(1, hcsock.setSocketOption(s, 3, 1, -1));
      s.hS.close();
   }
}
