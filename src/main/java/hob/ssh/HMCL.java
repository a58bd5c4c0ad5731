package hob.ssh;

public class HMCL
{

public int MT;       /* message type */
public int NC;       /* number of command lines */
public int AC;       /* allocated command lines */
public int[] NA;     /* number of lines for each command line */
public byte[][] AA;
public byte[] RB;    /* return buffer*/
public int RL;       /* return length */
public int RM;       /* return maximum length */
public int RE;       /* return error */
public int RS;       /* return (sending) status */

public HMCL()
    {
    }

}
