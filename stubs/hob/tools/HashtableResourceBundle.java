// Stand-in for the maker's hob.tools.HashtableResourceBundle (outside library, not available):
// a ResourceBundle whose subclasses fill a table with put() from getContents().
package hob.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class HashtableResourceBundle extends ResourceBundle {
    private Hashtable<String, Object> table;

    protected abstract void getContents();

    protected void put(String key, Object value) {
        table.put(key, value);
    }

    private synchronized Hashtable<String, Object> contents() {
        if (table == null) {
            table = new Hashtable<>();
            getContents();
        }
        return table;
    }

    protected Object handleGetObject(String key) {
        return contents().get(key);
    }

    public Enumeration<String> getKeys() {
        Vector<String> v = new Vector<>(contents().keySet());
        if (parent != null)
            for (Enumeration<String> e = parent.getKeys(); e.hasMoreElements();) {
                String k = e.nextElement();
                if (!v.contains(k)) v.add(k);
            }
        return v.elements();
    }
}
