/*
 * Checks host key verification and client key login against a test sshd with hostbased
 * authentication turned on. start makes keys in a temp dir with openssl and ssh-keygen and writes
 * their three public keys into sshd's authorized_keys. It also keeps the server's known-hosts text
 * in known, and the tests build on these static fields. Each connect runs on a worker thread, so
 * the test thread can answer the client's dialogs through AuthAlgorithmTest.answer. loggedIn and
 * refused then read the outcome from the future.
 */
package hob.ssh;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Host key checks and client keys (IdentityFile, hostbased, certificate module) against the test sshd; dialogs need an X display. */
public class KeyAuthTest
{
   static TestSshd sshd;
   static Path keys;
   static String known, keyCfg;

   static void sh(String cmd) throws Exception
   {
      // Runs cmd inside the key dir and fails, with the command text as message, on any exit
      // status other than 0.
      assertEquals(cmd, 0, TestSshd.run("sh", "-c", "cd " + keys + " && " + cmd));
   }

   @BeforeClass
   public static void start() throws Exception
   {
      sshd = new TestSshd("HostbasedAuthentication yes", "HostbasedAcceptedAlgorithms +ssh-rsa,ssh-dss",
                          "HostbasedUsesNameFromPacketOnly yes", "IgnoreRhosts no");
      keys = Files.createTempDirectory("keys");
      // RSA plain without .pub; DSA (160-bit q) encrypted with the login password, .pub beside; a certificate in PKCS#12
      sh("openssl genrsa -traditional -out rsa.key 2048 && ssh-keygen -y -f rsa.key > rsa.txt"
         + " && openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -pkeyopt dsa_paramgen_q_bits:160 -out dp"
         + " && openssl genpkey -paramfile dp | openssl dsa -traditional -des3 -passout pass:keypass -out dsa.key"
         + " && ssh-keygen -y -P keypass -f dsa.key > dsa.key.pub"
         + " && openssl req -x509 -newkey rsa:2048 -nodes -keyout crt.key -out crt.pem -subj /CN=card -days 2"
         + " && openssl pkcs12 -export -in crt.pem -inkey crt.key -out card.p12 -passout pass:pin"
         + " && ssh-keygen -y -f crt.key > crt.txt && cat rsa.txt dsa.key.pub crt.txt > " + sshd.dir + "/authorized_keys");
      known = sshd.knownHosts();
      // keyCfg allows only publickey and refuses unknown host keys without asking, so a login
      // proves that a key was accepted.
      keyCfg = "StrictHostKeyChecking yes\nPreferredAuthentications publickey\n";
   }

   @AfterClass
   public static void stop() throws Exception
   {
      if (sshd != null) sshd.close();
      TestSshd.run("rm", "-rf", keys.toString());
   }

   /** Connects through Init02 on a worker thread (its dialogs are answered here). */
   static FutureTask<Socket> connect(String pwd, String knownHosts, String cfg)
   {
      Hashtable<Object, Object> h = ConnectTest.ht(pwd, "Port " + sshd.port + "\n" + cfg);
      // Key 5 carries the caller's known-hosts text, so each test picks which host keys are
      // already known.
      h.put(5, knownHosts);
      // The connect runs on its own thread because it can block in a dialog that the test thread
      // has to answer.
      FutureTask<Socket> t = new FutureTask<>(() -> new Init02().connect_ssh(h));
      new Thread(t).start();
      return t;
   }

   static void loggedIn(FutureTask<Socket> t) throws Exception
   {
      Socket s = t.get(60, SECONDS);
      // The shell has to compute 42 from $((40+2)), so finding in-42 shows the command really ran.
      assertTrue(ConnectTest.shell(s, "echo in-$((40+2))").contains("in-42"));
      s.close();
   }

   static final String HOSTKEY_REFUSED = "HSSH-RETCODE:-8421";   // host key not verified

   static String refused(FutureTask<Socket> t) throws Exception
   {
      // A connect that succeeds is closed and fails the test. One that fails gives its cause's
      // message, which holds the return code.
      try { t.get(60, SECONDS).close(); }
      catch (ExecutionException e) { return e.getCause().getMessage(); }
      throw new AssertionError("connected");
   }

   @Test(timeout = 90000)
   public void keyKnownFromTheGlobalFileConnects() throws Exception
   {
      Path f = keys.resolve("global_hosts");
      Files.writeString(f, known);
      // There is no caller text and strict checking is on, so the key can only come from the
      // global file and no dialog appears.
      loggedIn(connect(TestSshd.PWD, "", "StrictHostKeyChecking yes\nGlobalKnownHostsFile2 " + f + "\n"));
   }

   @Test(timeout = 90000)
   public void unknownKeyYesAtTheDialogConnects() throws Exception
   {
      FutureTask<Socket> t = connect(TestSshd.PWD, "", "");
      AuthAlgorithmTest.answer(d -> d.BtnYes);
      loggedIn(t);
   }

   @Test(timeout = 90000)
   public void unknownKeyAcceptedForTheUserFileIsAppendedToIt() throws Exception
   {
      Path f = keys.resolve("user_hosts");
      Files.writeString(f, "");
      HSHINS ds = ConnectTest.ins(TestSshd.USER + "@127.0.0.1",
                                  "Port " + sshd.port + "\nUserKnownHostsFile2 " + f + "\n", TestSshd.PWD);
      ds.pKnownHostDataBuf = null;                 // no caller's text: the key is checked against the file
      // CallSshDlg.displayDialog is named as the dialog callback, so the Yes answer below can
      // accept the key.
      ds.pUserMsgClassObj = CallSshDlg.class;
      ds.pUserMsgMethName = "displayDialog";
      FutureTask<hsshcpro> t = new FutureTask<>(() -> new hsshcpro(ds));
      new Thread(t).start();
      AuthAlgorithmTest.answer(d -> d.BtnYes);
      t.get(60, SECONDS).close();
      // known begins with the RSA entry, and the trimmed file text plus a space must be a prefix
      // of it. So the file holds that line's host and key and stops before the key's comment.
      assertTrue(known.startsWith(Files.readString(f).trim() + " "));
   }

   @Test(timeout = 90000)
   public void unknownKeyNoAtTheDialogRefuses() throws Exception
   {
      FutureTask<Socket> t = connect(TestSshd.PWD, "", "");
      AuthAlgorithmTest.answer(d -> d.BtnNo);
      assertEquals(HOSTKEY_REFUSED, refused(t));
   }

   @Test(timeout = 90000)
   public void changedKeyWarnsAndRefuses() throws Exception
   {
      String other = Files.readString(keys.resolve("rsa.txt"));
      FutureTask<Socket> t = connect(TestSshd.PWD, "127.0.0.1 " + other, "");
      // The mismatch dialog must offer no Yes button, and pressing Ok still leaves the connect
      // refused.
      AuthAlgorithmTest.answer(d -> { assertNull(d.BtnYes); return d.BtnOk; });
      assertEquals(HOSTKEY_REFUSED, refused(t));
   }

   @Test(timeout = 90000)
   public void strictYesRefusesAnUnknownKeyWithoutAsking() throws Exception
   {
      assertEquals(HOSTKEY_REFUSED, refused(connect(TestSshd.PWD, "", "StrictHostKeyChecking yes\n")));
   }

   @Test(timeout = 90000)
   public void optionIKeyWithoutPubLogsInAndAMissingCertModuleIsSkipped() throws Exception
   {
      // rsa.key has no .pub beside it, and only publickey is allowed, so the password "unused"
      // cannot be what logs in. The -I card option must not stop the login.
      HSHINS ds = ConnectTest.ins("-i " + keys.resolve("rsa.key") + " -I card " + TestSshd.USER + "@127.0.0.1",
                                  "Port " + sshd.port + "\n" + keyCfg, "unused");
      // The caller's known-hosts bytes and their length are set together.
      ds.pKnownHostDataBuf = known.getBytes();
      ds.KnownHostDataLen = ds.pKnownHostDataBuf.length;
      new hsshcpro(ds).close();
   }

   @Test(timeout = 90000)
   public void encryptedDsaIdentityFileWithPubLogsIn() throws Exception
   {
      // keypass is the -passout that dsa.key was encrypted with; it is given as the password so
      // the key can be decrypted.
      loggedIn(connect("keypass", known, keyCfg + "IdentityFile " + keys.resolve("dsa.key") + "\n"));
   }

   @Test(timeout = 90000)
   public void wrongPassphraseFails() throws Exception
   {
      // The same key with a passphrase that cannot decrypt it must fail with this code.
      assertEquals("HSSH-RETCODE:-8350", refused(connect("wrong", known, keyCfg + "IdentityFile " + keys.resolve("dsa.key") + "\n")));
   }

   @Test(timeout = 90000)
   public void hostbasedLogsInWithTheClientHostKey() throws Exception
   {
      Path home = Path.of("/home", TestSshd.USER), hk = Path.of("ssh_hrsa.key").toAbsolutePath();
      // The same canonical name goes into .shosts and into the user's known_hosts, tying this user
      // and the RSA key to the client host.
      String name = InetAddress.getByName("127.0.0.1").getCanonicalHostName();
      Files.createDirectories(home.resolve(".ssh"));
      Files.writeString(home.resolve(".shosts"), name + " " + TestSshd.USER + "\n");
      Files.writeString(home.resolve(".ssh/known_hosts"), name + " " + Files.readString(keys.resolve("rsa.txt")));
      // Copies the RSA key to ssh_hrsa.key in the working directory. The finally block deletes it
      // and both home files even when the login fails.
      Files.copy(keys.resolve("rsa.key"), hk);
      try
      {
         loggedIn(connect("unused", known, "StrictHostKeyChecking yes\nHostbasedAuthentication yes\n"
                                           + "PreferredAuthentications hostbased\n"));
      }
      finally
      {
         Files.delete(hk);
         Files.delete(home.resolve(".shosts"));
         Files.delete(home.resolve(".ssh/known_hosts"));
      }
   }

   @Test(timeout = 90000)
   public void smartcardDeviceKeyFromTheCertModuleLogsIn() throws Exception
   {
      // Points the certificate module at card.p12 and its export password. The public half of that
      // key, crt.txt, is already in authorized_keys.
      System.setProperty("hob.ssl.HOBsecJNI.p12", keys.resolve("card.p12").toString());
      System.setProperty("hob.ssl.HOBsecJNI.pass", "pin");
      try { loggedIn(connect("unused", known, keyCfg + "SmartcardDevice card\n")); }
      finally { System.clearProperty("hob.ssl.HOBsecJNI.p12"); }
   }
}
