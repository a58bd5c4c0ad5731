/*
 * Builds HMCL messages by hand and passes each to CallSshDlg.displayDialog on a worker thread,
 * answering the window through AuthAlgorithmTest.answer. It checks the return value, the RS value
 * left in the message, the texts shown and the bytes written back.
 */
package hob.ssh;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.Label;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Drives the real message dialog (needs an X display, e.g. xvfb-run). */
public class CallSshDlgTest
{
   private static HMCL msg(int mt, int[] na, String... aa)
   {
      HMCL m = new HMCL();
      // RS starts at 3, so a test can see whether the dialog changed it; NC and AC follow the
      // array lengths, and each text gets a NUL end.
      m.MT = mt; m.NC = na.length; m.NA = na; m.AC = aa.length; m.RS = 3;
      m.AA = new byte[aa.length][];
      for (int i = 0; i < aa.length; i++) m.AA[i] = (aa[i] + "\0").getBytes();
      return m;
   }

   /** Shows the dialog on a worker thread, waits for it, lets act() answer, returns displayDialog's result. */
   private static int show(HMCL m, java.util.function.Function<MsgDlg_SSH, Button> act) throws Exception
   {
      FutureTask<Integer> t = new FutureTask<>(() -> CallSshDlg.displayDialog(m, null));
      new Thread(t).start();
      AuthAlgorithmTest.answer(act);
      return t.get(10, TimeUnit.SECONDS);
   }

   @Test
   public void unknownHostKeyYesUnderGermanLocale() throws Exception
   {
      Locale old = Locale.getDefault();
      Locale.setDefault(Locale.GERMAN);
      try
      {
         // Message type 4 with three texts; under the German default locale the header and the No
         // button must be translated, and Yes must give 1 with RS 1.
         HMCL m = msg(4, new int[] {1, 0}, "server.example", "192.0.2.7", "ab:cd:ef");
         String[] seen = new String[2];
         assertEquals(1, show(m, d -> { seen[0] = d.LblHdrText.getText(); seen[1] = d.BtnNo.getLabel(); return d.BtnYes; }));
         assertEquals(1, m.RS);
         assertEquals("UNBEKANNTER ODER NEUER SCHL\u00dcSSEL GEFUNDEN!", seen[0]);
         assertEquals("Nein", seen[1]);
      }
      finally { Locale.setDefault(old); }
   }

   @Test
   public void cancelledTextInputIsNoAnswer() throws Exception
   {
      HMCL m = msg(6, new int[0], "Enter password for: user@host");
      m.RB = new byte[255]; m.RL = 255; m.RM = 1; m.RE = '*';
      assertEquals(1, show(m, d -> { d.TxtFldUserInput.setText("secret"); return d.BtnCancel; }));
      // Cancel still returns 1 from displayDialog but leaves RS at its preset 3.
      assertEquals(3, m.RS);
   }

   @Test
   public void nonAsciiTextInputKeepsEveryByte() throws Exception
   {
      HMCL m = msg(6, new int[0], "Enter password for: user@host");
      m.RB = new byte[256]; m.RL = 256; m.RM = 1; m.RE = '*';
      // typed uses the default charset, as does new String below, so the check is on the exact
      // bytes, which for this non-ASCII text outnumber the characters in UTF-8.
      byte[] typed = "p\u00e4ssw\u00f6rt".getBytes();
      assertEquals(1, show(m, d -> { d.TxtFldUserInput.setText("p\u00e4ssw\u00f6rt"); return d.BtnOk; }));
      assertEquals(0, m.RS);
      assertEquals(typed.length, m.RL);
      assertEquals(new String(typed), new String(m.RB, 0, m.RL));
   }

   @Test
   public void bannerLinesAsWritten() throws Exception
   {
      String many = "";
      for (int i = 0; i < 40; i++) many += "line " + i + "\n";
      // Each case pairs a banner with the label texts expected, one per line: empty lines inside
      // stay, trailing empty or blank lines go, and all 40 lines of many show.
      String[][] cases = { {"a\n\nb\nc\n\n", "a\n\nb\nc\n"}, {"a\nb\n  ", "a\nb\n"},
                           {"x\n)\ny", "x)\n\ny\n"}, {many, many} };
      for (String[] c : cases)
      {
         String[] seen = { "" };
         assertEquals(1, show(msg(5, new int[0], c[0]),
                              d -> { for (Label l : d.pLblMsgTxts) seen[0] += l.getText() + "\n"; return d.BtnOk; }));
         assertEquals(c[1], seen[0]);
      }
   }
}
