// Stand-in for the maker's AWT helper class hob.tools.AHM (outside library, not available):
// only the members this project calls.
package hob.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public final class AHM {
    private AHM() {}

    /** The first Frame among c and its parents, or null (a Dialog accepts a null owner). */
    public static Frame getNearestFrame(Component c) {
        while (c != null && !(c instanceof Frame)) c = c.getParent();
        return (Frame) c;
    }

    /** Centres c on its showing owner window, otherwise on the screen. */
    public static void centerComponent(Component c) {
        Window o = (c instanceof Window) ? ((Window) c).getOwner() : null;
        Rectangle r = (o != null && o.isShowing()) ? o.getBounds()
                : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        Dimension d = c.getSize();
        c.setLocation(Math.max(r.x + (r.width - d.width) / 2, 0), Math.max(r.y + (r.height - d.height) / 2, 0));
    }
}
