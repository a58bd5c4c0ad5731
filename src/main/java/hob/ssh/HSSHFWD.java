/*
 * Field-only record; HSSHCCFC and HSSHCON keep arrays of it.
 */
package hob.ssh;

public class HSSHFWD
{

public int FL;
public byte[] FA;
public int FP;

public HSSHFWD()
    {
    }

}
