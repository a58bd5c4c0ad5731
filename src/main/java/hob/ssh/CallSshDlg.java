/*
 * Shows a MsgDlg_SSH dialog for callers that pass untyped parameter and frame objects, and turns
 * any exception into a status code.
 */
package hob.ssh;

import hob.tools.AHM;

import java.awt.Component;
import java.awt.Frame;

public class CallSshDlg
{
public  CallSshDlg( )
    {
    }

/**
 * Returns 1 once setVisible(true) returns, or -6 on any Exception. A pFrame that is not a Frame
 * falls back to getWorkingFrame(null).
 */
public static int displayDialog( Object pMsgDlgParam, Object pFrame )
    {
    int iRetcode;
    Frame wFrame= null;

    iRetcode=0;
    try{ System.out.println
        ( "Acme SSH - SSH user dialog - v01.01.00.02");

        if(pFrame!=null && pFrame instanceof Frame)
            wFrame= (Frame)pFrame;
        else
            wFrame= getWorkingFrame
                (null);

        MsgDlg_SSH sshdlg= new MsgDlg_SSH(wFrame,pMsgDlgParam);
        sshdlg.setVisible(true);
        iRetcode=1;
        } 

    catch(Exception e)
        { System.out.println("Acme SSH - MsgDlg_SSH Error");
          System.out.println("Exception 0006: "+e.getMessage());
          iRetcode=-6;
        }

    return iRetcode;
    }

public static Frame getWorkingFrame( Component pComponent )
    { return AHM.getNearestFrame(pComponent); }

}
