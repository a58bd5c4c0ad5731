/*
 * Connects the client to one TestSshd, started with debug logging for the class, in each way it
 * can be started. These are Init02.connect_ssh with a Hashtable of settings, with or without a
 * WSPListener, Init from system properties, and hsshcpro with several hstrcsoc channels. Results
 * are read as shell output through the returned sockets, from the server log, and from the
 * HSSH-RETCODE codes in the IOException messages of failed connects. WSPListener's main runs in a
 * child JVM so it can have its own hosts file.
 */
package hob.ssh;

import static org.junit.Assert.*;

import hob.comm.WSPListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connect jobs (Init02 sync and with a listener, Init, channels on one hsshcpro, command line options, read timeout, errors) against the test sshd. */
public class ConnectTest
{
   static TestSshd sshd;

   @BeforeClass
   public static void start() throws Exception
   {
      // Debug logging puts in sshd.log() the connection-closed and negotiated-algorithm lines that
      // asyncListener and commandLineOptions match.
      sshd = new TestSshd("LogLevel DEBUG");
   }

   @AfterClass
   public static void stop() throws Exception
   {
      sshd.close();
   }

   /** The host's listener: records the event. */
   static class Events extends WSPListener
   {
      /**
       * The fields are set on the listener's thread before countDown and read by the test only
       * after done.await returns.
       */
      final CountDownLatch done = new CountDownLatch(1);
      volatile int rc = -1;
      volatile Socket sock;
      volatile Thread thread;

      @Override
      public void WSPEvent(int rc, Socket sock)
      {
         this.rc = rc;
         this.sock = sock;
         thread = Thread.currentThread();
         done.countDown();
      }
   }

   /**
    * Keys as the tests use them: 1 user, 2 password, 3 and 4 the terminal rows and columns that
    * stty size reports, 5 known hosts text, 6 config text, 7 terminal type, 8 host.
    */
   static Hashtable<Object, Object> ht(String pwd, String cfg)
   {
      Hashtable<Object, Object> h = new Hashtable<>();
      h.put(1, TestSshd.USER);
      h.put(2, pwd);
      h.put(3, 24);
      h.put(4, 80);
      h.put(5, "");
      h.put(6, cfg);
      h.put(7, "xterm");
      h.put(8, "127.0.0.1");
      return h;
   }

   static HSHINS ins(String cmd, String cfg, String pwd)
   {
      HSHINS ds = new HSHINS();
      ds.pCmdLine = cmd.getBytes();
      ds.CmdLineLen = ds.pCmdLine.length;
      if (cfg != null)
      {
         ds.pCfgDataBuf = cfg.getBytes();
         ds.CfgDataLen = ds.pCfgDataBuf.length;
      }
      if (pwd != null)
      {
         ds.pPwdBuf = pwd.getBytes();
         ds.PwdLen = ds.pPwdBuf.length;
      }
      ds.pKnownHostDataBuf = "#\n".getBytes();              // no known hosts, as Init02 passes them
      ds.KnownHostDataLen = ds.pKnownHostDataBuf.length;
      return ds;
   }

   /** Reads to the end like a caller that works on each piece before its next read. */
   static String readAll(Socket s) throws Exception
   {
      InputStream in = s.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[1024];
      for (int n; (n = in.read(b, 0, b.length)) >= 0; Thread.sleep(100))
         out.write(b, 0, n);
      return out.toString();
   }

   static String shell(Socket s, String cmds) throws Exception
   {
      // exit ends the shell, so readAll reaches the end of the stream.
      s.getOutputStream().write((cmds + "; exit\n").getBytes());
      return readAll(s);
   }

   @Test(timeout = 60000)
   public void syncShell() throws Exception
   {
      Hashtable<Object, Object> h = ht(TestSshd.PWD, "# Gr\u00fc\u00dfe\nPort " + sshd.port + "\n");  // whole bytes
      // The config only names the port, so the host key is given as known hosts text.
      h.put(5, sshd.knownHosts());
      h.put(3, 100);
      h.put(4, 300);
      Socket s = new Init02().connect_ssh(h);
      String out = shell(s, "echo hi-$((6*7)); stty size");
      assertTrue(out.contains("hi-42"));
      assertTrue(out.contains("100 300"));
      s.close();
   }

   @Test(timeout = 60000)
   public void asyncListener() throws Exception
   {
      Events ev = new Events();
      Hashtable<Object, Object> h = ht(TestSshd.PWD, sshd.clientConfig());
      h.put("wspListener", ev);
      // With a wspListener set, connect_ssh returns null and the result arrives through WSPEvent
      // on another thread.
      assertNull(new Init02().connect_ssh(h));
      assertTrue(ev.done.await(30, TimeUnit.SECONDS));
      assertEquals(0, ev.rc);
      assertNotSame(Thread.currentThread(), ev.thread);
      ev.sock.getOutputStream().write("set -- $SSH_CONNECTION; echo port-$2\n".getBytes());
      String out = "";
      // Reads until the echoed client port is followed by whitespace, so the number is complete.
      for (byte[] b = new byte[256]; !out.matches("(?s).*port-\\d+\\s.*"); )
         out += new String(b, 0, ev.sock.getInputStream().read(b));
      // The pattern uses the port the shell reported, so only this connection's close line in the
      // server log matches.
      String closed = "(?s).*Connection closed by 127.0.0.1 port "
                      + out.replaceAll("(?s).*port-(\\d+)\\s.*", "$1") + "\\s.*";
      ev.sock.close();                                   // ends the session and its connection
      for (int i = 0; !sshd.log().matches(closed) && i < 100; i++)
         Thread.sleep(100);
      assertTrue(sshd.log(), sshd.log().matches(closed));

      Events bad = new Events();
      // One wrong password with one prompt allowed, so the event must carry a nonzero code and no
      // socket.
      h = ht("wrong", sshd.clientConfig() + "NumberOfPasswordPrompts 1\n");
      h.put("wspListener", bad);
      new Init02().connect_ssh(h);
      assertTrue(bad.done.await(30, TimeUnit.SECONDS));
      assertNotEquals(0, bad.rc);
      assertNull(bad.sock);
   }

   @Test(timeout = 60000)
   public void initThroughInitSSH() throws Exception
   {
      // Init takes the command line, config and known hosts from these system properties and the
      // password from Init.userPwd[1]; 100 and 300 are the rows and columns that stty reports.
      System.setProperty("ssh.cmdline", "-p " + sshd.port + " " + TestSshd.USER + "@127.0.0.1");
      System.setProperty("ssh.config", "# Gr\u00fc\u00dfe\nStrictHostKeyChecking no\n");  // whole bytes
      System.setProperty("ssh.known_hosts", "");          // before the first connect
      Init.userPwd[1] = TestSshd.PWD;
      Events ev = new Events();
      new Thread(new Init(ev, 100, 300)).start();
      assertTrue(ev.done.await(30, TimeUnit.SECONDS));
      assertEquals(0, ev.rc);
      String out = shell(ev.sock, "echo init-ok; stty size");
      assertTrue(out.contains("init-ok"));
      assertTrue(out.contains("100 300"));
   }

   @Test(timeout = 60000)
   public void channelsOnOneConnection() throws Exception
   {
      // Three channels on one connection: mode 2 runs the given command, mode 1 opens a shell on
      // the xterm terminal, and mode 0 runs the Command from the config, which echoes cfg-cmd.
      hsshcpro cpro = new hsshcpro(ins(TestSshd.USER + "@127.0.0.1",
                                       sshd.clientConfig() + "Command echo cfg-cmd\n", TestSshd.PWD));
      hstrcsoc exec = new hstrcsoc(cpro, 2, "echo exec-$((2+3))\0".getBytes(), null, 0, null, 0, null);
      byte[] term = "xterm".getBytes();
      hstrcsoc sh = new hstrcsoc(cpro, 1, null, term, term.length, null, 0, null);
      hstrcsoc cfg = new hstrcsoc(cpro, 0, null, null, 0, null, 0, null);
      new hstrcsoc(cpro, 2, "sleep 1; echo late\0".getBytes(), null, 0, null, 0, null).close();
      Thread.sleep(2000);                                // its output and exit status arrive closed
      assertEquals("exec-5\n", readAll(exec));            // ended before its first read
      assertTrue(shell(sh, "echo sh-$((3+4))").contains("sh-7"));
      assertTrue(readAll(cfg).contains("cfg-cmd"));
      new hstrcsoc(cpro, 2, "kill -9 $PPID\0".getBytes(), null, 0, null, 0, null);  // the server drops it
      // Polls up to 200 times, 100 ms apart, about 20 seconds.
      for (int i = 0; (cpro.getConnStruc().STF & 4) == 0 && i < 200; i++)  // until the supervisor ends
         Thread.sleep(100);
      try
      {
         new hstrcsoc(cpro, 2, "true\0".getBytes(), null, 0, null, 0, null);
         fail();
      }
      catch (IOException e)
      {
         // Once the connection has ended, opening a channel fails with -8970.
         assertEquals("HSSH-RETCODE:-8970", e.getMessage());
      }
      cpro.close();
   }

   @Test(timeout = 60000)
   public void execInputOverOneWindow() throws Exception
   {
      hsshcpro cpro = new hsshcpro(ins(TestSshd.USER + "@127.0.0.1", sshd.clientConfig(), TestSshd.PWD));
      // head -c 3145728 reads exactly 48 × 65536 = 3145728 bytes, so wc -c prints that count once
      // all the writes arrive.
      hstrcsoc s = new hstrcsoc(cpro, 2, "head -c 3145728 | wc -c\0".getBytes(), null, 0, null, 0, null);
      InputStream in = s.getInputStream();
      java.io.OutputStream out = s.getOutputStream();
      byte[] b = new byte[65536];
      for (int i = 0; i < 48; i++)                       // 3 MB, more than the 2 MB window; head
         out.write(b, 0, b.length);                      // needs no EOF (close() drops queued data)
      assertEquals("3145728", new String(in.readAllBytes()).trim());
      cpro.close();
   }

   @Test(timeout = 60000)
   public void commandLineOptions() throws Exception
   {
      Path f = Files.createTempFile("ssh", ".cfg");
      Files.writeString(f, "StrictHostKeyChecking no\n");
      // Options come before the host: -p port, -l user, -c cipher, -m MAC, -C, -F config file; the
      // words after the host form the remote command, run by mode 0.
      hsshcpro cpro = new hsshcpro(ins("-p " + sshd.port + " -l " + TestSshd.USER
                                       + " -c 3des-cbc -m hmac-md5 -C -F " + f + " 127.0.0.1 echo j5",
                                       null, TestSshd.PWD));
      hstrcsoc s = new hstrcsoc(cpro, 0, null, null, 0, null, 0, null);
      assertTrue(readAll(s).contains("j5"));
      cpro.close();
      // The server log names the cipher and MAC that the options chose.
      assertTrue(sshd.log().contains("cipher: 3des-cbc MAC: hmac-md5 compression: none"));
      try
      {
         new hsshcpro(ins("-Z 127.0.0.1", sshd.clientConfig(), TestSshd.PWD));
         fail();
      }
      catch (IOException e)
      {
         // -8001 is what GetOptions returns for a letter not in its option string.
         assertEquals("HSSH-RETCODE:-8001", e.getMessage());
      }
      Files.delete(f);
   }

   @Test(timeout = 60000)
   public void readTimeout() throws Exception
   {
      hsshcpro cpro = new hsshcpro(ins(TestSshd.USER + "@127.0.0.1", sshd.clientConfig(), TestSshd.PWD));
      hstrcsoc s = new hstrcsoc(cpro, 2, "sleep 20\0".getBytes(), null, 0, null, 0, null);
      InputStream in = s.getInputStream();
      // sleep 20 sends nothing, so a read with a 500 ms timeout must throw InterruptedIOException
      // long before the command ends.
      s.setSoTimeout(500);
      try
      {
         in.read(new byte[10], 0, 10);
         fail();
      }
      catch (InterruptedIOException e)
      {
      }
      cpro.close();
   }

   /** The README start with a host name that resolves to ::1 first and then to 127.0.0.1. */
   @Test(timeout = 60000)
   public void nameWithBothFamilies() throws Exception
   {
      Path d = Files.createTempDirectory("dual");
      Files.writeString(d.resolve("hosts"), "::1 dual.test\n127.0.0.1 dual.test\n");
      Files.writeString(d.resolve("known_hosts"), sshd.knownHosts().replace("127.0.0.1 ", "dual.test "));
      // A child JVM runs WSPListener's main with host, port, user, password and known hosts file;
      // its stdin takes the shell input, and its stdout, with stderr merged, is the output read.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                     "-Djdk.net.hosts.file=" + d.resolve("hosts"),
                                     "-Djava.net.preferIPv6Addresses=true", "-cp", System.getProperty("java.class.path"),
                                     "hob.comm.WSPListener", "dual.test", "" + sshd.port, TestSshd.USER,
                                     TestSshd.PWD, d.resolve("known_hosts").toString()).redirectErrorStream(true).start();
      p.getOutputStream().write("echo dual-$((6*7)); exit\n".getBytes());
      p.getOutputStream().flush();
      String out = new String(p.getInputStream().readAllBytes());
      assertTrue(out, out.contains("dual-42"));
      // Resolving the empty string gives d itself, so the directory goes last, after its two
      // files.
      for (String f : new String[] {"hosts", "known_hosts", ""})
         Files.delete(d.resolve(f));
   }

   @Test(timeout = 60000)
   public void connectErrors() throws Exception
   {
      int closed;
      // Binds a free port and closes it again, to get a local port with no listener.
      try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         closed = ss.getLocalPort();
      }
      String user = TestSshd.USER + "@127.0.0.1";
      // -8383 when nothing accepts on the port, -8054 with an empty config, and -8350 when the one
      // allowed wrong password is refused.
      assertConnectFails(ins(user, "Port " + closed + "\n", TestSshd.PWD), "HSSH-RETCODE:-8383");
      assertConnectFails(ins(user, "", TestSshd.PWD), "HSSH-RETCODE:-8054");
      assertConnectFails(ins(user, sshd.clientConfig() + "NumberOfPasswordPrompts 1\n", "wrong"),
                         "HSSH-RETCODE:-8350");
      String cfg = sshd.clientConfig() + "IPAdrFamily AF_IPX\n";
      // An unknown address family fails the connect with -8126, and ParseClntConfig must give the
      // same code.
      assertConnectFails(ins(user, cfg, TestSshd.PWD), "HSSH-RETCODE:-8126");
      int[] line = new int[1];
      byte[] b = cfg.getBytes();
      assertEquals(-8126, hsshccfg.ParseClntConfig(null, 0, 0, b, 0, b.length, line, new HSSHCCFC[1]));
      // cfg ends with a newline, so split drops the trailing empty string and the count is the
      // number of the last line, the IPAdrFamily one.
      assertEquals(cfg.split("\n").length, line[0]);
   }

   static void assertConnectFails(HSHINS ds, String msg)
   {
      try
      {
         new hsshcpro(ds);
         fail();
      }
      catch (IOException e)
      {
         // startsWith is used because the message may hold more text after the code.
         assertTrue(e.getMessage(), e.getMessage().startsWith(msg));
      }
   }
}
