/*
 * Shows an AWT frame that asks for one line of printable ASCII text and blocks the calling thread
 * until the user confirms or cancels. showInputDialog records the current thread and builds the
 * frame, whose constructor keeps the caller's byte buffer, offset and size array in static fields;
 * the caller then sleeps in a loop until an event handler interrupts it. OK, or Enter in the field
 * or on the OK button, copies the text into that buffer through StoreInputField, while Cancel or
 * closing the window sets Cancelled to 1 instead. Because all this state is static, a second
 * dialog opened at the same time would overwrite the first one's buffer and thread.
 */
package hob.hclib;

import java.awt.Button;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

//
// class hinpline definition
//
public 
class hinpline extends Frame implements ActionListener, FocusListener, KeyListener, TextListener, WindowListener
	{
	/**
	 * Thread blocked in showInputDialog; every OK, Enter and cancel path interrupts it to end its
	 * wait.
	 */
	private static Thread CallerThread = null;
	/**
	 * 0 after OK, 1 after Cancel or window close; reset to 0 by showInputDialog before each dialog
	 * and returned as its result.
	 */
	private static int Cancelled = 0;
	private static Panel ButtonPanel = null;
	private static Button CancelButton = null;
	private static Button OkButton = null;
	private static Panel InputPanel = null;
	private static TextField InputField = null;
	private static Panel MessagePanel = null;
	private static Component FirstFocusObj = null;
	private static Toolkit DefaultToolKit = null;
	private static Font DefaultFont = null;
	/**
	 * Modifier bits held down in the input field: 1 Shift, 2 Ctrl, 4 Alt, set on key press and
	 * cleared on release.
	 */
	private static int InpFldShiftState = 0;
	/**
	 * Caller's buffer, start offset and one-element size array; pTmpInpLen[0] is the capacity
	 * going in and the stored length coming out.
	 */
	private static byte[] pTmpInpBuf = null;
	private static int TmpInpOff = 0;
	private static int[] pTmpInpLen = null;

	private GridBagConstraints gbc = new GridBagConstraints();
	private GridBagLayout GbLayout = new GridBagLayout();
		
	void 
	StoreInputField()
	{
	String FieldText;
	int FieldTextLen, i, j;
	
	FieldText = InputField.getText();
	// Empty text or a size of zero leaves the buffer unchanged and sets pTmpInpLen[0] to 0.
	if ((FieldText != null) && ((FieldTextLen = FieldText.length()) > 0) && (pTmpInpLen[0] > 0))
		{
		// Copies at most the capacity: with capacity 10, text "hello" stores 5 bytes and sets
		// pTmpInpLen[0] to 5, while 12 characters are cut to 10 and the capacity stays 10.
		if (FieldTextLen < pTmpInpLen[0]) pTmpInpLen[0] = FieldTextLen;
		else FieldTextLen = pTmpInpLen[0];
		i = TmpInpOff;
		for (j = FieldTextLen; j > 0; j--)
			{
			// Each char is narrowed to its low 8 bits; typed input is limited to 0x20–0x7E by
			// ProcessInputFieldKeyTyped.
			pTmpInpBuf[i] = (byte) FieldText.charAt(i - TmpInpOff);
			i++;
			}
		}
	else pTmpInpLen[0] = 0;
	}

void 
ProcessInputFieldKeyPressed(
	KeyEvent ePtr)
{
int KeyCode;

if ((KeyCode = ePtr.getKeyCode()) == KeyEvent.VK_SHIFT)
	InpFldShiftState |= 1;
else if (KeyCode == KeyEvent.VK_CONTROL)
	InpFldShiftState |= 2;
else if (KeyCode == KeyEvent.VK_ALT)
	InpFldShiftState |= 4;
else if (((InpFldShiftState & 6) != 0) && ((InpFldShiftState & 6) == 2) &&
	 (KeyCode == KeyEvent.VK_V))
	{
	/* Ctrl-V without Alt received - paste is refused */
	DefaultToolKit.beep();
	ePtr.consume();
	return;
	}
}

void 
ProcessInputFieldKeyRelease(
	KeyEvent ePtr)
{
int KeyCode;

if ((KeyCode = ePtr.getKeyCode()) == KeyEvent.VK_SHIFT)
	InpFldShiftState &= ~1;
else if (KeyCode == KeyEvent.VK_CONTROL)
	InpFldShiftState &= ~2;
else if (KeyCode == KeyEvent.VK_ALT)
	InpFldShiftState &= ~4;
}

void 
ProcessInputFieldKeyTyped(
	KeyEvent ePtr)
{
char KeyChar;

// Backspace passes through so the user can still delete characters.
if ((KeyChar = ePtr.getKeyChar()) == KeyEvent.VK_BACK_SPACE) return;
// Anything below space, DEL and above is refused, leaving only printable ASCII 0x20–0x7E.
if ((KeyChar < ' ') || (KeyChar >= 0x7F))
	{
	DefaultToolKit.beep();
	ePtr.consume();
	}
}

@Override
public void 
textValueChanged(
	TextEvent eventPtr)
{
Object EventSrc;

EventSrc = eventPtr.getSource();
if (EventSrc == InputField)
	{
	TextField SrcField;
	String NewTxt;
	int Columns, CurPos;
	
	SrcField = (TextField) EventSrc;
	NewTxt = SrcField.getText();
	// Columns is the field width set in the constructor, the buffer size capped at 64, and serves
	// as the length limit.
	Columns = SrcField.getColumns();
	
	if (NewTxt.length() > Columns)
		{
		/* Truncate the field contents. */
		CurPos = SrcField.getCaretPosition();
		// Otherwise the char just after the caret is dropped: with Columns 5 and "abcde", typing X
		// after "abc" gives "abcXde" with caret 4, which becomes "abcX" + "e", so X overwrites "d"
		// and the length returns to 5.
		if (CurPos > Columns)
			{
			/* Cursor was at the end of the field, so just truncate some chars. */
			SrcField.setText(NewTxt.substring(0, Columns));
			// Any text event raised by this setText sees at most Columns characters and changes
			// nothing.
			SrcField.setCaretPosition(CurPos = Columns);
			DefaultToolKit.beep();
			}
		else
			{
			/* Cursor was not at the end of the field, so remove the char at the
			   cursor position. */
			SrcField.setText(NewTxt.substring(0, CurPos) + NewTxt.substring(CurPos + 1, Columns + 1));
			SrcField.setCaretPosition(CurPos);
			}
		}
	}
}

//
// implement actionPerformed
//
@Override
public void 
actionPerformed(
	ActionEvent eventPtr)
	{
	Object EventSrc;

	EventSrc = eventPtr.getSource();
	if (EventSrc == CancelButton)
		{
		Cancelled = 1;
		// The woken caller reads Cancelled, so it has to be set before the interrupt.
		CallerThread.interrupt();
		}
	else if ((EventSrc == OkButton) || (EventSrc == InputField))
		{
		// Enter in the field arrives here as an action event, like the OK button; the text is
		// stored before the interrupt so the caller finds the buffer filled when it wakes.
		StoreInputField();
		CallerThread.interrupt();
		}
	else return;
	}

//
// implement WindowListener
//
@Override
public void 
windowOpened(
	WindowEvent eventPtr)
	{
	return;
	}

@Override
public void 
windowClosing(
	WindowEvent eventPtr)
	{
	Object EventSrc;

	EventSrc = eventPtr.getSource();
	if (EventSrc == this)
		{
		// Closing the frame counts as Cancel.
		Cancelled = 1;
		CallerThread.interrupt();
		}
	}

@Override
public void 
windowClosed(
	WindowEvent eventPtr)
	{
	return;
	}

@Override
public void 
windowActivated(
	WindowEvent eventPtr)
	{
	return;
	}

@Override
public void 
windowDeactivated(
	WindowEvent eventPtr)
	{
	return;
	}

@Override
public void 
windowIconified(
	WindowEvent eventPtr)
	{
	return;
	}

@Override
public void 
windowDeiconified(
	WindowEvent eventPtr)
	{
	return;
	}

//
// implement FocusListener
//
@Override
public void 
focusLost(
	FocusEvent eventPtr)
	{
	return;
	}

@Override
public void 
focusGained(
	FocusEvent eventPtr)
	{
	// FirstFocusObj is set just before show(), so only the frame's first focus gain passes it to
	// jawtlib; clearing it leaves later focus changes alone.
	if (FirstFocusObj != null)
		{
		jawtlib.ProcessFrameFocusEvent(eventPtr, FirstFocusObj);
		FirstFocusObj = null;
		}
	return;
	}

//
// implement KeyListener
//
@Override
public void 
keyPressed(
	KeyEvent eventPtr)
	{
	Object EventSrc;

	EventSrc = eventPtr.getSource();
	if (EventSrc == InputField)
		{
		ProcessInputFieldKeyPressed(eventPtr);
		return;
		}
	// For the buttons only Enter matters, and it acts like clicking the focused button.
	if (eventPtr.getKeyCode() != KeyEvent.VK_ENTER) return;
	if (EventSrc == CancelButton)
		{
		Cancelled = 1;
		CallerThread.interrupt();
		return;
		}
	else if (EventSrc == OkButton)
		{
		StoreInputField();
		CallerThread.interrupt();
		return;
		}
	else return;
	}


@Override
public void 
keyReleased(
	KeyEvent eventPtr)
	{
	if (eventPtr.getSource() == InputField)
		ProcessInputFieldKeyRelease(eventPtr);
	return;
	}

@Override
public void 
keyTyped(
	KeyEvent eventPtr)
	{
	if (eventPtr.getSource() == InputField)
		ProcessInputFieldKeyTyped(eventPtr);
	return;
	}

//
// hinpline
//	
hinpline(
	String title, 
	String prompt, 
	int inpcntrl, 
	int fldchar, 
	byte[] pInpBuf, 
	int InpBufOff, 
	int[] pInpBufSize, 
	Thread CallerThr, 
	int[] pErr)
{
int TxtFldWdth, NumTxtFldLns = 0;
String TextAry[][] = new String[1][];
Label PromptLblAry[] = null, L;
Panel ThePanelPtr[] = {null};

// The caller's arrays are kept by reference, so StoreInputField writes straight into them.
pTmpInpBuf = pInpBuf;
TmpInpOff = InpBufOff;
pTmpInpLen = pInpBufSize;
CallerThread = CallerThr;

DefaultToolKit = getToolkit();
if (DefaultToolKit == null) DefaultToolKit = Toolkit.getDefaultToolkit();
if ((DefaultFont = jawtlib.GetDefaultFont(this)) == null)
	{
	// Without a font the frame is never laid out or shown; showInputDialog sees pErr[0] and
	// returns -2.
	pErr[0] = -1;
	return;
	}

FontMetrics fm;
fm = DefaultToolKit.getFontMetrics(DefaultFont);
TxtFldWdth = pInpBufSize[0];
// The field is at most 64 columns wide, so textValueChanged also caps input at 64 characters even
// when the buffer is larger.
if (TxtFldWdth > 64) TxtFldWdth = 64;

// Prompt lines are split to fit 600 pixels, the frame width set below; a negative count leaves out
// the prompt panel.
if ((NumTxtFldLns = jawtlib.SplitText(prompt, fm, 600, TextAry)) < 0)
	{
	System.out.print("No Strings Returned!\n");
	NumTxtFldLns = 0;
	}
if (NumTxtFldLns != 0)
	{
	int i, j;
		
	ThePanelPtr[0] = new Panel(new GridLayout(NumTxtFldLns, 1));
	PromptLblAry = new Label[NumTxtFldLns];
	for (i = 0, j = NumTxtFldLns; j > 0; j--)
		{
		L = new Label(TextAry[0][i]);
		PromptLblAry[i++] = L;
		ThePanelPtr[0].add(L);
		}
	}

InputPanel = new Panel(GbLayout);

InputField = new TextField(TxtFldWdth);
InputField.setEditable(true);
if ((inpcntrl & 1) != 0)
	{
	// Bit 0 of inpcntrl masks the input; an echo char that is space, a control char, DEL or 0xFE
	// and above is replaced by '*'.
	if ((fldchar <= ' ') || (fldchar == 0x7f) || (fldchar >= 0xfe)) fldchar = '*';
	InputField.setEchoChar((char) fldchar);
	}
gbc.gridx = 0;
gbc.gridy = 0;
gbc.gridwidth = 1;
gbc.gridheight = 1;
gbc.weightx = 0.0;
gbc.weighty = 1.0;
gbc.anchor = GridBagConstraints.EAST;
gbc.fill = GridBagConstraints.NONE;
gbc.insets = new Insets(0, 0, 0, 0);
gbc.ipadx = 0; gbc.ipady = 0;
InputPanel.add(InputField, gbc);
InputField.addActionListener(this);
InputField.addKeyListener(this);
InputField.addTextListener(this);

// Implement the ButtonPanel
ButtonPanel = new Panel(GbLayout);
CancelButton = new Button("Cancel");
OkButton = new Button("OK");
// GridBagLayout stores a copy of gbc when a component is added, so gbc can be changed and reused
// for the next component.
gbc.gridx = 0;
gbc.gridy = 0;
gbc.gridwidth = 1;
gbc.gridheight = 1;
gbc.weightx = 1.0;
gbc.weighty = 0.0;
gbc.anchor = GridBagConstraints.EAST;
gbc.fill = GridBagConstraints.NONE;
gbc.insets = new Insets(0, 0, 5, 20);
gbc.ipadx = jawtlib.GetButtonAddXSize(OkButton, 60, DefaultFont);
gbc.ipady = 0;
ButtonPanel.add(OkButton, gbc);
gbc.gridx = 1;
gbc.anchor = GridBagConstraints.WEST;
gbc.insets = new Insets(0, 20, 5, 0);
gbc.ipadx = jawtlib.GetButtonAddXSize(CancelButton, 60, DefaultFont);
ButtonPanel.add(CancelButton, gbc);
CancelButton.addActionListener(this);
CancelButton.addKeyListener(this);
OkButton.addActionListener(this);
OkButton.addKeyListener(this);

setSize(600, 500);
setTitle(title);
{
Rectangle FrameBounds, ScreenSize;
Point PosPt;

ScreenSize = new Rectangle(DefaultToolKit.getScreenSize());
FrameBounds = getBounds();
// Centers the frame on the screen, clamped at 0: a 1920x1080 screen and the 600x500 frame give
// (660, 290).
PosPt = new Point(Math.max(ScreenSize.x + (ScreenSize.width - FrameBounds.width) / 2, 0),
			Math.max(ScreenSize.y + (ScreenSize.height - FrameBounds.height) / 2, 0));
setLocation(PosPt);
}
if (ThePanelPtr[0] != null) add(ThePanelPtr[0], "North");
add(InputPanel, "Center");
add(ButtonPanel, "South");
addWindowListener(this);
// Set before show() so the first focusGained event finds it.
FirstFocusObj = InputField;
show();
}

public int 
GetInputDlgEndingState()
	{
	return Cancelled;
	}

public static int
showInputDialog(
	byte[] pPrompt, 
	int PromptPos, 
	int inpcntrl,
	int fldchar, 
	byte[] pInpBuf, 
	int InpBufOff, 
	int pInpBufSize[])
	{
	int i, retval = -1;
	int[] pErr;
	String DlgTitle, DlgPrompt;
	Thread CallerThread;

	pErr = new int[1];
	CallerThread = Thread.currentThread();
	// A prompt with no bytes, as measured by hstring.byteLength, falls back to the default text.
	if ((i = hstring.byteLength(pPrompt, PromptPos)) > 0) DlgPrompt = new String(pPrompt, PromptPos, i);
	else DlgPrompt = "<user input>:";
	DlgTitle = "User Input Dialog";
	// Reset before the frame exists, since only the cancel paths change it.
	Cancelled = 0;
	{
	hinpline w = new hinpline(DlgTitle, DlgPrompt, inpcntrl, fldchar, pInpBuf, InpBufOff, pInpBufSize, CallerThread, pErr);
	// -2 reports that the constructor could not get a default font.
	if (pErr[0] != 0) return(-2);
	// The caller must not be the thread that delivers the frame's events, since those handlers are
	// what interrupt this loop; an interrupt that lands between two sleeps stays as the thread's
	// interrupt status, so the next sleep throws at once.
	while (true)
		{
		try 
			{
			Thread.sleep(10000);
			}
		catch (InterruptedException e)
			{
			// Yields 0 after OK or Enter and 1 after Cancel or close; the -1 start value is never
			// returned because the loop only exits here.
			retval = w.GetInputDlgEndingState();
			break;
			}
		}
	// The frame is released only after the caller has been woken and has read the result.
	w.dispose();
	}
	return(retval);
	}

}
