/*
 * Runs one test sshd and one loopback echo server for the whole class, connects through Init02 or
 * hsshcpro with forwarding config, and checks that bytes sent through each forward come back
 * unchanged. The echo server accepts connections on a daemon thread and serves each one on its own
 * thread. Each connection waits a second and then copies input to output, so data piles up in the
 * channel before anything is read. The tests share sshd and echo through static fields, which
 * start creates and stop closes.
 */
package hob.ssh;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Forwarding jobs (local, remote, SOCKS4, X11) against the test sshd and a test echo server. */
public class ForwardingTest
{
   static TestSshd sshd;
   static ServerSocket echo;
   static final InetAddress LO = InetAddress.getLoopbackAddress();

   @BeforeClass
   public static void start() throws Exception
   {
      sshd = new TestSshd();
      echo = new ServerSocket();
      echo.setReceiveBufferSize(4096);                   // with the delay below, sshd's window runs out
      echo.bind(new java.net.InetSocketAddress(LO, 0), 50);
      // The accept loop ends only when accept throws, which happens once stop closes echo. The
      // daemon flag keeps the thread from holding the JVM open.
      Thread t = new Thread(() -> {
         try
         {
            while (true)
            {
               Socket s = echo.accept();
               new Thread(() -> {
                  try (s)
                  {
                     Thread.sleep(1000);
                     s.getInputStream().transferTo(s.getOutputStream());
                  }
                  catch (Exception e) { }
               }).start();
            }
         }
         catch (IOException e) { }
      });
      t.setDaemon(true);
      t.start();
   }

   @AfterClass
   public static void stop() throws Exception
   {
      echo.close();
      sshd.close();
   }

   /**
    * Lets the system pick a loopback port and closes the socket at once, so the caller gets a
    * number that was free when it was checked.
    */
   static int freePort() throws IOException
   {
      try (ServerSocket s = new ServerSocket(0, 1, LO)) { return s.getLocalPort(); }
   }

   /** Connects as the host does (Init02, shell socket) with these config lines added. */
   static Socket connect(String cfg) throws Exception
   {
      return new Init02().connect_ssh(ConnectTest.ht(TestSshd.PWD, sshd.clientConfig() + cfg));
   }

   /** Writes data on another thread and reads as many bytes back. */
   static void assertEchoed(Socket s, byte[] data) throws Exception
   {
      // The write runs on another thread because the echo server copies data back while more is
      // still arriving. Writing all 8 MB on this thread first could block with nobody reading.
      // readNBytes stops after exactly data.length bytes, so no end of stream is needed.
      s.setSoTimeout(30000);
      Thread w = new Thread(() -> {
         try { s.getOutputStream().write(data); } catch (IOException e) { }
      });
      w.start();
      assertArrayEquals(data, s.getInputStream().readNBytes(data.length));
      w.join();
   }

   @Test(timeout = 90000)
   public void localForwardKeepsWindow() throws Exception
   {
      int lport = freePort();
      Socket sh = connect("LocalForward " + lport + " 127.0.0.1:" + echo.getLocalPort() + "\n");
      byte[] data = new byte[8 << 20];                   // over sshd's 2 MB window plus its buffers
      // 8 << 20 is 8,388,608 bytes, and the fixed seed gives the same content on each run.
      new Random(7).nextBytes(data);
      try (Socket s = new Socket(LO, lport)) { assertEchoed(s, data); }
      sh.close();
   }

   @Test(timeout = 60000)
   public void localForwardWithoutSession() throws Exception
   {
      int lport = freePort();
      hsshcpro cpro = new hsshcpro(ConnectTest.ins("-N -L " + lport + ":127.0.0.1:" + echo.getLocalPort() + " "
                                                   + TestSshd.USER + "@127.0.0.1", sshd.clientConfig(), TestSshd.PWD));
      try (Socket s = new Socket(LO, lport)) { assertEchoed(s, "no-session".getBytes()); }
      cpro.close();
   }

   @Test(timeout = 90000)
   public void localForwardsOfConnectionsMadeAtOnce() throws Exception
   {
      int n = 8;                                         // connections whose threads start at the same time
      int[] port = new int[n];
      List<Future<Socket>> sh = new ArrayList<>();
      // 40 threads let all 40 forwarded sockets below run at the same time.
      ExecutorService ex = Executors.newFixedThreadPool(40);
      for (int i = 0; i < n; i++)
      {
         String cfg = "LocalForward " + (port[i] = freePort()) + " 127.0.0.1:" + echo.getLocalPort() + "\n";
         sh.add(ex.submit(() -> connect(cfg)));
      }
      // Waits until every shell is up before opening forwarded sockets.
      for (Future<Socket> f : sh)
         f.get();
      List<Future<Object>> fs = new ArrayList<>();
      for (int i = 0; i < 40; i++)                      // forwarded sockets on all of them at once
      {
         // i % n spreads the 40 sockets round-robin, 5 on each of the 8 ports; socket 9 goes to
         // port[1].
         int p = port[i % n];
         fs.add(ex.submit(() -> { try (Socket s = new Socket(LO, p)) { assertEchoed(s, "at once".getBytes()); } return null; }));
      }
      for (Future<Object> f : fs)
         f.get();
      for (Future<Socket> f : sh)
         f.get().close();
      ex.shutdown();
   }

   @Test(timeout = 60000)
   public void clearAllForwardings() throws Exception
   {
      int lport = freePort();
      Socket sh = connect("ClearAllForwardings yes\nLocalForward " + lport + " 127.0.0.1:" + echo.getLocalPort() + "\n");
      // The LocalForward line comes after ClearAllForwardings, so nothing listens on lport. The
      // shell check then shows that the session itself still came up.
      assertThrows(IOException.class, () -> new Socket(LO, lport));
      assertTrue(ConnectTest.shell(sh, "echo cleared").contains("cleared"));
   }

   @Test(timeout = 60000)
   public void remoteForward() throws Exception
   {
      int rport = freePort();
      Socket sh = connect("RemoteForward " + rport + " 127.0.0.1:" + echo.getLocalPort() + "\n");
      // The retry gives up when attempt 52 fails (i = 51), after about 5 s of 100 ms sleeps.
      Socket s = null;
      for (int i = 0; s == null; i++)                   // sshd binds after the global request
         try { s = new Socket(LO, rport); }
         catch (IOException e) { if (i > 50) throw e; Thread.sleep(100); }
      assertEchoed(s, "remote".getBytes());
      s.close();
      sh.close();
   }

   @Test(timeout = 60000)
   public void socks4DynamicForward() throws Exception
   {
      int dport = freePort(), p = echo.getLocalPort();
      Socket sh = connect("DynamicForward " + dport + "\n");
      try (Socket s = new Socket(LO, dport))
      {
         s.getOutputStream().write(new byte[] {4, 1, (byte) (p >> 8), (byte) p, 127, 0, 0, 1, 'u', 0});
         // The second byte of the 8-byte SOCKS4 reply is 90, request granted.
         assertEquals(90, s.getInputStream().readNBytes(8)[1]);
         assertEchoed(s, "socks".getBytes());
      }
      try (Socket s = new Socket(LO, dport))            // SOCKS5 greeting: refused
      {
         s.setSoTimeout(10000);
         s.getOutputStream().write(new byte[] {5, 1, 0});
         // -1 means the connection was closed with no reply, and the 10 s timeout turns a hang
         // into a failure.
         assertEquals(-1, s.getInputStream().read());
      }
      sh.close();
   }

   @Test(timeout = 60000)
   public void x11Forward() throws Exception
   {
      int n = 50;
      // Skips display numbers from 50 upward whose X lock file exists.
      while (new File("/tmp/.X" + n + "-lock").exists())
         n++;
      Process x = new ProcessBuilder("Xvfb", ":" + n, "-listen", "tcp", "-ac")
                  .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      try
      {
         // Display n listens on TCP port 6000 + n; up to 102 tries, 100 ms apart.
         for (int i = 0; ; i++)                          // wait until Xvfb listens
            try { new Socket(LO, 6000 + n).close(); break; }
            catch (IOException e) { if (i > 100) throw e; Thread.sleep(100); }
         // xdpyinfo run on the server prints its version line only if the X11 channel reaches this
         // Xvfb.
         Socket sh = connect("ForwardX11 yes\nDisplayName 127.0.0.1:" + n + ".0\n");
         String out = ConnectTest.shell(sh, "xdpyinfo | head -3");
         assertTrue(out, out.contains("version number:"));
      }
      finally
      {
         ProcessHandle.of(x.pid()).ifPresent(ProcessHandle::destroy);
         x.waitFor();
      }
   }
}
