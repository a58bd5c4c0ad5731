package hob.ssh;

import hob.tools.AHM;

import java.awt.Component;
import java.awt.Frame;

public class CallSshDlg
{
public  CallSshDlg( )
    {
    }

public static int displayDialog( Object vp1, Object vp2 )
    {
    int vl1;
    Frame wFrame= null;

    vl1=0;
    try{ System.out.println
        ( "Acme SSH - SSH user dialog - v01.01.00.02");

        if(vp2!=null && vp2 instanceof Frame)
            wFrame= (Frame)vp2;
        else
            wFrame= getWorkingFrame
                (null);

        MsgDlg_SSH sshdlg= new MsgDlg_SSH(wFrame,vp1);
        sshdlg.setVisible(true);
        vl1=1;
        } 

    catch(Exception e)
        { System.out.println("Acme SSH - MsgDlg_SSH Error");
          System.out.println("Exception 0006: "+e.getMessage());
          vl1=-6;
        }

    return vl1;
    }

public static Frame getWorkingFrame( Component cv )
    { return AHM.getNearestFrame(cv); }

}
