/*
 * AWT layout and focus helpers. SplitText cuts text at newlines and passes each trimmed line to
 * SplitLine, which wraps it at locale line breaks against a pixel width measured with FontMetrics,
 * collecting all pieces in one Vector. ProcessFrameFocusEvent uses FindFirstFocusTraversable's
 * search to choose the component that receives focus.
 */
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

/**
 * Returns baseXSize minus the label's pixel width; for example, 100 with a 60-pixel label gives
 * 40. As a side effect, a button without a font is given ftParent.
 */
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

/**
 * Prefers the component's own font. Otherwise the first toolkit font name decides: either its
 * system-property font or a new plain 12-point font. A constructor never yields null, so no second
 * name is tried.
 */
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

/**
 * Greedy wrap: the segment from segStart grows break by break while its trimmed width fits. At the
 * first overflowing break, text up to the last fitting break is added. Returns -1 on null
 * arguments, else 0.
 */
public static int SplitLine( String pSLtext, FontMetrics pSLfm, 
    int cxMAXWIDTH, Vector pSLsegList )
    {
    String segText;
    int segStart,curBreak,lastFit;

    if(pSLtext==null || pSLfm==null || pSLsegList==null) return -1;

    BreakIterator biter= BreakIterator.getLineInstance
        ( Locale.getDefault() );
    
    if(pSLtext.length()==0)
        {
        pSLsegList.addElement(pSLtext);
        return 0;
        }

    biter.setText(pSLtext);
    /* segStart: segment start, curBreak: current break, lastFit: last break that fits */
    segStart= biter.first();
    curBreak= segStart;
    lastFit= segStart;
    while(segStart!=(-1))
        {
        // After a normal emit, curBreak still holds the break that overflowed, so it is retested
        // against the new start rather than skipped.
        if(curBreak==lastFit) curBreak= biter.next();

        while(curBreak!=(-1))
            {
            segText= pSLtext.substring(segStart,curBreak).trim();
            if(pSLfm.stringWidth(segText)>cxMAXWIDTH)
                 break;

            lastFit=curBreak;
            curBreak=biter.next();
            }

        // BreakIterator.DONE is -1. The rest of the text from segStart is added as the final
        // segment without a width check.
        if(curBreak==(-1))
            {
            segText= pSLtext.substring(segStart).trim();
            pSLsegList.addElement(segText);
            return 0;
            }

        if(segStart==lastFit)
            {
            /* a single word wider than the limit gets its own line */
            segText= pSLtext.substring(segStart,curBreak).trim();
            pSLsegList.addElement(segText);
            lastFit= curBreak;
            segStart= curBreak;
            continue;
            }

        segText= pSLtext.substring(segStart,lastFit).trim();
        pSLsegList.addElement(segText);
        segStart= lastFit;
        }

    return 0;
    }

/**
 * Stores the segments in splArray[0] and returns their count, or -1 for null arguments or width <=
 * 0. The loop stops once lineStart reaches the end, so "a\nb" gives two lines and "a\n" gives one.
 */
public static int SplitText(
    String pSLtext, FontMetrics pSLfm,
    int cxMAXWIDTH, String splArray[][] )
    {
    int i1;
    int nl;
    int lineStart;
    int rc;
    int segCount;
    Vector pSLSegL= new Vector();

    if(pSLfm==null || splArray==null) return -1;
    if(pSLtext==null || cxMAXWIDTH<=0)
        return -1;

    i1= pSLtext.length();
    if(i1==0) return 0;

    lineStart= 0;
    do
        {
        nl= pSLtext.indexOf('\n',lineStart);
        if(nl==(-1))
            {
            if(lineStart==0)
                rc= SplitLine( pSLtext.trim(),pSLfm,cxMAXWIDTH,pSLSegL );
            else
                rc= SplitLine
                    ( pSLtext.substring(lineStart).trim(),pSLfm,cxMAXWIDTH,pSLSegL );
            if(rc<0) return(rc);
            break;
            }

        rc= SplitLine( 
            pSLtext.substring(lineStart,nl).trim(), pSLfm, cxMAXWIDTH, pSLSegL );
        if(rc<0) return(rc);

        lineStart= 1+nl;
        }
    while(lineStart<i1);

    String ssArray[];

    ssArray= new String[segCount= pSLSegL.size()];
    for(i1=0; i1<segCount; i1++)
        ssArray[i1]= (String)pSLSegL.elementAt(i1);

    splArray[0]=ssArray;
    
    return segCount;
    }

/**
 * Searches depth-first in pre-order and returns null when nothing in the tree accepts focus.
 */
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

/**
 * Focus goes to the first traversable component under comDef, else under the event source. Failing
 * both, the source's parent transfers focus onward.
 */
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
