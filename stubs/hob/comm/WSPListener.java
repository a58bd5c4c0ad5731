// Stand-in for the host terminal program's hob.comm.WSPListener, which hob.ssh.Init and Init02 tell
// the end of a connect. main does the host's part: connect through Init02.connect_ssh, then copy
// stdin to the shell socket and the socket to stdout.
package hob.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

public class WSPListener {
    /** rc 0 and the shell socket, or rc != 0 and null: runs the terminal until the shell ends. */
    public void WSPEvent(int rc, Socket sock) {
        if (rc != 0) {
            System.err.println("SSH connect failed: " + rc);
            System.exit(1);
        }
        try {
            OutputStream os = sock.getOutputStream();
            InputStream is = sock.getInputStream();
            Thread t = new Thread(() -> {
                byte[] b = new byte[1024];
                try {
                    for (int n; (n = System.in.read(b)) > 0; ) os.write(b, 0, n);
                } catch (Exception e) { }
            });
            t.setDaemon(true);
            t.start();
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b, 0, b.length)) >= 0; ) {
                System.out.write(b, 0, n);
                System.out.flush();
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        System.exit(0);
    }

    /** host port user password [known_hosts file]: opens a shell on host. */
    public static void main(String[] a) throws Exception {
        Hashtable<Object, Object> ht = new Hashtable<>();
        ht.put(1, a[2]);
        ht.put(2, a[3]);
        ht.put(3, 24);
        ht.put(4, 80);
        ht.put(5, a.length > 4 ? new String(Files.readAllBytes(Paths.get(a[4]))) : "");
        ht.put(6, "Port " + a[1] + "\n");
        ht.put(7, "xterm");
        ht.put(8, a[0]);
        ht.put("wspListener", new WSPListener());
        new hob.ssh.Init02().connect_ssh(ht);
    }
}
