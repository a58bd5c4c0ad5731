package hob.hclib;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.Vector;

public class jawtlib
{

public static int GetButtonAddXSize(
    Button bv, int baseXSize, Font ftParent )
    {
    String sText= bv.getLabel();
    if(sText==null) return baseXSize;

    Font ftUse= bv.getFont();
    if(ftUse==null)
        {
        ftUse= ftParent;
        bv.setFont(ftParent);
        }

    Toolkit tkitUse= bv.getToolkit();
    if(tkitUse==null) tkitUse= Toolkit.getDefaultToolkit();

    return baseXSize-tkitUse.getFontMetrics(ftUse).stringWidth(sText);
    }

public static Font GetDefaultFont( Component cv )
    {
    Font ftDef= cv.getFont();

    if(ftDef!=null) return ftDef;

    Toolkit tk;
    tk= cv.getToolkit();
    if(tk==null) tk= Toolkit.getDefaultToolkit();

    String fla[];
    fla= tk.getFontList();
    if(fla==null || fla.length<=0)
        {
        System.out.print
            ( "No Default Font to use!\n" );
        return null;
        }

    for(int i=0; i<fla.length; i++)
        {
        ftDef= Font.getFont(fla[i],null);
        if(ftDef!=null)
            return ftDef;
        ftDef= new Font(fla[i],Font.PLAIN,12);
        if(ftDef!=null)
            return ftDef;
        }

    System.out.print
        ( "No Default Font to use!\n" );
    return null;
    }

public static int SplitLine( String pSLtext, FontMetrics pSLfm, 
    int cxMAXWIDTH, Vector pSLsegList )
    {
    String vlb1;
    int vl1,vl2,vl3;

    if(pSLtext==null || pSLfm==null || pSLsegList==null) return -1;

    BreakIterator biter= BreakIterator.getLineInstance
        ( Locale.getDefault() );
    
    if(pSLtext.length()==0)
        {
        pSLsegList.addElement(pSLtext);
        return 0;
        }

    biter.setText(pSLtext);
    /* vl1: segment start, vl2: current break, vl3: last break that fits */
    vl1= biter.first();
    vl2= vl1;
    vl3= vl1;
    while(vl1!=(-1))
        {
        if(vl2==vl3) vl2= biter.next();

        while(vl2!=(-1))
            {
            vlb1= pSLtext.substring(vl1,vl2).trim();
            if(pSLfm.stringWidth(vlb1)>cxMAXWIDTH)
                 break;

            vl3=vl2;
            vl2=biter.next();
            }

        if(vl2==(-1))
            {
            vlb1= pSLtext.substring(vl1).trim();
            pSLsegList.addElement(vlb1);
            return 0;
            }

        if(vl1==vl3)
            {
            /* a single word wider than the limit gets its own line */
            vlb1= pSLtext.substring(vl1,vl2).trim();
            pSLsegList.addElement(vlb1);
            vl3= vl2;
            vl1= vl2;
            continue;
            }

        vlb1= pSLtext.substring(vl1,vl3).trim();
        pSLsegList.addElement(vlb1);
        vl1= vl3;
        }

    return 0;
    }

public static int SplitText(
    String pSLtext, FontMetrics pSLfm,
    int cxMAXWIDTH, String splArray[][] )
    {
    int i1;
    int nl;
    int vl1;
    int vl5;
    int vl6;
    Vector pSLSegL= new Vector();

    if(pSLfm==null || splArray==null) return -1;
    if(pSLtext==null || cxMAXWIDTH<=0)
        return -1;

    i1= pSLtext.length();
    if(i1==0) return 0;

    vl1= 0;
    do
        {
        nl= pSLtext.indexOf('\n',vl1);
        if(nl==(-1))
            {
            if(vl1==0)
                vl5= SplitLine( pSLtext.trim(),pSLfm,cxMAXWIDTH,pSLSegL );
            else
                vl5= SplitLine
                    ( pSLtext.substring(vl1).trim(),pSLfm,cxMAXWIDTH,pSLSegL );
            if(vl5<0) return(vl5);
            break;
            }

        vl5= SplitLine( 
            pSLtext.substring(vl1,nl).trim(), pSLfm, cxMAXWIDTH, pSLSegL );
        if(vl5<0) return(vl5);

        vl1= 1+nl;
        }
    while(vl1<i1);

    String ssArray[];

    ssArray= new String[vl6= pSLSegL.size()];
    for(i1=0; i1<vl6; i1++)
        ssArray[i1]= (String)pSLSegL.elementAt(i1);

    splArray[0]=ssArray;
    
    return vl6;
    }

public static Component FindFirstFocusTraversable( Component cv )
    {
    int i,limit;
    Component sCtl,sCgc;

    if(cv==null)
        return null;

    if(cv.isFocusTraversable())
        return cv;

    if(cv instanceof Container)
        {
        i=0;
        limit=((Container)cv).getComponentCount();

        if(limit<=0)
            return null;

        for(;;)
            {
            sCgc=((Container)cv).getComponent(i);
            if((sCtl=
                FindFirstFocusTraversable(sCgc))!=null) return(sCtl);

            i++;
            if(i<limit) continue;
            break;
            }
        }

    return null;
    }

public static void ProcessFrameFocusEvent(
    FocusEvent fev, Component comDef )
    {
    Component sCtl,sCgc;

    if(comDef!=null)
        {
        sCtl= FindFirstFocusTraversable(comDef);
        if(sCtl!=null)
            {
            sCtl.requestFocus();
            return;
            }
        }

    sCtl= FindFirstFocusTraversable((Component)(fev.getSource()));
    if(sCtl!=null)
        {
        sCtl.requestFocus();
        return;
        }

    sCgc=((Component)(fev.getSource())).getParent();
    if(sCgc!=null)
        sCgc.transferFocus();
    }

}
