// Stand-in for the host terminal program's hob.comm.InitSSH, which hands its session settings to
// hob.ssh.Init. Here the settings come from the host JVM's system properties.
package hob.comm;

public class InitSSH {
    /** [0] command line (ssh.cmdline), [1] config text (ssh.config), [2] known hosts text
     *  (ssh.known_hosts), [3] terminal type (ssh.term). o is the host's listener (unused). */
    public static String[] get_ssh_info(Object o) {
        return new String[] { System.getProperty("ssh.cmdline"), System.getProperty("ssh.config", ""),
                              System.getProperty("ssh.known_hosts", ""), System.getProperty("ssh.term", "xterm") };
    }
}
