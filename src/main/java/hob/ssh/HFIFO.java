package hob.ssh;

public class HFIFO
{

public byte[] p; /* data buffer */
public int A;    /* allocated  */
public int S;    /* start offset  */
public int E;    /* end offset */

public HFIFO()
    {
    }

}
