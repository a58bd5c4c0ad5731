package hob.ssh;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

/**
 * Test helper: Debian's /usr/sbin/sshd on 127.0.0.1 on a free port, with the config
 * src/test/resources/hob/ssh/sshd_config, RSA and DSA host keys made by ssh-keygen in a temp dir,
 * and the test user USER/PWD (created when missing; needs root). Extra config lines given to the
 * constructor go before the config text, so they win (sshd takes the first value of a keyword).
 * close() ends sshd by its pid.
 */
public class TestSshd implements AutoCloseable
{
   public static final String USER = "sshtest", PWD = "Secret1";
   public final Path dir;
   public final int port;
   private final Process proc;

   public TestSshd(String... extraLines) throws Exception
   {
      if (run("id", "-u", USER) != 0
          && (run("useradd", "-m", "-s", "/bin/bash", USER) != 0
              || run("sh", "-c", "echo '" + USER + ":" + PWD + "' | chpasswd") != 0))
         throw new IllegalStateException("cannot create test user " + USER + " (not root?)");
      dir = Files.createTempDirectory("sshd");
      dir.toFile().setReadable(true, false);            // the user reads authorized_keys here
      dir.toFile().setExecutable(true, false);
      for (String t : new String[] {"rsa", "dsa"})
         if (run("ssh-keygen", "-q", "-t", t, "-N", "", "-f", dir + "/hk_" + t) != 0)
            throw new IllegalStateException("ssh-keygen failed");
      try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
      {
         port = ss.getLocalPort();
      }
      String cfg;
      try (InputStream in = TestSshd.class.getResourceAsStream("sshd_config"))
      {
         cfg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      cfg = String.join("\n", extraLines) + "\n"
            + cfg.replace("@DIR@", dir.toString()).replace("@PORT@", "" + port);
      Files.writeString(dir.resolve("sshd_config"), cfg);
      new File("/run/sshd").mkdirs();                    // privilege separation directory
      proc = new ProcessBuilder("/usr/sbin/sshd", "-D", "-f", dir + "/sshd_config",
                                "-E", dir + "/sshd.log").start();
      File pidFile = dir.resolve("sshd.pid").toFile(); // written once sshd listens
      for (int i = 0; i < 100 && pidFile.length() == 0 && proc.isAlive(); i++)
         Thread.sleep(50);
      if (pidFile.length() == 0)
         throw new IllegalStateException("sshd did not start: " + log());
   }

   /** Client config text for this server: its port, no host key check. */
   public String clientConfig()
   {
      return "Port " + port + "\nStrictHostKeyChecking no\n";
   }

   /** Known-hosts text with both host keys for 127.0.0.1. */
   public String knownHosts() throws Exception
   {
      String s = "";
      for (String t : new String[] {"rsa", "dsa"})
         s += "127.0.0.1 " + Files.readString(dir.resolve("hk_" + t + ".pub"));
      return s;
   }

   /** The sshd log so far (for failure messages). */
   public String log() throws Exception
   {
      Path p = dir.resolve("sshd.log");
      return Files.exists(p) ? Files.readString(p) : "";
   }

   @Override
   public void close() throws Exception
   {
      ProcessHandle.of(proc.pid()).ifPresent(ProcessHandle::destroy);
      proc.waitFor();
      try (var s = Files.walk(dir))
      {
         s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
   }

   static int run(String... cmd) throws Exception
   {
      return new ProcessBuilder(cmd).redirectErrorStream(true)
             .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
   }
}
