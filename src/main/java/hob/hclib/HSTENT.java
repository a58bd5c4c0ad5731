/*
 * Public fields only: a byte array, two arrays of byte arrays and three ints.
 */
package hob.hclib;

public class HSTENT {
	public byte[] pN;
	public byte[][] pAl;
	public int AN;
	public int AF;
	public int AL;
	public byte[][] pAd;
	public int AC;
}
