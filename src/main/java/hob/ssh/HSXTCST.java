/*
 * Field-only record; HSSHCON and HSSHKY reference it.
 */
package hob.ssh;

public class HSXTCST
{

public int IntfLoadedFlag;
public Object claHobSecJni;

public HSXTCST()
    {
    }

}
