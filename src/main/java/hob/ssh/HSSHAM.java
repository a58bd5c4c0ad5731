package hob.ssh;

public class HSSHAM
{

public byte[] A; /* match string */
public int S; /* start offset */
public int E; /* end offset */
public int D;

public HSSHAM(){};

}
