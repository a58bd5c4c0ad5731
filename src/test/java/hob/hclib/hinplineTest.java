/*
 * Runs showInputDialog on a worker thread and polls the open windows until the dialog shows. Then,
 * on the AWT event thread, it checks the echo character, types the text and fires the chosen
 * button's action. Last, it checks the worker's return code and the length written back through
 * len: 0 for OK, 1 for Cancel.
 */
package hob.hclib;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Drives the real input line dialog (needs an X display, e.g. xvfb-run). */
public class hinplineTest
{
   private static Component find(Container c, Class<?> k, String label)
   {
      for (Component x : c.getComponents())
      {
         // The cast to Button is reached only when label is set, so a label may be given only with
         // k = Button.
         if (k.isInstance(x) && (label == null || label.equals(((Button) x).getLabel()))) return x;
         if (x instanceof Container && (x = find((Container) x, k, label)) != null) return x;
      }
      return null;
   }

   /** Opens showInputDialog on a worker thread, types text and presses the button; returns its result. */
   private static int answer(byte[] buf, int[] len, String text, String button) throws Exception
   {
      FutureTask<Integer> t = new FutureTask<>(() ->
         hinpline.showInputDialog("Passphrase for key:\0".getBytes(), 0, 1, '#', buf, 0, len));
      new Thread(t).start();
      hinpline d = null;
      // At most 100 polls 100 ms apart, about ten seconds; if no dialog shows, dlg stays null and
      // find throws on the event thread.
      for (int i = 0; d == null && i < 100; i++, Thread.sleep(100))
         for (Window w : Window.getWindows())
            if (w instanceof hinpline && w.isShowing()) d = (hinpline) w;
      final hinpline dlg = d;
      EventQueue.invokeAndWait(() -> {
         TextField f = (TextField) find(dlg, TextField.class, null);
         assertEquals('#', f.getEchoChar());
         f.setText(text);
         Button b = (Button) find(dlg, Button.class, button);
         b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, button));
      });
      return t.get(10, TimeUnit.SECONDS);
   }

   @Test
   public void okReturnsTypedBytes() throws Exception
   {
      byte[] buf = new byte[32];
      int[] len = {32};
      assertEquals(0, answer(buf, len, "abc", "OK"));
      assertEquals(3, len[0]);
      assertEquals("abc", new String(buf, 0, len[0]));
      // len is in and out, so it is set back to the room in buf, since the first call left 3
      // there.
      len[0] = 32;
      assertEquals(0, answer(buf, len, "", "OK"));
      assertEquals(0, len[0]);
   }

   @Test
   public void okAfterCancelIsNotCancel() throws Exception
   {
      assertEquals(1, answer(new byte[32], new int[] {32}, "x", "Cancel"));
      assertEquals(0, answer(new byte[32], new int[] {32}, "y", "OK"));
   }
}
