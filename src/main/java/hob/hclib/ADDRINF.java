/*
 * Data holder with public fields only: five ints, a byte array, a SADDRIN and another ADDRINF.
 */
package hob.hclib;

public class ADDRINF {

	public int Fl;
	public int Pr;
	public int So;
	public int AF;
	public int Ad;
	public byte[] pC; 

	public SADDRIN pS;
	public ADDRINF pN;

} // end class ADDRINF
