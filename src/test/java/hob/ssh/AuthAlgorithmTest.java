/*
 * Runs the client against a TestSshd started once for the class and answers its message dialogs
 * from the test thread. Connects run in a worker FutureTask, while answer waits for the MsgDlg_SSH
 * window, records its title and message lines, and presses the button the given function returns
 * on the AWT event thread. The last two tests cover algorithms: each cipher, MAC and host key type
 * through a real login, and arcfour with zlib by feeding two connection structures each other's
 * packets with no network.
 */
package hob.ssh;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Password prompt, keyboard-interactive, logon banner and the offered algorithms (dialogs need an X display). */
public class AuthAlgorithmTest
{
   static TestSshd sshd;

   @BeforeClass
   public static void start() throws Exception { sshd = new TestSshd(); }

   @AfterClass
   public static void stop() throws Exception { if (sshd != null) sshd.close(); }

   /** Connects as the test user through HSHINS with the message dialog as callback (as Init02 does); pwd may be null. */
   static hsshcpro connect(String cfg, String pwd) throws IOException
   {
      HSHINS h = ConnectTest.ins(TestSshd.USER + "@127.0.0.1", cfg, pwd);
      h.InitFlags = 1;
      h.pUserMsgClassObj = CallSshDlg.class;
      h.pUserMsgMethName = "displayDialog";
      // Construction connects, logs in and can wait on a dialog, which is why tests that must
      // answer one run it through connectAsync.
      return new hsshcpro(h);
   }

   static FutureTask<hsshcpro> connectAsync(String cfg, String pwd)
   {
      FutureTask<hsshcpro> t = new FutureTask<>(() -> connect(cfg, pwd));
      new Thread(t).start();
      return t;
   }

   /** Waits for the next message dialog, lets act read/fill it and presses the button act returns; gives title and texts. */
   static String answer(Function<MsgDlg_SSH, Button> act) throws Exception
   {
      MsgDlg_SSH d = null;
      // Up to 300 polls 100 ms apart, about 30 seconds, as the connect and login come before the
      // first dialog.
      for (int i = 0; d == null && i < 300; i++, Thread.sleep(100))
         for (Window w : Window.getWindows())
            if (w instanceof MsgDlg_SSH && w.isShowing()) d = (MsgDlg_SSH) w;
      assertNotNull("no dialog", d);
      // Title and label texts are read before the button press, so the returned text shows what
      // the dialog displayed.
      StringBuilder s = new StringBuilder(d.getTitle());
      for (Label l : d.pLblMsgTxts) s.append('\n').append(l.getText());
      final MsgDlg_SSH dlg = d;
      EventQueue.invokeAndWait(() -> { Button b = act.apply(dlg);
         b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())); });
      return s.toString();
   }

   @Test(timeout = 90000)
   public void refusedPasswordIsAskedForAgainAndTheRightOneLogsIn() throws Exception
   {
      // The given password "wrong" is tried first, and the refusal must appear in the prompt that
      // follows, where the right password is typed.
      FutureTask<hsshcpro> t = connectAsync(sshd.clientConfig(), "wrong");
      String shown = answer(d -> { d.TxtFldUserInput.setText(TestSshd.PWD); return d.BtnOk; });
      assertTrue(shown, shown.contains("Permission denied, please try again"));
      t.get(30, SECONDS).close();
   }

   @Test(timeout = 90000)
   public void cancelAtThePasswordPromptEndsTheConnectWithAFailureCode() throws Exception
   {
      // the right password typed but cancelled must not be sent; 2 prompts: the given password, then this one
      FutureTask<hsshcpro> t = connectAsync("NumberOfPasswordPrompts 2\n" + sshd.clientConfig(), "wrong");
      answer(d -> { d.TxtFldUserInput.setText(TestSshd.PWD); return d.BtnCancel; });
      try { t.get(30, SECONDS); fail("connected"); }
      catch (ExecutionException e) { assertEquals("HSSH-RETCODE:-8350", e.getCause().getMessage()); }   // no method left
   }

   @Test(timeout = 90000)
   public void keyboardInteractivePromptComesToTheDialogAndTheAnswerLogsIn() throws Exception
   {
      // Keyboard-interactive through PAM with password authentication off, so the prompt comes as
      // a keyboard-interactive request.
      try (TestSshd s = new TestSshd("KbdInteractiveAuthentication yes", "UsePAM yes", "PasswordAuthentication no"))
      {
         FutureTask<hsshcpro> t = connectAsync(s.clientConfig(), null);   // no password: nothing to pre-fill
         String shown = answer(d -> { d.TxtFldUserInput.setText(TestSshd.PWD); return d.BtnOk; });
         // "assword" matches both "Password" and "password", whichever case the prompt uses.
         assertTrue(shown, shown.contains("assword"));
         t.get(30, SECONDS).close();
      }
   }

   @Test(timeout = 90000)
   public void bannerIsShownInTheLogonMessageDialog() throws Exception
   {
      Path b = Files.createTempFile("banner", ".txt");
      Files.writeString(b, "Authorized test use only\n");
      try (TestSshd s = new TestSshd("Banner " + b))
      {
         FutureTask<hsshcpro> t = connectAsync(s.clientConfig(), TestSshd.PWD);
         // The password is passed in, so the only dialog to answer is the banner's, closed with
         // OK.
         String shown = answer(d -> d.BtnOk);
         assertTrue(shown, shown.contains("Authorized test use only"));
         t.get(30, SECONDS).close();
      }
      finally { Files.delete(b); }
   }

   @Test(timeout = 300000)
   public void everyOfferedAlgorithmNegotiatesAndLogsIn() throws Exception
   {
      for (String a : new String[] { "Ciphers aes256-cbc", "Ciphers aes192-cbc", "Ciphers aes128-cbc",
            "Ciphers 3des-cbc", "MACs hmac-sha1", "MACs hmac-sha1-96", "MACs hmac-md5", "MACs hmac-md5-96",
            "HostKeyAlgorithms ssh-rsa", "HostKeyAlgorithms ssh-dss" })
      {
         // Each config line goes before the server's client settings, and a failure is rethrown
         // naming the algorithm, so the report shows which one broke.
         try { connect(a + "\n" + sshd.clientConfig(), TestSshd.PWD).close(); }
         catch (IOException e) { throw new AssertionError(a + ": " + e.getMessage(), e); }
      }
   }

   /** Moves what one side queued for sending into the other side's receive FIFO; returns the bytes. */
   static byte[] move(HSSHCON from, HSSHCON to)
   {
      byte[][] b = new byte[1][];
      int[] n = new int[1];
      // FifoGetBufAndLen returns the offset of the queued bytes in b[0] and their count in n[0];
      // the sender's FIFO is reset afterwards so the next move takes only what was queued since.
      int off = hsshbuf.FifoGetBufAndLen(from.pTS, b, n);
      assertEquals(0, hsshbuf.FifoAppendData(to.pRS, b[0], off, n[0]));
      hsshbuf.ResetFifo(from.pTS);
      return Arrays.copyOfRange(b[0], off, off + n[0]);
   }

   @Test
   public void arcfourAndZlibRoundTripThroughThePacketCode() throws Exception
   {
      // OpenSSH 9.2 offers neither, so two connection structures talk to each other: a client, b server
      HSSHCON a = hsshclnt.AllocInitConnStruc(), b = hsshclnt.AllocInitConnStruc();
      b.En = 1;
      // Ten name-lists in KEXINIT order: key exchange, host key, then cipher, MAC and compression
      // for each direction, and two empty language lists, each stored in PPA with a NUL end.
      String[] prop = { "diffie-hellman-group1-sha1", "ssh-rsa", "arcfour", "arcfour", "hmac-md5", "hmac-md5",
                        "zlib", "zlib", "", "" };
      for (HSSHCON c : new HSSHCON[] { a, b })
      {
         assertEquals(0, hsshpkt.SSH_PacketInit(c));
         for (int i = 0; i < 10; i++) c.PPA[i] = (prop[i] + "\0").getBytes();
         c.CpL = 6;
         assertEquals(0, hsshkex.SSH_KexSetup(c));      // sends KEXINIT
      }
      HSSHCON[][] dirs = { { a, b }, { b, a } };
      // Both KEXINITs are moved before either side reads, as both peers send theirs first.
      for (HSSHCON[] d : dirs) move(d[0], d[1]);
      for (HSSHCON[] d : dirs)
      {
         assertEquals(20, hsshpkt.SSH_PktReadPollSeqnr(d[1], null));
         assertEquals(0, hsshkex.SSH_KexInputCb(d[1])); // negotiates, then sends KEXDH_INIT
      }
      for (HSSHCON[] d : dirs) move(d[0], d[1]);
      // 20 above is the KEXINIT message number and 30 is KEXDH_INIT; the exchange goes no further,
      // and the keys below are set by hand instead.
      for (HSSHCON[] d : dirs) assertEquals(30, hsshpkt.SSH_PktReadPollSeqnr(d[1], null));
      Random r = new Random(4);
      for (int i = 0; i < 3; i++)                        // [0] IV, [1] key, [2] MAC key, per direction
      {
         // The fixed seed gives the same keys on each run, and each array is shared, so a's
         // transmit key is b's receive key and the reverse; a.NK bytes are used for the IV, key
         // and MAC key alike.
         r.nextBytes(a.TK[i] = b.RK[i] = new byte[a.NK]);
         r.nextBytes(a.RK[i] = b.TK[i] = new byte[a.NK]);
      }
      for (int i = 0; i < 4; i++)
         for (HSSHCON[] d : dirs)
         {
            byte[] data = ("packet " + i + " of the round trip; ").repeat(200).getBytes();
            // Round 0 sends NEWKEYS alone, and rounds 1 to 3 send message 94, channel data,
            // carrying data as a binary string, once in each direction.
            assertEquals(0, hsshpkt.SSH_PktStart(d[0], i == 0 ? 21 : 94));   // NEWKEYS first
            if (i > 0) assertEquals(0, hsshpkt.SSH_PktPutBinString(d[0], data, 0, data.length));
            assertEquals(0, hsshpkt.SSH_PktSend(d[0]));
            byte[] wire = move(d[0], d[1]);
            assertEquals(i == 0 ? 21 : 94, hsshpkt.SSH_PktReadPollSeqnr(d[1], null));
            if (i == 0) continue;
            byte[][] got = new byte[1][];
            int[] n = new int[1];
            assertEquals(0, hsshpkt.SSH_PktGetString(d[1], got, n));
            assertArrayEquals(data, Arrays.copyOf(got[0], n[0]));
            // Each data string is 28 bytes × 200 = 5600 bytes, so with zlib the packet on the wire
            // must stay under 1400 bytes.
            assertTrue("not compressed: " + wire.length, wire.length < data.length / 4);
            int len = ((wire[0] & 255) << 24) | ((wire[1] & 255) << 16) | ((wire[2] & 255) << 8) | (wire[3] & 255);
            // Sent in clear, the first four bytes would be the packet length, the wire length less
            // the 4-byte length field and the 16-byte hmac-md5 tag, so arcfour must have changed
            // them.
            assertNotEquals("length field not encrypted", wire.length - 4 - 16, len);
         }
   }
}
