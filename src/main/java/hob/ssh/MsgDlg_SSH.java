/*
 * Builds and runs a modal AWT dialog from the parameter object passed to the constructor. The
 * value read from MT picks a text layout, and the NA and AA arrays supply numbers and
 * zero-terminated byte strings that are placed between resource texts. The constructor collects
 * text pieces and break positions, getDialogLblTexts turns them into label lines, and
 * createButtonsPanel picks the buttons. addNotify sizes and focuses the dialog once, setVisible
 * refuses to show an unfinished dialog, and the button, Enter, Escape and window-closing handlers
 * store a code in RS before MsgDlg_SSH_ShutDown.
 */
package hob.ssh;

import hob.tools.AHM;
import hob.tools.CHM;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.BreakIterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Modal dialog that is also its own listener for action, key, mouse and window events; every
 * result leaves through the parameter object held in msgParams.
 */
public class MsgDlg_SSH extends Dialog implements
		ActionListener, KeyListener, MouseListener, WindowListener
{
	/**
	 * Set on the first addNotify so that echo character, focus, sizing and centring run only once,
	 * even if the peer is created again.
	 */
	private boolean bComponentsAdjusted = false;

	/**
	 * True only after the constructor built every component and received a non-null parameter
	 * object; setVisible(true) shows the dialog only in that state and clears the flag afterwards.
	 */
	private boolean bDialogOk = false;

	/**
	 * Parameter object read during construction and written by the handlers; the handlers use it
	 * without a null check, which holds because a dialog with a null object is never shown.
	 */
	private HMCL msgParams;

	/**
	 * Set for layout 3 when NA[1] is nonzero; it adds a final text row and switches the buttons
	 * from OK to Yes and No.
	 */
	private boolean bAskUserFlag;
	/**
	 * Set for layout 4 when NA[1] is nonzero; it adds one optional text row.
	 */
	private boolean bTemporaryFlag;
	/**
	 * Set only for layout 6; it adds the input text field, which then takes the initial focus and
	 * the Enter key.
	 */
	private boolean bTxtFldNeeded;
	/**
	 * Set for layout 6 when RM is nonzero; addNotify then masks the text field with chReplyChar.
	 */
	private boolean bReplyPwdEcho;

	private char chReplyChar;

	private int nBtnSelecFlgs;

	/**
	 * Resource bundle for every visible text; it is null only on the early return after a missing
	 * bundle, which skips every later use.
	 */
	private ResourceBundle resMDSSH;

	Panel PnlMainDlg;
	Label LblHdrText;
	Label pLblMsgTxts[];
	TextField TxtFldUserInput= null;

	/**
	 * Button fields stay null for buttons the chosen layout does not create, and the focus and key
	 * code test them for null before use.
	 */
	Panel PnlButtonDlg;
	Button BtnOk= null;
	Button BtnYes= null;
	Button BtnNo= null;
	Button BtnCancel= null;

	/**
	 * One constraints object reused for every add in both panels.
	 */
	GBCtsHOB gbc;

	/**
	 * Resource keys for layout 1, read strictly in order by an index that only moves forward; the
	 * position of each key fixes which text row it fills, so inserting or reordering entries
	 * shifts every later row.
	 */
	static private final String pszMsg1Txts[] = {
		"\u6a50", "\u6a51", "\u6a52", "\u6a53",
		"\u6a54", "\u6a55", "\u6a56", "\u6a57",
		"\u6a58", "\u6a59", "\u6a5a", "\u6a5b",
		"\u6a5c", "\u6a5d", "\u6a5e"
	};

	static private final String pszMsg2Txts[] = {
		"\u6a70", "\u6a71", "\u6a72", "\u6a73",
		"\u6a74", "\u6a75", "\u6a76", "\u6a77",
		"\u6a78", "\u6a79", "\u6a7a", "\u6a7b",
		"\u6a7c", "\u6a7d", "\u6a7e", "\u6a7f"
	};

	static private final String pszMsg3Txts[] = {
		"\u6a90", "\u6a91", "\u6a92", "\u6a93",
		"\u6a94", "\u6a95", "\u6a96", "\u6a97",
		"\u6a98", "\u6a99", "\u6a9a", "\u6a9b",
		"\u6a9c", "\u6a9d"
	};

	static private final String pszMsg4Txts[] = {
		"\u6ab0", "\u6ab1", "\u6ab2", "\u6ab3",
		"\u6ab4", "\u6ab5", "\u6ab6", "\u6ab7",
		"\u6ab8", "\u6ab9"
	};

	/**
	 * Key tables indexed by layout number minus one; the last two slots are null because layouts 5
	 * and 6 build their text from AA[0] instead.
	 */
	static private final String ppszMsgTxts[][] = {
		pszMsg1Txts, pszMsg2Txts, pszMsg3Txts, pszMsg4Txts,
		null, null
	};

	/**
	 * Fills sSshMsgTxts with alternating resource texts and values, records in nBrkLines where a
	 * new label line must start, then builds the panels. Any failure returns early and leaves
	 * bDialogOk false, so the later setVisible(true) reports cancel instead of showing.
	 */
	public MsgDlg_SSH(Frame FrmParent, Object oMsgDlgParams)
	{
		super(FrmParent, true);

		// Defaults for a null parameter object: type -1 falls to the default branch and no values
		// are read.
		int nSshMsgType= -1;
		int nSshNumOfNa= 0;
		int nSshNumOfAa= 0;
		msgParams= (HMCL)oMsgDlgParams;
		if (msgParams != null)
		{
			nSshMsgType= msgParams.MT;
			nSshNumOfNa= msgParams.NC;
			nSshNumOfAa= msgParams.AC;
		}
		int NA[] = null;
		byte AA[][] = null;

		String sHeadText= null;

		String sTitleText= null;
		String sMsgText= null;

		// Break positions in piece order; unused slots stay -1, which never matches a piece index
		// in getDialogLblTexts, and no layout records more than five of the 16.
		int nBrkLines[] = new int[16];
		for (int i= 0; i < 16; i++)
			nBrkLines[i]= -1;

		String[] sSshMsgTxts = null;
		String[][] ppsSplitSshMsgTxts;

		// ix walks the key table, ixMdssh the piece array and ixBreakLines the break array; each
		// one is only ever incremented.
		int ix= 0;
		int ixMdssh= 0;
		int ixBreakLines= 0;
		int nSshMsgTxtsMaxNmb= 0;

		bAskUserFlag= false;
		bTemporaryFlag= false;
		bTxtFldNeeded= false;
		bReplyPwdEcho= false;
		chReplyChar= 0;

		nBtnSelecFlgs= 1;

		System.out.println("SSH MsgDlg_SSH constr. started with MsgType = " +
			nSshMsgType + ".");

		try
		{
			resMDSSH= CHM.getResourceBundle("hob.ssh.RcMDS");
		}
		catch (MissingResourceException e)
		{
			String sErrMsg0;

			resMDSSH= null;
			sErrMsg0= new String("HOBLink SSH Exception 0005: " +
				"No resources hob.ssh.RcMDS found:\n" + e);
			System.out.println("HOBLink SSH - SSH Key Message Dialog Error: " +
				sErrMsg0);
			// Returning here skips all component creation, so bDialogOk stays false.
			return;
		}

		// NA and AA are taken only when their counts are positive; each later read also checks the
		// count against the index it needs.
		if (nSshNumOfNa > 0)
			NA= msgParams.NA;
		if (nSshNumOfAa > 0)
			AA= msgParams.AA;

		switch (nSshMsgType)
		{
		case 1:
			String psSshVer1KeyAuthMsgTxt[];
			int nSshVer1KeyAuthInfoRows;
			String sSshPubKeyAlg= null;
			String sSshPubKeyUser= null;
			String sSshPubKeyState= null;
			String sSshPubKeyBits= null;
			String sSshPubKeyUserHost= null;
			String sSshPubKeyComment= null;

			sTitleText= resMDSSH.getString("\u6a01");

			sHeadText= resMDSSH.getString("\u6a40");

			ixMdssh= 0;

			psSshVer1KeyAuthMsgTxt= ppszMsgTxts[0];
			nSshVer1KeyAuthInfoRows= 6;
			// Capacity is keys plus value rows plus two: 15 + 6 + 2 = 23 slots, of which the full
			// text fills 21 (15 keys and 6 values); the spare slots stay null and
			// getDialogLblTexts passes over them.
			nSshMsgTxtsMaxNmb= psSshVer1KeyAuthMsgTxt.length +
				nSshVer1KeyAuthInfoRows + 2;
			sSshMsgTxts= new String[nSshMsgTxtsMaxNmb];
			for (int i= 0; i < nSshMsgTxtsMaxNmb; i++)
			{
				sSshMsgTxts[i]= null;
			}

			// Each value starts as a resource fallback and is replaced only when the matching
			// array slot exists and is non-empty.
			sSshPubKeyAlg= resMDSSH.getString("\u6a1c");
			if ((NA != null) && (nSshNumOfNa >= 1))
				sSshPubKeyAlg= getKeyTypeString(NA[0]);

			sSshPubKeyUser= resMDSSH.getString("\u6a28");
			if (AA != null)
			{
				// getStrArrLen stops at the first zero byte, so a buffer holding a, b, 0, x shows
				// as ab; the bytes are decoded with the platform default charset.
				if ((nSshNumOfAa >= 1) &&
					(AA[0] != null) &&
					(AA[0].length > 0))
					sSshPubKeyUser= new String(AA[0], 0,
						getStrArrLen(AA[0], 0));
			}
			// Quotes are added after the fallback choice, so both a received name and the fallback
			// text appear quoted, e.g. abc becomes "abc".
			sSshPubKeyUser= new String("\"" + sSshPubKeyUser + "\"");

			sSshPubKeyUserHost= resMDSSH.getString("\u6a29");
			if (AA != null)
			{
				if ((nSshNumOfAa >= 2) &&
					(AA[1] != null) &&
					(AA[1].length > 0))
					sSshPubKeyUserHost= new String(AA[1], 0,
						getStrArrLen(AA[1], 0));
			}

			// Only the values 0, 1 and 2 choose a text; any other value keeps the fallback key,
			// which is also the one chosen for 1.
			sSshPubKeyState= resMDSSH.getString("\u6a32");
			if ((NA != null) && (nSshNumOfNa >= 2))
			{
				if (NA[1] == 2)
					sSshPubKeyState= resMDSSH.getString("\u6a30");
				else
				if (NA[1] == 0)
					sSshPubKeyState= resMDSSH.getString("\u6a31");
				else
				if (NA[1] == 1)
					sSshPubKeyState= resMDSSH.getString("\u6a32");
			}

			// Bits and comment are optional: a value of 0 or less, or an empty comment, leaves
			// them null, and their block below is shown only when both are present.
			sSshPubKeyBits= null;
			if ((NA != null) && (nSshNumOfNa >= 3))
			{
				if (NA[2] > 0)
					sSshPubKeyBits= String.valueOf(NA[2]);
			}

			sSshPubKeyComment= null;
			if ((AA != null) && (nSshNumOfAa >= 3))
			{
				if ((AA[2] != null) &&
					(AA[2].length > 0))
				{
					sSshPubKeyComment= new String(AA[2], 0,
						getStrArrLen(AA[2], 0));
					sSshPubKeyComment= new String("\"" + sSshPubKeyComment + "\"");
				}
			}

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshPubKeyAlg;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshPubKeyUser;

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshPubKeyUserHost;
			sSshMsgTxts[ixMdssh++]= sSshPubKeyState;

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshVer1KeyAuthMsgTxt[ix++]);

			// Pieces 0 to 14 form the first group; the break value 15 makes piece 15 begin a new
			// label line.
			nBrkLines[ixBreakLines++]= ixMdssh;

			if ((sSshPubKeyBits != null) && (sSshPubKeyComment != null))
			{
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshVer1KeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshVer1KeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshPubKeyBits;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshVer1KeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshPubKeyComment;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshVer1KeyAuthMsgTxt[ix++]);

				nBrkLines[ixBreakLines++]= ixMdssh;
			}

			break;
		case 2:
			String psSshV2PubKeyAuthMsgTxt[];
			int nSshV2PubKeyAuthInfoRows;
			String sSshV2PubKeyBits= null;
			String sSshV2PubKeyComment= null;

			sTitleText= resMDSSH.getString("\u6a01");

			sHeadText= resMDSSH.getString("\u6a41");

			ixMdssh= 0;

			// 16 keys plus 5 value rows plus 2 gives 23 slots; the full text fills 22, because the
			// key type name is used twice.
			psSshV2PubKeyAuthMsgTxt= ppszMsgTxts[1];
			nSshV2PubKeyAuthInfoRows= 5;

			nSshMsgTxtsMaxNmb= psSshV2PubKeyAuthMsgTxt.length +
				nSshV2PubKeyAuthInfoRows + 2;
			sSshMsgTxts= new String[nSshMsgTxtsMaxNmb];
			for (int i= 0; i < nSshMsgTxtsMaxNmb; i++)
			{
				sSshMsgTxts[i]= null;
			}

			String sSshV2PubKeyAlgName;
			sSshV2PubKeyAlgName= resMDSSH.getString("\u6a1c");
			if ((NA != null) && (nSshNumOfNa >= 1))
				sSshV2PubKeyAlgName= getKeyTypeString(NA[0]);

			String sSshV2PubKeyAlg;
			sSshV2PubKeyAlg= resMDSSH.getString("\u6a2a");
			if (AA != null)
			{
				if ((nSshNumOfAa >= 1) &&
					(AA[0] != null) &&
					(AA[0].length > 0))
					sSshV2PubKeyAlg= new String(AA[0], 0,
						getStrArrLen(AA[0], 0));
			}

			String sSshV2PubKeyUser;
			sSshV2PubKeyUser= resMDSSH.getString("\u6a28");
			if (AA != null)
			{
				if ((nSshNumOfAa >= 2) &&
					(AA[1] != null) &&
					(AA[1].length > 0))
					sSshV2PubKeyUser= new String(AA[1], 0,
						getStrArrLen(AA[1], 0));
			}
			sSshV2PubKeyUser= new String("\"" + sSshV2PubKeyUser + "\"");

			sSshV2PubKeyBits= null;
			if ((NA != null) && (nSshNumOfNa >= 2))
			{
				if (NA[1] > 0)
					sSshV2PubKeyBits= String.valueOf(NA[1]);
			}

			sSshV2PubKeyComment= null;
			if ((AA != null) && (nSshNumOfAa >= 3))
			{
				if ((AA[2] != null) &&
					(AA[2].length > 0))
				{
					sSshV2PubKeyComment= new String(AA[2], 0,
						getStrArrLen(AA[2], 0));
					sSshV2PubKeyComment= new String("\"" + sSshV2PubKeyComment + "\"");
				}
			}

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);

			// Unlike layout 1, the first three key texts form a group of their own, closed by a
			// break at 3.
			nBrkLines[ixBreakLines++]= ixMdssh;

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshV2PubKeyAlgName;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshV2PubKeyAlgName;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshV2PubKeyAlg;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);

			// Breaks at 12, 13 and 16 put the next key text on a line of its own and start the
			// user group on a fresh line.
			nBrkLines[ixBreakLines++]= ixMdssh;

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);

			nBrkLines[ixBreakLines++]= ixMdssh;

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshV2PubKeyUser;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshV2PubKeyAuthMsgTxt[ix++]);

			nBrkLines[ixBreakLines++]= ixMdssh;

			if ((sSshV2PubKeyBits != null) &&
				(sSshV2PubKeyComment != null))
			{
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshV2PubKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshV2PubKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshV2PubKeyBits;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshV2PubKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshV2PubKeyComment;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshV2PubKeyAuthMsgTxt[ix++]);

				nBrkLines[ixBreakLines++]= ixMdssh;
			}

			break;
		case 3:
			String psSshHostKeyAuthMsgTxt[];
			int nSshHostKeyAuthInfoRows;

			String sSshHostKeyRcvdKeyAlgName= null;
			String sSshHostKeyRemHostName= null;
			String sSshHostKeyRemIpAddr= null;
			String sSshHostKeyBits= null;
			String sSshHostKeyFingerPrint= null;
			String sSshHostKeyAddBits= null;
			String sSshHostKeyAddFingerPrint= null;

			sTitleText= resMDSSH.getString("\u6a01");

			sHeadText= resMDSSH.getString("\u6a42");

			ixMdssh= 0;

			psSshHostKeyAuthMsgTxt= ppszMsgTxts[2];
			// 14 keys plus 7 value rows plus 2 gives 23 slots, of which at most 21 are filled.
			nSshHostKeyAuthInfoRows= 7;

			nSshMsgTxtsMaxNmb= psSshHostKeyAuthMsgTxt.length +
				nSshHostKeyAuthInfoRows + 2;
			sSshMsgTxts= new String[nSshMsgTxtsMaxNmb];
			for (int i= 0; i < nSshMsgTxtsMaxNmb; i++)
			{
				sSshMsgTxts[i]= null;
			}

			sSshHostKeyRcvdKeyAlgName= resMDSSH.getString("\u6a1c");
			if ((NA != null) && (nSshNumOfNa >= 1))
				sSshHostKeyRcvdKeyAlgName= getKeyTypeString(NA[0]);

			sSshHostKeyRemHostName= resMDSSH.getString("\u6a28");
			if (AA != null)
			{
				if ((nSshNumOfAa >= 1) &&
					(AA[0] != null) &&
					(AA[0].length > 0))
					sSshHostKeyRemHostName= new String(AA[0], 0,
						getStrArrLen(AA[0], 0));
			}
			sSshHostKeyRemHostName= new String("\"" +
				sSshHostKeyRemHostName + "\"");

			sSshHostKeyRemIpAddr= resMDSSH.getString("\u6a29");
			if (AA != null)
			{
				if ((nSshNumOfAa >= 2) &&
					(AA[1] != null) &&
					(AA[1].length > 0))
					sSshHostKeyRemIpAddr= new String(AA[1], 0,
						getStrArrLen(AA[1], 0));
			}

			sSshHostKeyBits= null;
			if ((NA != null) && (nSshNumOfNa >= 3))
			{
				if (NA[2] > 0)
					sSshHostKeyBits= String.valueOf(NA[2]);
			}

			sSshHostKeyFingerPrint= null;
			if ((AA != null) && (nSshNumOfAa >= 3))
			{
				if ((AA[2] != null) &&
					(AA[2].length > 0))
				{
					sSshHostKeyFingerPrint= new String(AA[2], 0,
						getStrArrLen(AA[2], 0));
					sSshHostKeyFingerPrint= new String("\"" +
						sSshHostKeyFingerPrint + "\"");
				}
			}

			sSshHostKeyAddBits= null;
			if ((NA != null) && (nSshNumOfNa >= 4))
			{
				if (NA[3] > 0)
					sSshHostKeyAddBits= String.valueOf(NA[3]);
			}

			sSshHostKeyAddFingerPrint= null;
			if ((AA != null) && (nSshNumOfAa >= 4))
			{
				if ((AA[3] != null) &&
					(AA[3].length > 0))
				{
					sSshHostKeyAddFingerPrint= new String(AA[3], 0,
						getStrArrLen(AA[3], 0));
					sSshHostKeyAddFingerPrint= new String("\"" +
						sSshHostKeyAddFingerPrint + "\"");
				}
			}

			// A nonzero NA[1] turns on the final question row here and the Yes and No buttons in
			// createButtonsPanel.
			if ((NA != null) && (nSshNumOfNa >= 2))
			{
				if (NA[1] != 0)
					bAskUserFlag= true;
			}

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshHostKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshHostKeyRcvdKeyAlgName;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshHostKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshHostKeyRemHostName;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshHostKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshHostKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshHostKeyAuthMsgTxt[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshHostKeyRemIpAddr;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshHostKeyAuthMsgTxt[ix++]);

			nBrkLines[ixBreakLines++]= ixMdssh;

			// When either value of an optional block is missing, its keys are still skipped (4
			// here, 3 in the next block) so the keys after it stay at their fixed table positions.
			if ((sSshHostKeyBits != null) && (sSshHostKeyFingerPrint != null))
			{
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshHostKeyBits;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshHostKeyFingerPrint;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);

				nBrkLines[ixBreakLines++]= ixMdssh;
			}
			else
				ix+= 4;

			if ((sSshHostKeyAddBits != null) && (sSshHostKeyAddFingerPrint != null))
			{
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshHostKeyAddBits;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);
				sSshMsgTxts[ixMdssh++]= sSshHostKeyAddFingerPrint;
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);

				nBrkLines[ixBreakLines++]= ixMdssh;
			}
			else
				ix+= 3;

			if (bAskUserFlag)
			{
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshHostKeyAuthMsgTxt[ix++]);

				nBrkLines[ixBreakLines++]= ixMdssh;
			}

			break;
		case 4:
			String psSshKeyMsgTxts[];
			int nSshKeyInfoRows;

			String sSshKeyUser= null;
			String sSshKeyUserHost= null;
			String sSshKeyTypeName= null;
			String sSshKeyAlg= null;

			sTitleText= resMDSSH.getString("\u6a01");

			sHeadText= resMDSSH.getString("\u6a43");

			ixMdssh= 0;

			psSshKeyMsgTxts= ppszMsgTxts[3];
			// 10 keys plus 4 value rows plus 2 gives 16 slots; at most 14 are filled.
			nSshKeyInfoRows= 4;
			nSshMsgTxtsMaxNmb= psSshKeyMsgTxts.length +
				nSshKeyInfoRows + 2;
			sSshMsgTxts= new String[nSshMsgTxtsMaxNmb];
			for (int i= 0; i < nSshMsgTxtsMaxNmb; i++)
			{
				sSshMsgTxts[i]= null;
			}

			sSshKeyUser= resMDSSH.getString("\u6a28");
			if ((AA != null) && (nSshNumOfAa >= 1))
			{
				if ((AA[0] != null) &&
					(AA[0].length > 0))
					sSshKeyUser= new String(AA[0], 0, getStrArrLen(AA[0], 0));
			}
			sSshKeyUser= new String("\"" + sSshKeyUser + "\"");

			sSshKeyUserHost= resMDSSH.getString("\u6a29");
			if ((AA != null) && (nSshNumOfAa >= 2))
			{
				if ((AA[1] != null) &&
					(AA[1].length > 0))
					sSshKeyUserHost= new String(AA[1], 0, getStrArrLen(AA[1], 0));
			}

			sSshKeyTypeName= resMDSSH.getString("\u6a1c");
			if ((NA != null) && (nSshNumOfNa >= 1))
				sSshKeyTypeName= getKeyTypeString(NA[0]);

			sSshKeyAlg= resMDSSH.getString("\u6a2a");
			if ((AA != null) && (nSshNumOfAa >= 3))
			{
				if ((AA[2] != null) &&
					(AA[2].length > 0))
					sSshKeyAlg= new String(AA[2], 0, getStrArrLen(AA[2], 0));
			}

			if ((NA != null) && (nSshNumOfNa >= 2))
			{
				if (NA[1] != 0)
					bTemporaryFlag= true;
			}

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshKeyUser;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshKeyUserHost;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);

			nBrkLines[ixBreakLines++]= ixMdssh;

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshKeyTypeName;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);
			sSshMsgTxts[ixMdssh++]= sSshKeyAlg;
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);

			nBrkLines[ixBreakLines++]= ixMdssh;

			// Without the flag the one key of this row is skipped with ix++, keeping the last two
			// keys aligned.
			if (bTemporaryFlag)
			{
				sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
					psSshKeyMsgTxts[ix++]);

				nBrkLines[ixBreakLines++]= ixMdssh;
			}
			else
				ix++;

			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);
			sSshMsgTxts[ixMdssh++]= resMDSSH.getString(
				psSshKeyMsgTxts[ix++]);

			nBrkLines[ixBreakLines++]= ixMdssh;

			break;
		// Shows a single piece, AA[0] or a fallback, with no header and an OK button; setting
		// nBrkLines to null sends the text through getSimpleBrokenText, which splits it at
		// newlines and wraps it.
		case 5:
			sTitleText= resMDSSH.getString("\u6a02");

			nSshMsgTxtsMaxNmb= 3;
			sSshMsgTxts= new String[nSshMsgTxtsMaxNmb];
			for (int i= 0; i < nSshMsgTxtsMaxNmb; i++)
			{
				sSshMsgTxts[i]= null;
			}

			sMsgText= resMDSSH.getString("\u6a2b");
			if (AA != null)
			{
				if ((nSshNumOfAa >= 1) &&
					(AA[0] != null) &&
					(AA[0].length > 0))
					sMsgText= new String(AA[0], 0, getStrArrLen(AA[0], 0));
			}

			sSshMsgTxts[ixMdssh++]= sMsgText;
			nBrkLines= null;

			break;
		// Same single-piece text as layout 5 under another title, plus a text field with OK and
		// Cancel; the field is prefilled from RB and on OK its bytes are copied back into RB.
		case 6:
			int nKbAuthMsgTxtRows;

			sTitleText= resMDSSH.getString("\u6a03");

			nKbAuthMsgTxtRows= 1;
			nSshMsgTxtsMaxNmb= nKbAuthMsgTxtRows + 2;
			sSshMsgTxts= new String[nSshMsgTxtsMaxNmb];
			for (int i= 0; i < nSshMsgTxtsMaxNmb; i++)
			{
				sSshMsgTxts[i]= null;
			}

			sMsgText= resMDSSH.getString("\u6a2b");
			if (AA != null)
			{
				if ((nSshNumOfAa >= 1) &&
					(AA[0] != null) &&
					(AA[0].length > 0))
					sMsgText= new String(AA[0], 0, getStrArrLen(AA[0], 0));
			}

			if (msgParams.RM != 0)
			{
				bReplyPwdEcho= true;
			}
			if (bReplyPwdEcho)
			{
				// Only a character strictly between 0x20 and 0x7F from the low 16 bits of RE is
				// used, e.g. 0x00010041 gives A; a space, a control character or anything higher
				// gives '*'.
				if (((msgParams.RE & 0x0000FFFF) > 0x000000020) &&
					((msgParams.RE & 0x0000FFFF) < 0x00000007f))
				{
					chReplyChar= (char)(msgParams.RE & 0x0000FFFF);
				}
				else
					chReplyChar= '*';
			}
			bTxtFldNeeded= true;

			sSshMsgTxts[ixMdssh++]= sMsgText;
			nBrkLines= null;

			break;
		// Any other type, including -1 for a null parameter object, shows the fallback text with
		// an OK button.
		default:
			sTitleText= resMDSSH.getString("\u6a01");

			nSshMsgTxtsMaxNmb= 3;
			sSshMsgTxts= new String[nSshMsgTxtsMaxNmb];
			for (int i= 0; i < nSshMsgTxtsMaxNmb; i++)
			{
				sSshMsgTxts[i]= null;
			}

			sMsgText= resMDSSH.getString("\u6a2b");
			System.out.println("SSH MsgDlg_SSH unknown message type: " +
				nSshMsgType + ".");

			sSshMsgTxts[ixMdssh++]= sMsgText;
			nBrkLines= null;

			break;
		}

		setLayout(new BorderLayout());

		setBackground(Color.lightGray);
		setForeground(Color.black);
		setFont(new Font("Dialog", Font.PLAIN, 12));

		// setVisible(false) runs before bDialogOk is set at the end; the override clears bDialogOk
		// on every call, so setting the flag earlier would be undone here.
		setVisible(false);
		setTitle(sTitleText);

		setResizable(true);

		int nSshMsgTxtsNmb;

		nSshMsgTxtsNmb= 0;
		if (sSshMsgTxts != null)
		{
			nSshMsgTxtsNmb= sSshMsgTxts.length;
		}

		if ((sSshMsgTxts != null) && (nSshMsgTxtsNmb > 0))
		{
			int nDialogMsgTxtsNmb;

			// A one-element array serves as an out-parameter through which getDialogLblTexts hands
			// back the new array of label lines.
			ppsSplitSshMsgTxts= new String[1][];
			ppsSplitSshMsgTxts[0]= null;
			nDialogMsgTxtsNmb= getDialogLblTexts(nSshMsgType,
				sSshMsgTxts,
				nBrkLines,
				ppsSplitSshMsgTxts);
			// Zero or negative covers both the error codes and a text that produced no lines;
			// returning here leaves bDialogOk false.
			if (nDialogMsgTxtsNmb <= 0)
			{
				System.out.println("HOBLink SSH Error 0009: " +
					"No message texts created; Nmb = " +
					nDialogMsgTxtsNmb + ".");
				return;
			}

			// The main panel is a single column: an optional header row, one label row per split
			// line, then an optional text field, each placed at grid row ixGbl.
			PnlMainDlg= new Panel(new GridBagLayout());
			gbc= new GBCtsHOB();
			int ixGbl= 0;

			if (sHeadText != null)
			{
				LblHdrText= new Label();
				LblHdrText.setText(sHeadText);
				LblHdrText.setForeground(Color.black);
				LblHdrText.setBackground(getBackground());
				LblHdrText.setFont(new Font("Dialog", Font.PLAIN, 12));
				gbc.setGridBagConstrHOB(0, ixGbl,
					1, 1, 10.0, 50.0,
					GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL,
					new Insets(11, 18, 3, 18),
					10, 0);
				PnlMainDlg.add(LblHdrText, gbc);
				ixGbl++;
			}

			int ixDialogMsgTxts;
			int nDialogMsgTxtInsetTop;
			int nDialogMsgTxtInsetBottom;

			pLblMsgTxts= new Label[nDialogMsgTxtsNmb];
			for (ixDialogMsgTxts= 0;
				ixDialogMsgTxts < nDialogMsgTxtsNmb;
				ixDialogMsgTxts++)
			{
				// Only the first label gets a 10-pixel gap above and only the last one below;
				// inner gaps are 1 pixel, so the split lines read as one block.
				if (ixDialogMsgTxts > 0)
					nDialogMsgTxtInsetTop= 1;
				else
					nDialogMsgTxtInsetTop= 10;
				if (ixDialogMsgTxts < (nDialogMsgTxtsNmb - 1))
					nDialogMsgTxtInsetBottom= 1;
				else
					nDialogMsgTxtInsetBottom= 10;

				pLblMsgTxts[ixDialogMsgTxts]= new Label();
				pLblMsgTxts[ixDialogMsgTxts].setText(
					ppsSplitSshMsgTxts[0][ixDialogMsgTxts]);
				pLblMsgTxts[ixDialogMsgTxts].setForeground(Color.black);
				pLblMsgTxts[ixDialogMsgTxts].setBackground(getBackground());
				pLblMsgTxts[ixDialogMsgTxts].setFont(
					new Font("Dialog", Font.PLAIN, 12));
				gbc.setGridBagConstrHOB(0, ixGbl,
					1, 1, 10.0, 50.0,
					GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL,
					new Insets(nDialogMsgTxtInsetTop, 18,
						nDialogMsgTxtInsetBottom, 18),
					10, 0);
				PnlMainDlg.add(pLblMsgTxts[ixDialogMsgTxts], gbc);
				ixGbl++;
			}

			if (bTxtFldNeeded)
			{
				TxtFldUserInput= new TextField();
				TxtFldUserInput.setForeground(Color.black);
				TxtFldUserInput.setBackground(Color.white);
				TxtFldUserInput.setFont(new Font("Dialog", Font.PLAIN, 12));
				TxtFldUserInput.setEditable(true);

				String sUserInputTxt;
				int nUserInputTxtLen;
				sUserInputTxt= new String("");
				// RB is read only up to its first zero byte; if decoding throws, the field stays
				// empty.
				nUserInputTxtLen= getStrArrLen(msgParams.RB, 0);
				if (nUserInputTxtLen > 0)
				{
					try
					{
						sUserInputTxt= new String(msgParams.RB,
							0,
							nUserInputTxtLen);
					}
					catch (Throwable e)
					{
						sUserInputTxt= new String("");
					}
					TxtFldUserInput.setText(sUserInputTxt);
				}
				gbc.setGridBagConstrHOB(0, ixGbl,
					1, 1, 10.0, 5.0,
					GridBagConstraints.NORTH,
					GridBagConstraints.HORIZONTAL,
					new Insets(0, 18,
						10, 18),
					10, 1);
				PnlMainDlg.add(TxtFldUserInput, gbc);
			}

			// createButtonsPanel must run after gbc is created above, because it reuses the same
			// constraints object.
			createButtonsPanel(nSshMsgType);

			add("Center", PnlMainDlg);
			add("South", PnlButtonDlg);

			// Listeners are attached only after all buttons and the text field exist, since
			// registration skips components that are still null.
			registerSSHMsgDlgListener();

			if (msgParams != null)
				bDialogOk= true;
		}
		else
		{
			System.out.println("HOBLink SSH Error 0007: " +
				"No message texts created.");
		}
	}

	/**
	 * Runs once the native peer exists, so font metrics and insets are real: it sets the echo
	 * character and initial focus, computes a size from the label texts, widens it by the insets,
	 * moves every child by the top-left inset and then passes the dialog to AHM.centerComponent.
	 */
	public void addNotify()
	{
		super.addNotify();

		if (bComponentsAdjusted)
			return;

		bComponentsAdjusted= true;

		if (bTxtFldNeeded)
		{
			if (bReplyPwdEcho)
				TxtFldUserInput.setEchoChar(chReplyChar);
			TxtFldUserInput.requestFocus();
		}
		else
		{
			// Without a text field, focus goes to the first button that exists in the order OK,
			// Yes, No, Cancel.
			if (BtnOk != null)
				BtnOk.requestFocus();
			else
			if (BtnYes != null)
				BtnYes.requestFocus();
			else
			if (BtnNo != null)
				BtnNo.requestFocus();
			else
			if (BtnCancel != null)
				BtnCancel.requestFocus();
		}

		// 450 by 300 is kept when there are no labels or no font metrics.
		int nInitSizeX= 450;
		int nInitSizeY= 300;
		int ixPLbl;
		int nNumOfPLbls= pLblMsgTxts.length;
		if (nNumOfPLbls > 0)
		{
			FontMetrics fontmetricsPLbl= getFontMetrics(pLblMsgTxts[0].getFont());
			if (fontmetricsPLbl != null)
			{
				int nLblHeight= fontmetricsPLbl.getHeight();

				int nSizeX= 60;
				// The title is measured with the label font, not a title bar font.
				nSizeX= Math.max(fontmetricsPLbl.stringWidth(getTitle()),
					nSizeX);

				for (ixPLbl= 0; ixPLbl < nNumOfPLbls; ixPLbl++)
				{
					nSizeX= Math.max(fontmetricsPLbl.stringWidth(
						pLblMsgTxts[ixPLbl].getText()),
						nSizeX);
				}
				// Width grows by a quarter through an unsigned shift: a widest text of 400 pixels
				// gives 400 + 100 = 500.
				nSizeX= nSizeX + (nSizeX >>> 2);

				// Each label row costs its font height plus a quarter; the fixed part is 4
				// heights, plus 2 for a text field and 2 for a header. With height 16, a header,
				// no field and 5 labels: 6 * 16 = 96, plus 5 * 20 = 100, plus 10, gives 206.
				int nIntGapElemSize= nLblHeight;
				nIntGapElemSize+= nLblHeight >>> 2;
				int nSizeYGbl= 4;
				if (bTxtFldNeeded)
					nSizeYGbl+= 2;
				if (LblHdrText != null)
					nSizeYGbl+= 2;
				int nSizeY= nSizeYGbl * nLblHeight;
				nSizeY+= (nNumOfPLbls * nIntGapElemSize) + 10;
				nInitSizeX= nSizeX;
				nInitSizeY= nSizeY;
			}
		}
		setSize(nInitSizeX, nInitSizeY);

    Dimension dBaseSize= getSize();

    // The computed size covers only the content, so the insets are added on top, and the children
    // are then shifted by the left and top insets to sit inside the border.
    Insets insActual= getInsets();

    setSize(insActual.left + insActual.right + dBaseSize.width,
      insActual.top + insActual.bottom + dBaseSize.height);

		Component oComponents[] = getComponents();
		for (int i= 0; i < oComponents.length; i++)
		{
			Point pActual= oComponents[i].getLocation();
			pActual.translate(insActual.left, insActual.top);
			oComponents[i].setLocation(pActual);
		}

		AHM.centerComponent(this);
	}

	public void setVisible(boolean b)
	{
		// A dialog whose construction returned early is not shown; it ends as cancelled.
		if ((bDialogOk == false) && (b == true))
		{
			System.out.println("MsgDlg_SSH-Shutdown DialogOk false in setVisible.");
			if (msgParams != null)
				msgParams.RS= 3;
			MsgDlg_SSH_ShutDown();
			return;
		}

		// For this modal dialog super.setVisible(true) blocks until a handler hides it; clearing
		// bDialogOk afterwards makes any second setVisible(true) end as cancel without showing.
		super.setVisible(b);

		bDialogOk= false;
	}


	/**
	 * Maps the values 1, 2 and 3 to their own resource texts; any other value, including 0 and
	 * negatives, gets the fallback key.
	 */
	private String getKeyTypeString(int nSshKeyType)
	{
		String sSshKeyTypeString;

		sSshKeyTypeString= resMDSSH.getString("\u6a1c");
		if (nSshKeyType == 1)
			sSshKeyTypeString= resMDSSH.getString("\u6a1d");
		else
		if (nSshKeyType == 2)
			sSshKeyTypeString= resMDSSH.getString("\u6a1e");
		else
		if (nSshKeyType == 3)
			sSshKeyTypeString= resMDSSH.getString("\u6a1f");

		return sSshKeyTypeString;
	}

	/**
	 * Length of a zero-terminated byte buffer counted from nStartPos: 0x61, 0x62, 0, 0x63 from 0
	 * gives 2. With no zero byte the whole array length is returned, and null gives 0.
	 */
	private int getStrArrLen(byte[] baStrArr, int nStartPos)
	{
		if (baStrArr == null)
			return 0;

		for (int i= nStartPos; i < baStrArr.length; i++)
		{
			if (baStrArr[i] == 0)
			{
				return (i - nStartPos);
			}
		}

		return baStrArr.length;
	}

	/**
	 * Turns pieces into label lines: for layouts 1 to 4 it joins consecutive pieces up to 80
	 * characters and starts a new line at each break position, and for all others it wraps with
	 * getSimpleBrokenText. A second pass then moves opening brackets to the next line and pulls
	 * closing ones back. Returns the line count, or -1 for no pieces, -2 for no out-array and -3
	 * for missing breaks.
	 */
	private int getDialogLblTexts(int nSshMsgType,
		String[] pSshMsgTxt,
		int[] pBreakLines,
		String psDlgMsgTxts[][])
	{
		int nOutPut= 0;

		if (pSshMsgTxt == null)
			return -1;
		if ((psDlgMsgTxts == null) || (psDlgMsgTxts.length <= 0))
			return -2;

		int nCntBroken;
		int nMaxBrokenEntries;
		int nBrokenTextSize;

		nCntBroken= 0;

		nMaxBrokenEntries= 0;
		if (pSshMsgTxt != null)
			nMaxBrokenEntries= pSshMsgTxt.length;
		// With no break positions and fewer than 8 pieces, the capacity is the text length, since
		// each split line takes at least one character or line break, but never under 30. With
		// break positions the capacity is the piece count.
		if ((pBreakLines == null) && (nMaxBrokenEntries < 8))
		{
			int nActSshMsgTxtSize;

			nActSshMsgTxtSize= 0;
			for (int i= 0; i < nMaxBrokenEntries; i++)
			{
				if (pSshMsgTxt[i] != null)
					nActSshMsgTxtSize+= pSshMsgTxt[i].length();
			}
			nMaxBrokenEntries= Math.max(nActSshMsgTxtSize, 30);
		}
		// buffer for the broken lines: a few spare entries, rounded to an even size
		nBrokenTextSize= (nMaxBrokenEntries + 3) & ~0x0001;
		// E.g. 23 pieces give (23 + 3) & ~1 = 26 slots, and the minimum of 30 gives 32.
		String[] brokenText= new String[nBrokenTextSize];
		for (int ix= 0; ix < nBrokenTextSize; ix++)
			brokenText[ix]= null;

		int ixSshMsgTxt;
		int ixBreakLines;
		String[] nextLine= new String[1];
		nextLine[0]= null;
	 	switch (nSshMsgType)
	 	{
	 	case 1:
	 	case 2:
	 	case 3:
	 	case 4:
			// Break positions are required here and are consumed in ascending order, since
			// ixBreakLines advances only when the next piece index equals its current entry.
			if (pBreakLines == null)
			{
				return -3;
			}

			try
			{
				// nextLine[0] holds the line being built; it doubles as the out-parameter of
				// concatSshMsgTxts.
				boolean bCatActFormatedLine= false;
				ixSshMsgTxt= 0;
				ixBreakLines= 0;
				nextLine[0]= pSshMsgTxt[ixSshMsgTxt];
				for ( ;ixSshMsgTxt < pSshMsgTxt.length; )
				{
					bCatActFormatedLine= false;
					// The last piece is already part of nextLine[0] at this point, so it is stored
					// if non-empty and the loop ends.
					if ((ixSshMsgTxt + 1) >= pSshMsgTxt.length)
					{
						if ((nextLine[0] != null) &&
							(nextLine[0].length() > 0))
						{
							brokenText[nCntBroken]= nextLine[0];
							nCntBroken++;
						}
						break;
					}
					// A break value b means piece b opens a new line: when the next piece is b,
					// the current line is stored and piece b becomes the new line without being
					// joined.
					if ((ixSshMsgTxt + 1) == pBreakLines[ixBreakLines])
					{
						ixBreakLines++;

						if ((nextLine[0] != null) &&
							(nextLine[0].length() > 0))
						{
							// line before the break
							brokenText[nCntBroken]= nextLine[0];
							nCntBroken++;
							if (nCntBroken >= nMaxBrokenEntries)
								break;

						}
						// line after the break starts a new output line
						ixSshMsgTxt++;
						nextLine[0]= pSshMsgTxt[ixSshMsgTxt];
						bCatActFormatedLine= true;
						if ((ixSshMsgTxt + 1) >= pSshMsgTxt.length)
						{
							if ((nextLine[0] != null) &&
								(nextLine[0].length() > 0))
							{
								brokenText[nCntBroken]= nextLine[0]; // last line;
								nCntBroken++;
							}
							break;
						}
					}
					// continue checks the new line against the next break and the array end before
					// any joining.
					if (bCatActFormatedLine == true)
						continue;
					// The return value picks the step: 1 joined (or one side was null), 0 the join
					// would exceed 80 characters, -1 both sides null.
					int nHowToCatLines= 0;
					nHowToCatLines= concatSshMsgTxts(
						nextLine[0],
						pSshMsgTxt[ixSshMsgTxt + 1],
						nextLine);
					// With both sides null, two pieces are skipped at once; this is how the null
					// tail of the piece array is passed over.
					if (nHowToCatLines < 0)
					{
						ixSshMsgTxt+= 2;
						if ((ixSshMsgTxt + 1) < pSshMsgTxt.length)
						{
							nextLine[0]= pSshMsgTxt[ixSshMsgTxt];
						}
						else
						{
							if ((nextLine[0] != null) && (nextLine[0].length() > 0))
							{
								brokenText[nCntBroken]= nextLine[0];
								nCntBroken++;
								if (nCntBroken >= nMaxBrokenEntries)
									break;
							}
						}
					}
					else
					if (nHowToCatLines == 0)
					{
						// Over 80 characters: the current line is stored unchanged and the next
						// piece starts a new one, e.g. 70 + 15 characters gives a stored
						// 70-character line and a new line of 15.
						brokenText[nCntBroken]= nextLine[0];
						nCntBroken++;
						if (nCntBroken >= nMaxBrokenEntries)
							break;
						ixSshMsgTxt++;
						nextLine[0]= pSshMsgTxt[ixSshMsgTxt];
					}
					else
					{
						// Joined: the piece now sits inside nextLine[0], so only the index moves.
						ixSshMsgTxt++;
					}
				}
			}
			catch (Throwable e)
			{
			}
			// Any exception during splitting ends it silently, and the lines stored so far are
			// kept.
			nOutPut= nCntBroken;

			break;
	 	default:
			try
			{
				// On an exception nOutPut stays 0, which the constructor treats as failure.
				nOutPut= getSimpleBrokenText(pSshMsgTxt, brokenText);
			}
			catch (Throwable e)
			{
			}

			break;
	 	}
		if (nOutPut > 0)
		{
			// The output array is exactly nOutPut long; null entries in brokenText leave null
			// slots in it.
			psDlgMsgTxts[0]= new String[nOutPut];
			// Slot 0 carries a bracket into the current line; slot 1 holds the trimmed next line
			// for the closing-bracket check.
			String[] brokenTxtsTmp= new String[2];
			int ixActLine= 0;
			int ixNextLine= 1;
			brokenTxtsTmp[ixActLine]= null;
			brokenTxtsTmp[ixNextLine]= null;

			for (int ixBrokenWrOut= 0; ixBrokenWrOut < nOutPut; ixBrokenWrOut++)
			{
				if (brokenText[ixBrokenWrOut] != null)
				{
					// A carried bracket is prefixed to this line, e.g. a carried ( and the text
					// value) become (value).
					if (brokenTxtsTmp[ixActLine] == null)
						brokenTxtsTmp[ixActLine]= brokenText[ixBrokenWrOut].trim();
					else
					{
						brokenTxtsTmp[ixActLine]+= brokenText[ixBrokenWrOut];
						brokenTxtsTmp[ixActLine]= brokenTxtsTmp[ixActLine].trim();
					}
					// E.g. the lines name ( and value) end up as name and (value).
					if ((brokenTxtsTmp[ixActLine].endsWith("(")) ||
						(brokenTxtsTmp[ixActLine].endsWith("{")) ||
						(brokenTxtsTmp[ixActLine].endsWith("[")))
					{
						// move an opening bracket at the line end to the next line
						int ixStrLen= brokenTxtsTmp[ixActLine].length();
						psDlgMsgTxts[0][ixBrokenWrOut]=
							new String(brokenTxtsTmp[ixActLine].substring(0,
							ixStrLen - 1).trim());
						brokenTxtsTmp[ixActLine]= new String(brokenTxtsTmp[ixActLine].substring(
							ixStrLen - 1,
							ixStrLen));
					}
					else
					{
						psDlgMsgTxts[0][ixBrokenWrOut]=
							new String(brokenTxtsTmp[ixActLine]);
						brokenTxtsTmp[ixActLine]= null;
					}
					if (ixBrokenWrOut < (nOutPut - 1))
					{
						if (brokenText[ixBrokenWrOut + 1] != null)
						{
							brokenTxtsTmp[ixNextLine]= brokenText[ixBrokenWrOut + 1].trim();
							if ((brokenTxtsTmp[ixNextLine].startsWith(")")) ||
								(brokenTxtsTmp[ixNextLine].startsWith("}")) ||
								(brokenTxtsTmp[ixNextLine].startsWith("]")))
							{
								// pull a closing bracket from the next line onto this one
								int ixStrLen= brokenTxtsTmp[ixNextLine].length();
								// A short next line, 3 characters or fewer after trimming, is
								// appended whole and its slot left empty. A longer one gives up
								// only its first character.
								if (ixStrLen > 3)
								{
									// E.g. end followed by ") more" gives end) and leaves " more"
									// for the next line.
									psDlgMsgTxts[0][ixBrokenWrOut]= new String(
										psDlgMsgTxts[0][ixBrokenWrOut] +
										brokenTxtsTmp[ixNextLine].substring(0, 1));
									brokenText[ixBrokenWrOut + 1]=
										new String(brokenTxtsTmp[ixNextLine].substring(
										1,
										ixStrLen));
								}
								else
								{
									// E.g. end followed by }) gives end}) and an empty next line,
									// which later shows as an empty label.
									psDlgMsgTxts[0][ixBrokenWrOut]=
										new String(
										psDlgMsgTxts[0][ixBrokenWrOut] +
										brokenTxtsTmp[ixNextLine]);
									brokenText[ixBrokenWrOut + 1]= "";
								}
							}
						}
					}
				}
			}
		}

		if ((psDlgMsgTxts[0] != null) &&
			(psDlgMsgTxts[0].length > 0))
		{
			System.out.println("Splitted message text:");
			for (int ix= 0; ix < psDlgMsgTxts[0].length; ix++)
				System.out.println("\t\"" +
					psDlgMsgTxts[0][ix] + "\"");
		}
		else
			System.out.println("No message text processed !!!");

		return nOutPut;
	}

	/**
	 * Joins two pieces into psCatTxt[0] when the result has at most 80 characters. Returns 1 after
	 * a join or when one side is null (the other is copied), 0 when the join would be longer and
	 * psCatTxt[0] is left unchanged, -1 with psCatTxt[0] set to null when both are null, and -2
	 * when there is no out-array.
	 */
	private int concatSshMsgTxts(String sTxt1, String sTxt2,
		String[] psCatTxt)
	{
		int nOutPutLen;
		String sCatTxt;

		nOutPutLen= -1;
		if (psCatTxt == null)
			return -2;
		if ((sTxt1 == null) && (sTxt2 == null))
		{
			psCatTxt[0]= null;
			return (nOutPutLen);
		}
		if (sTxt2 == null)
		{
			sCatTxt= new String(sTxt1);
			psCatTxt[0]= sCatTxt;
			return 1;
		}
		if (sTxt1 == null)
		{
			sCatTxt= new String(sTxt2);
			psCatTxt[0]= sCatTxt;
			return 1;
		}
		sCatTxt= new String(sTxt1 + sTxt2);
		nOutPutLen= sCatTxt.length();
		// Exactly 80 characters still joins; 81 returns 0.
		if (nOutPutLen > 80)
		{
			return 0;
		}
		psCatTxt[0]= sCatTxt;
		return 1;
	}

	/**
	 * Splits each non-empty input string at newlines and wraps each line at BreakIterator line
	 * boundaries, cutting before the boundary at which the trimmed text would reach 80 characters;
	 * a single longer word stays whole. The pieces are copied into sTxtOut and trailing empty ones
	 * dropped. Returns the count, -1 for no input and -3 for no output array.
	 */
	private int getSimpleBrokenText(String[] sTxtIn, String[] sTxtOut)
	{
		int cntBroken= 0;

		if ((sTxtIn == null) || (sTxtIn.length <= 0))
			return -1;
		if ((sTxtOut == null) || (sTxtOut.length <= 0))
			return -3;
		Vector broken = new Vector();
		int lineBegin, nextLineBegin;

		BreakIterator boundary = BreakIterator.getLineInstance();
		for (int ix=0; ix < sTxtIn.length; ix++)
		{
			if ((sTxtIn[ix] != null) && (sTxtIn[ix].length() > 0))
			{
				lineBegin = 0;
				String currentText = sTxtIn[ix];
				int currentLength = currentText.length();
				do
				{
					// Example: ab, newline, newline, cd gives the lines ab, an empty one and cd; a
					// final newline adds no empty line, because the loop ends at the text length.
					int lineBreak = currentText.indexOf('\n', lineBegin);
					String line;

					if (lineBreak >= lineBegin)
					{
						line = currentText.substring(lineBegin, lineBreak);
						// nextLineBegin plus the line length then lands just after the newline;
						// without a newline it lands at the text end.
						nextLineBegin = lineBegin + 1;
					}
					else
					{
						line = currentText.substring(lineBegin,
							currentLength);
						nextLineBegin = lineBegin;
					}

					// An empty line between two newlines is kept as an empty piece, so blank lines
					// survive into the labels.
					if (line.length() <= 0)
					{
						line= new String("");
						broken.addElement(line);
					}
					else
					{
						boundary.setText(line);
						int start = boundary.first();
						int end = start;
						int lastEnd = start;
						int lineEnd = start;
						while (start != BreakIterator.DONE)
						{
							if (end != BreakIterator.DONE)
							{
								// extend the piece until it reaches the line length
								String trialLine;
								do
								{
									lastEnd = end;
									end = boundary.next();
									if (end >= start)
										trialLine = line.substring(start, end).trim();
									else
										trialLine = line.substring(start, lastEnd).trim();
								}
								// Stops at the first boundary whose trimmed text from start
								// reaches 80 characters, or at the end of the line.
								while (end != BreakIterator.DONE &&
									trialLine.length() < 80);
							}
							// Reaching the end means the rest of the line fits, so it is stored
							// whole.
							if (end == BreakIterator.DONE)
							{
								broken.addElement(line.substring(start).trim());
								start= BreakIterator.DONE;
							}
							else
							{
								// start equal to lastEnd means the very first boundary already
								// reached 80, one long word, which is stored whole; otherwise the
								// text up to the previous boundary is stored and the next piece
								// starts there.
								if (start == lastEnd)
								{
									broken.addElement(line.substring(lineEnd, end).trim());
									lastEnd = end;
									lineEnd = end;
								}
								else
								{
									broken.addElement(line.substring(lineEnd, lastEnd).trim());
									lineEnd = lastEnd;
								}
								start = lineEnd;
							}
						}
					}
					lineBegin = nextLineBegin + line.length();
				}
				while (lineBegin < currentLength);
			}
		}

		int brokenLength= broken.size();
		cntBroken= 0;
		if (brokenLength > 0)
		{
			int cntNullPntTxtBroken= 0;

			for (int ixBroken= 0; ixBroken < brokenLength; ixBroken++)
			{
				String brokenLine= (String)broken.elementAt(ixBroken);
				if ((brokenLine != null) &&
					((brokenLine.length() >= 0) || (cntBroken > 0)))
				{
					sTxtOut[cntBroken]= brokenLine;
					cntBroken++;
				}
			}

			// Trailing empty pieces are set to null and removed from the count, so a text ending
			// in blank lines adds no empty labels; empty pieces in the middle stay.
			cntNullPntTxtBroken= 0;
			for (int ixBroken= cntBroken; ixBroken > 0; ixBroken--)
			{
				if (sTxtOut[ixBroken - 1].length() > 0)
					break;
				sTxtOut[ixBroken - 1]= null;
				cntNullPntTxtBroken++;
			}
			cntBroken= cntBroken - cntNullPntTxtBroken;
		}
		return cntBroken;
	}

	/**
	 * Layout 4, and layout 3 with bAskUserFlag, get Yes and No; layout 6 gets OK and Cancel; every
	 * other layout gets a single centred OK. Paired buttons sit in columns 0 and 1, anchored east
	 * and west so they meet in the middle.
	 */
	private void createButtonsPanel(int nSshMsgType)
	{
		PnlButtonDlg= new Panel(new GridBagLayout());

		if ((nSshMsgType == 4) ||
			((nSshMsgType == 3) &&
			(bAskUserFlag == true)))
		{
			String sBtnText;

			sBtnText= resMDSSH.getString("\u6a0e");
			BtnYes= new Button(sBtnText);
			BtnYes.setForeground(Color.black);
			BtnYes.setBackground(getBackground());
			BtnYes.setFont(new Font("Dialog", Font.PLAIN, 12));
			gbc.setGridBagConstrHOB(0, 0,
				1, 1, 10.0, 1.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(12, 18, 10, 10), // top, left, bottom, right
				20, 8);
			PnlButtonDlg.add(BtnYes, gbc);

			sBtnText= resMDSSH.getString("\u6a0f");
			BtnNo= new Button(sBtnText);
			BtnNo.setForeground(Color.black);
			BtnNo.setBackground(getBackground());
			BtnNo.setFont(new Font("Dialog", Font.PLAIN, 12));
			gbc.setGridBagConstrHOB(1, 0,
				1, 1, 10.0, 1.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(12, 10, 10, 18), // top, left, bottom, right
				20, 8);
			PnlButtonDlg.add(BtnNo, gbc);
		}
		else
		if (nSshMsgType == 6)
		{
			String sBtnText;

			sBtnText= resMDSSH.getString("\u6a0c");
			BtnOk= new Button(sBtnText);
			BtnOk.setForeground(Color.black);
			BtnOk.setBackground(getBackground());
			BtnOk.setFont(new Font("Dialog", Font.PLAIN, 12));
			gbc.setGridBagConstrHOB(0, 0,
				1, 1, 10.0, 1.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(12, 18, 10, 10), // top, left, bottom, right
				20, 8);
			PnlButtonDlg.add(BtnOk, gbc);

			sBtnText= resMDSSH.getString("\u6a0d");
			BtnCancel= new Button(sBtnText);
			BtnCancel.setForeground(Color.black);
			BtnCancel.setBackground(getBackground());
			BtnCancel.setFont(new Font("Dialog", Font.PLAIN, 12));
			gbc.setGridBagConstrHOB(1, 0,
				1, 1, 10.0, 1.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(12, 10, 10, 18), // top, left, bottom, right
				20, 8);
			PnlButtonDlg.add(BtnCancel, gbc);
		}
		else
		{
			String sBtnText;

			sBtnText= resMDSSH.getString("\u6a0c");
			BtnOk= new Button(sBtnText);
			BtnOk.setForeground(Color.black);
			BtnOk.setBackground(getBackground());
			BtnOk.setFont(new Font("Dialog", Font.PLAIN, 12));
			gbc.setGridBagConstrHOB(0, 0,
				1, 1, 10.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(12, 18, 10, 18), // top, left, bottom, right
				30, 8);
			PnlButtonDlg.add(BtnOk, gbc);
		}
	}

	/**
	 * Registers window events for the dialog, action and key events on each button that exists,
	 * and key events on the text field; without a Cancel button Escape still works, because key
	 * release calls the cancel handler directly.
	 */
	private void registerSSHMsgDlgListener()
	{
		addWindowListener(this);
		if (BtnOk != null)
			BtnOk.addActionListener(this);
		if (BtnYes != null)
			BtnYes.addActionListener(this);
		if (BtnNo != null)
			BtnNo.addActionListener(this);
		if (BtnCancel != null)
			BtnCancel.addActionListener(this);
		if (BtnOk != null)
			BtnOk.addKeyListener(this);
		if (BtnYes != null)
			BtnYes.addKeyListener(this);
		if (BtnNo != null)
			BtnNo.addKeyListener(this);
		if (BtnCancel != null)
			BtnCancel.addKeyListener(this);
		if (TxtFldUserInput != null)
			TxtFldUserInput.addKeyListener(this);
		addMouseListener(this);
	}

	/**
	 * Closing through the window frame stores 3, the same code as Cancel.
	 */
	public void windowClosing(WindowEvent ev)
	{
		if (ev.getSource() == this)
			MsgDlg_SSH_WindowClosing(ev);
	}
	public void windowActivated(WindowEvent ev)
	{}
	public void windowClosed(WindowEvent ev)
	{}
	public void windowDeactivated(WindowEvent ev)
	{}
	public void windowDeiconified(WindowEvent ev)
	{}
	public void windowIconified(WindowEvent ev)
	{}
	public void windowOpened(WindowEvent ev)
	{}

	private void MsgDlg_SSH_WindowClosing(WindowEvent event)
	{
		if (msgParams != null)
			msgParams.RS= 3;
		MsgDlg_SSH_ShutDown();
	}

	/**
	 * Hides, then disposes the dialog; each step has its own catch, so a failure while hiding does
	 * not stop disposal. Hiding passes through the setVisible override to the superclass, which
	 * ends the blocking show.
	 */
	private void MsgDlg_SSH_ShutDown()
	{
		try
		{
			setVisible(false);
		}
		catch (Throwable e)
		{
			System.out.println(e.getMessage());
		}
		try
		{
			dispose();
		}
		catch (Throwable e)
		{
			System.out.println(e.getMessage());
		}
	}

	/**
	 * The result codes written to RS are 0 for OK, 3 for Cancel, 1 for Yes and 2 for No.
	 */
	public void actionPerformed(ActionEvent aev)
	{
		Object oAsrc;

		oAsrc= aev.getSource();
		// The handlers write RS without a null check; msgParams is non-null whenever the dialog
		// was shown, because bDialogOk requires it.
		if (oAsrc == BtnOk)
			BtnOk_ActionPerformed(aev);
		else
		if (oAsrc == BtnCancel)
			BtnCancel_ActionPerformed(aev);
		else
		if (oAsrc == BtnYes)
			BtnYes_ActionPerformed(aev);
		else
		if (oAsrc == BtnNo)
			BtnNo_ActionPerformed(aev);
	}

	/**
	 * RL on entry limits how many bytes are copied into RB. On return it holds the count
	 * copied, or 0 when nothing was copied or copying failed. The text is converted with the
	 * platform default charset, and RS is set to 0 in every case.
	 */
	private void BtnOk_ActionPerformed(ActionEvent event)
	{
		if (bTxtFldNeeded)
		{
			try
			{
				String sUserInputTxt;
				int nInputLen;

				sUserInputTxt= TxtFldUserInput.getText();
				byte[] bUserInputTxt= sUserInputTxt.getBytes();
				nInputLen= Math.min(bUserInputTxt.length,
					msgParams.RL);
				if ((nInputLen > 0) &&
					(msgParams.RB != null) &&
					(bUserInputTxt != null))
				{
					System.arraycopy(bUserInputTxt, 0, msgParams.RB, 0, nInputLen);
					msgParams.RL= nInputLen;
				}
				else
				{
					msgParams.RL= 0;
				}
			}
			catch (Throwable e)
			{
				System.out.println("MsgDlg_SSH - TextField return processing failed: " +e.getMessage());
				msgParams.RL= 0;
			}
		}

		msgParams.RS= 0;

		MsgDlg_SSH_ShutDown();
	}

	private void BtnCancel_ActionPerformed(ActionEvent event)
	{
		msgParams.RS= 3;

		MsgDlg_SSH_ShutDown();
	}

	private void BtnYes_ActionPerformed(ActionEvent event)
	{
		msgParams.RS= 1;

		MsgDlg_SSH_ShutDown();
	}

	private void BtnNo_ActionPerformed(ActionEvent event)
	{
		msgParams.RS= 2;

		MsgDlg_SSH_ShutDown();
	}

	/**
	 * Only pressed and released keys are handled; typed keys pass through unchanged.
	 */
	public void keyPressed(KeyEvent event)
	{
		if (event.getSource() != null)
			SshMsgDlg_KeyPressed(event);
	}
	public void keyReleased(KeyEvent event)
	{
		if (event.getSource() != null)
			SshMsgDlg_KeyReleased(event);
	}

	public void keyTyped(KeyEvent event)
	{}

	/**
	 * Enter in the text field is consumed on press, and the OK action for it runs from
	 * SshMsgDlg_KeyReleased. Left and Right move focus only inside the OK and Cancel or Yes and No
	 * pair, and only toward the other button.
	 */
	private void SshMsgDlg_KeyPressed(KeyEvent event)
	{
		Object oKeySrc;
		int keyCode;

		oKeySrc= event.getSource();
		keyCode= event.getKeyCode();

		if (keyCode == KeyEvent.VK_ENTER)
		{
			if ((TxtFldUserInput != null) && (oKeySrc == TxtFldUserInput))
			{
				event.consume();
			}
		}
		else
		if (keyCode == KeyEvent.VK_LEFT)
		{
			if ((BtnOk != null) && (BtnCancel != null))
			{
				if (oKeySrc == BtnCancel)
				{
					BtnOk.requestFocus();
				}
			}
			if ((BtnYes != null) && (BtnNo != null))
			{
				if (oKeySrc == BtnNo)
				{
					BtnYes.requestFocus();
				}
			}
		}
		else
		if (keyCode == KeyEvent.VK_RIGHT)
		{
			if ((BtnOk != null) && (BtnCancel != null))
			{
				if (oKeySrc == BtnOk)
				{
					BtnCancel.requestFocus();
				}
			}
			if ((BtnYes != null) && (BtnNo != null))
			{
				if (oKeySrc == BtnYes)
				{
					BtnNo.requestFocus();
				}
			}
		}
	}

	/**
	 * Escape on any listened component runs the cancel handler and stores 3 even when the layout
	 * has no Cancel button. Enter runs the handler of the focused button, and Enter in the text
	 * field runs the OK handler, which copies the typed text into RB.
	 */
	private void SshMsgDlg_KeyReleased(KeyEvent event)
	{
		Object oKeySrc;
		int keyCode;

		oKeySrc= event.getSource();
		keyCode= event.getKeyCode();

		if (keyCode == KeyEvent.VK_ESCAPE)
		{
			BtnCancel_ActionPerformed(new ActionEvent(event.getSource(),
				ActionEvent.ACTION_PERFORMED, event.toString()));
			event.consume();
		}
		else
		if (keyCode == KeyEvent.VK_ENTER)
		{
			ActionEvent aevKey;

			aevKey= new ActionEvent(event.getSource(),
				ActionEvent.ACTION_PERFORMED, event.toString());
			if ((BtnOk != null) && (oKeySrc == BtnOk))
				BtnOk_ActionPerformed(aevKey);
			else
			if ((BtnCancel != null) && (oKeySrc == BtnCancel))
				BtnCancel_ActionPerformed(aevKey);
			else
			if ((BtnYes != null) && (oKeySrc == BtnYes))
				BtnYes_ActionPerformed(aevKey);
			else
			if ((BtnNo != null) && (oKeySrc == BtnNo))
				BtnNo_ActionPerformed(aevKey);
			if ((TxtFldUserInput != null) && (oKeySrc == TxtFldUserInput))
			{
				BtnOk_ActionPerformed(aevKey);
			}
		}
	}

	public void mouseClicked(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {}
	public void mouseExited(MouseEvent event) {}
	public void mousePressed(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}

/**
 * GridBagConstraints subclass whose setter overwrites all eleven fields at once; one instance is
 * reused for every add, which works because GridBagLayout stores its own copy of the constraints
 * when a component is added.
 */
public static class GBCtsHOB extends GridBagConstraints
{
	public GBCtsHOB( int x, int y, int w, int h, double wx, double wy,
		int anchor, int fill, Insets insets, int ipadx, int ipady)
	{
		this.gridx= x;
		this.gridy= y;
		this.gridwidth= w;
		this.gridheight= h;
		this.weightx= wx;
		this.weighty= wy;
		this.anchor= anchor;
		this.fill= fill;
		this.insets= insets;
		this.ipadx= ipadx;
		this.ipady= ipady;
	}

	/**
	 * Defaults: RELATIVE position, width and height 0 (the value of REMAINDER), no weights,
	 * centred, no fill, zero insets and no padding.
	 */
	public GBCtsHOB()
	{
		this(RELATIVE, RELATIVE, 0, 0, 0.0, 0.0,
			CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0), 0, 0);
	}

	public void setGridBagConstrHOB( int x, int y, int w, int h, double wx, double wy,
		int anchor, int fill, Insets insets, int ipadx, int ipady)
	{
		this.gridx= x;
		this.gridy= y;
		this.gridwidth= w;
		this.gridheight= h;
		this.weightx= wx;
		this.weighty= wy;
		this.anchor= anchor;
		this.fill= fill;
		this.insets= insets;
		this.ipadx= ipadx;
		this.ipady= ipady;
	}

} // class GBCtsHOB


} // class MsgDlg_SSH
