// Stand-in for the maker's resource helper class hob.tools.CHM (outside library, not available):
// only the members this project calls.
package hob.tools;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class CHM {
    private CHM() {}

    /** The bundle for the default locale; the project has no base bundle, so other locales fall back to English. */
    public static ResourceBundle getResourceBundle(String baseName) {
        try {
            return ResourceBundle.getBundle(baseName);
        } catch (MissingResourceException e) {
            return ResourceBundle.getBundle(baseName, Locale.ENGLISH);
        }
    }
}
