/*
 * Field-only record whose fixed-size arrays are allocated at construction.
 */
package hob.ssh;

public class HTRMOD
{

public short[] TW= new short[4];
public byte[] TK= new byte[18];
public short[] TF= new short[4];
public short[] TM= new short[4];
public int[] TS= new int[2];

public HTRMOD()
    {
    }

}
