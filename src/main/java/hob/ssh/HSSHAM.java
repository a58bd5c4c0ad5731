package hob.ssh;

public class HSSHAM
{

public byte[] A; /* match string */
public int S; /* start function index */
public int E; /* enable mask */
public int D; /* disable mask */

public HSSHAM(){};

}
