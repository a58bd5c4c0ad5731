package hob.ssh;

/**
 * This class holds public fields only and performs no checks; callers fill and read every field
 * directly.
 */
public final class XauStru
{
	/* data structure for X11-Authentication Cookies */
	
	public int F;                 /* net address family */
	public int A;                 /* length of address */
	public byte[] pA;             /* host address */
	public int N;                 /* length of display number */
	public byte[] pN;             /* display number */
	public int H;
	public int M;
	public byte[] pM;
	public int D;                 /* length of authorization data */
	public byte[] pD;             /* authorization data */
}
