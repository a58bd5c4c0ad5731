package hob.ssh;

public class HMCL
{

public int MT;       /* message type */
public int NC;       /* number of entries in NA */
public int AC;       /* number of entries in AA */
public int[] NA;     /* numeric arguments of the message */
public byte[][] AA;
public byte[] RB;    /* return buffer*/
public int RL;       /* return length */
public int RM;       /* non-zero: the reply is typed masked */
public int RE;       /* echo character of a masked reply */
public int RS;       /* return (sending) status */

public HMCL()
    {
    }

}
