package hob.hclib;

public class SADDRIN {
	public int AF;
	public int AL;
	public int Po;
	public byte[] In = new byte[16];

} // end class SADDRIN
