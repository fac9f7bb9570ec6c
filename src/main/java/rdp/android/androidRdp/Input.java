/*
 * Turns Android key events, typed strings and pointer positions into RDP input calls made through
 * rdpjni. A single key event goes from processLocalKeyEvent into keyPressed or keyReleased. Those
 * first try handleSpecialKeys for a few symbol keys and otherwise send the key mapper's scancode
 * pairs through sendKeyPresses and sendScancode. Multi-character events go through
 * handleMultipleKeys, which looks each character up in the static sc table and falls back to a
 * Unicode input call. Pointer events become one flag mask per call in the seven-argument
 * processPointerEvent, and the time values passed here come from getTime, whose counter is static
 * and shared by all instances.
 */
package rdp.android.androidRdp;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Vector;

import rdp.android.androidRdp.keymapping.KeyCode_FileBased;
import rdp.android.androidRdp.keymapping.KeyMapException;
import rdp.android.androidRdp.rdp_localised.KeyCode_FileBased_Localised;

/**
 * Translates Android key and pointer events into RDP input events sent through rdpjni.
 */
public class Input {

	/**
	 * Created during construction, so it binds to the Looper of the thread that builds the Input.
	 */
	public Handler handler = new Handler();

	/** Used in sending input events to rdp servers, common with the jni side */
	protected static final int RDP_INPUT_SYNCHRONIZE = 0;
	protected static final int RDP_INPUT_CODEPOINT = 1;
	protected static final int RDP_INPUT_VIRTKEY = 2;
	protected static final int RDP_INPUT_SCANCODE = 4;
	protected static final int RDP_INPUT_MOUSE = 0x8001;
	protected static final int RDP_INPUT_UNICODE = 5;

	protected static final int RDP_KEYPRESS = 0;
	protected static final int RDP_KEYRELEASE = 0xC000;

	protected static final int MOUSE_FLAG_MOVE = 0x0800;
	protected static final int MOUSE_FLAG_BUTTON1 = 0x1000;
	protected static final int MOUSE_FLAG_BUTTON2 = 0x2000;
	protected static final int MOUSE_FLAG_BUTTON3 = 0x4000;
	/**
	 * BUTTON4 and BUTTON5 are whole values rather than single bits, and each is sent alone for a
	 * scroll up or down.
	 */
	protected static final int MOUSE_FLAG_BUTTON4 = 0x0280;
	protected static final int MOUSE_FLAG_BUTTON5 = 0x0380;
	protected static final int MOUSE_FLAG_DOWN = 0x8000;
	protected static final int MOUSE_FLAG_NONE = 0;
	/**
	 * Holds the mask of the most recent pointer call; an action that matches none of the branches
	 * in processPointerEvent resends this previous mask.
	 */
	private int pointerMask = 0;

	protected static final int KBD_FLAG_EXT = 0x0100;
	protected static final int KBD_FLAG_QUIET = 0x0200;
	protected static final int KBD_FLAG_DOWN = 0x4000;
	protected static final int KBD_FLAG_UP = 0x8000;
	protected static final int KBD_FLAG_RIGHT = 0x0001;

	/**
	 * Backs getTime and is shared by every Input; it starts at 0, so the first stamp is 1.
	 */
	protected static int time = 0;
	protected static boolean serverAltDown = false;

	private RdesktopCanvas canvas;
	private WindowsKey wkInput;
	/**
	 * Holds key codes of presses not yet released, one entry per press event, so a key repeat adds
	 * duplicates and each release removes one.
	 */
	private Vector pressedKeys;

	boolean cameraButtonDown = false;
	public KeyEvent lastKeyEvent = null;
	public boolean modifiersValid = false;

	/**
	 * Creates an Input that loads the localised key map from the given file; the session is ended if the map cannot
	 * be loaded.
	 */
	public Input(RdesktopCanvas canvas, String name) {
		// If the localised map fails to load, the error is printed and exit is requested, but
		// construction still goes on with newKeyMapper left null.
		try {
			newKeyMapper = new KeyCode_FileBased_Localised(name);
		}
		catch (KeyMapException kmEx) {
			System.err.println(kmEx.getMessage());
			Common._rdpActivity.exit(0, false);

		}

		this.canvas = canvas;
		pressedKeys = new Vector();
	}

	/**
	 * Takes an already built key map as is, so there is no loading step that can fail.
	 */
	Input(RdesktopCanvas canvas, KeyCode_FileBased layoutSpecification) {
		newKeyMapper = layoutSpecification;
		this.canvas = canvas;
		pressedKeys = new Vector();

	}

	/**
	 * Must be called before any key event reaches processLocalKeyEvent, which calls wkInput on
	 * every press and release.
	 */
	public void registerWindowsKey(WindowsKey wk) {
		wkInput = wk;
	}

	//multikey input
	int lastKeyDown;
	boolean afterMenu;
	private static final String TAG = "Input";
	/**
	 * keyCode and repeatCount are not read; the event's character string is passed on as is and
	 * must not be null, because handleMultipleKeys reads its length without a check.
	 */
	public boolean processLocalMultiKeyEvent(int keyCode, int repeatCount, KeyEvent evt) {

		handleMultipleKeys(evt.getCharacters());
		return true;
	}

	/**
	 * Stamps run 1, 2, ... up to Integer.MAX_VALUE - 1; when the increment reaches
	 * Integer.MAX_VALUE the counter restarts at 1, so 0, negatives and MAX_VALUE are never
	 * returned.
	 */
	public static int getTime() {
		time++;
		if (time == Integer.MAX_VALUE)
			time = 1;
		return time;
	}

	public boolean processPointerEvent(MotionEvent evt, boolean downEvent) {
		return processPointerEvent(evt, downEvent, false);
	}

	public boolean processPointerEvent (MotionEvent evt, boolean downEvent, boolean useRightButton) {
		// ACTION_DOWN becomes MOUSE_PRESSED and ACTION_UP becomes MOUSE_RELEASED; any other action
		// becomes MOUSE_DRAGGED when downEvent is true and MOUSE_MOVED otherwise, so a move with
		// the finger down is reported with button 1 held.
		return processPointerEvent ((int)evt.getX(), (int)evt.getY(), evt.getAction() == MotionEvent.ACTION_DOWN ? MOUSE_PRESSED : evt.getAction() == MotionEvent.ACTION_UP ? MOUSE_RELEASED : downEvent ? MOUSE_DRAGGED : MOUSE_MOVED, evt.getMetaState(), downEvent, useRightButton, false);
	}

	public boolean processPointerEvent (MotionEvent evt, int action, boolean useRightButton) {
		// The caller picks the action directly, so this overload can send MOUSE_SCROLLED, but
		// always with scrollUp false.
		return processPointerEvent ((int)evt.getX(), (int)evt.getY(), action, evt.getMetaState(), false, useRightButton, false);
	}

	boolean processPointerEvent (int x, int y, int action, int mod, boolean mouseIsDown, boolean useRightButton, boolean scrollUp)
	{
		// Builds the RDP pointer flags; a right-button press gives MOUSE_FLAG_BUTTON2 |
		// MOUSE_FLAG_DOWN = 0x2000 | 0x8000 = 0xA000, and a drag gives 0x1000 | 0x8000 | 0x0800 =
		// 0x9800.
		if (action == MOUSE_MOVED) {
			pointerMask = MOUSE_FLAG_MOVE;
		} else if (action == MOUSE_PRESSED) {
			if (useRightButton) pointerMask = MOUSE_FLAG_BUTTON2 | MOUSE_FLAG_DOWN;
			else pointerMask = MOUSE_FLAG_BUTTON1 | MOUSE_FLAG_DOWN;
		} else if (action == MOUSE_DRAGGED) {
			pointerMask = MOUSE_FLAG_BUTTON1 | MOUSE_FLAG_DOWN | MOUSE_FLAG_MOVE;
		} else if (action == MOUSE_RELEASED) {
			// A release carries the button bit without MOUSE_FLAG_DOWN, for example 0x1000 for the
			// left button.
			if (useRightButton) pointerMask = MOUSE_FLAG_BUTTON2;
			else pointerMask = MOUSE_FLAG_BUTTON1;
		} else if (action == MOUSE_SCROLLED) {
			if (scrollUp) pointerMask = MOUSE_FLAG_BUTTON4;
			else pointerMask = MOUSE_FLAG_BUTTON5;
		}

		// Failures from the native call are printed and swallowed, so the method returns true in
		// every case.
		try {
			int time = getTime();
			rdpjni.input(time, RDP_INPUT_MOUSE, pointerMask, x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public boolean processLocalKeyEvent( int key, KeyEvent evt)
	{
		// The menu key is consumed without sending anything to the server.
		if(key == KeyEvent.KEYCODE_MENU)
			return true;

		int k = 0;
		// k is used only to test for a character and to match a release against lastKeyDown; the
		// key actually sent comes from the key mapper or handleSpecialKeys. Keys outside the
		// listed cases take the event's Unicode character, which is 0 when the key has none.
		switch (key)
		{
			case KeyEvent.KEYCODE_BACK:
				k = 0xff1b;
				break;
			case KeyEvent.KEYCODE_DEL:
				k = 0xff08;
				break;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				k = 0xff0d;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				k = 0xff52;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				k = 0xff54;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				k = 0xff51;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				k = 0xff53;
				break;
			default:
				k = evt.getUnicodeChar();
				break;
		}

		boolean down = false;
		if(evt.getAction() == KeyEvent.ACTION_DOWN)
			down = true;

		int metaState = evt.getMetaState();
		if(k != 0)
			metaState &= ~KeyEvent.META_ALT_ON;

		try {
			// When afterMenu is set it is cleared on the next event, and if that event is a
			// release whose k differs from lastKeyDown, the release is dropped without sending.
			if(afterMenu){
				afterMenu = false;
				if(!down){
					if(k != lastKeyDown)
						return true;
				}
			}

			// On a press the meta key state is sent before the key; on a release the key goes
			// first, and the meta key is then released and restored.
			if(down){
				lastKeyDown = k;
				wkInput.sendMetaKey(true);
				keyPressed(evt);
				return true;
			}

			keyReleased(evt);
			wkInput.sendMetaKey(false);
			wkInput.recoverMetaKey();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Records the press, then lets handleSpecialKeys send the few remapped symbol keys; the
	 * mapper's strokes for the event are sent only when it reports false.
	 */
	private void keyPressed(KeyEvent e) {
		lastKeyEvent = e;
		modifiersValid = true;
		pressedKeys.addElement(Integer.valueOf(e.getKeyCode()));
		if (!handleSpecialKeys(e, true)) {
			sendKeyPresses(newKeyMapper.getKeyStrokes(e));
		}
	}

	private void keyReleased(KeyEvent e) {
		Integer keyCode = Integer.valueOf(e.getKeyCode());
		// a release without a recorded press is sent as a press first
		if (!pressedKeys.contains(keyCode)) {
			keyPressed(e);
		}
		pressedKeys.removeElement(keyCode);
		lastKeyEvent = e;
		modifiersValid = true;
		if (!handleSpecialKeys(e, false)) {
			sendKeyPresses(newKeyMapper.getKeyStrokes(e));
		}
	}

	/**
	 * These are action codes for processPointerEvent, one bit each, and are separate from the RDP
	 * flag values sent to the server.
	 */
	static final int MOUSE_PRESSED = 1;
	static final int MOUSE_RELEASED = 2;
	static final int MOUSE_MOVED = 4;
	static final int MOUSE_DRAGGED = 8;
	static final int MOUSE_SCROLLED = 16;
	static final int SHIFT_MASK = 1;
	static final int CTRL_MASK = 4;
	static final int ALT_MASK = 2;
	static final int META_MASK = 0;

	/**
	 * Each value equals the matching MOUSE_FLAG value: 4096 = 0x1000, 8192 = 0x2000, 16384 =
	 * 0x4000, 640 = 0x0280 and 896 = 0x0380.
	 */
	static final int MOUSE_BUTTON_LEFT = 4096;
	static final int MOUSE_BUTTON_MIDDLE = 8192;
	static final int MOUSE_BUTTON_RIGHT = 16384;
	static final int MOUSE_BUTTON_SCROLL_UP = 640;
	static final int MOUSE_BUTTON_SCROLL_DOWN = 896;

	/** Maps key events to scancode sequences. */
	KeyCode_FileBased newKeyMapper = null;

	/**
	 * Sends a key map sequence made of (scancode, action) character pairs.
	 */
	private void sendKeyPresses(String s) {

		// An odd-length or null string ends in an exception that the empty catch swallows; any
		// pairs handled before it have already been sent.
		try {
			// Reads two chars at a time: the scancode, then an action code where 0 is release, 1
			// press, 2 quiet release (0x8000 | 0x0200 = 0x8200) and 3 quiet press (0x0200); any
			// other code leaves keyFlag 0, which is a press. For example the pairs 30,1 then 30,0
			// send a press and then a release of scancode 30.
			for (int i = 0; i < s.length(); i += 2) {
				int scanCode = s.charAt(i);
				int scanCodeFlag = s.charAt(i+1);

				int keyFlag = 0;
				if (scanCodeFlag == 0)
				{ keyFlag = RDP_KEYRELEASE; }
				else if (scanCodeFlag == 1)
				{ keyFlag = RDP_KEYPRESS; }
				else if (scanCodeFlag == 2)
				{ keyFlag = RDP_KEYRELEASE | KBD_FLAG_QUIET; }
				else if (scanCodeFlag == 3)
				{ keyFlag = KBD_FLAG_QUIET; }

				long t = getTime();
				sendScancode(t, keyFlag, scanCode);


			}
		} catch (Exception e) {

		}
	}

	/** sends a scancode to the server, ignoring the alt key (scancode 56) */
	public void sendScancode(long time, int keyFlag, int scanCode) {
			if (scanCode != 56) {
				// Bit 0x80 marks an extended key; it is removed from the scancode and sent as
				// KBD_FLAG_EXT instead, so 0xC8 goes out as scancode 0x48 with 0x0100 added to the
				// flags.
				if ((scanCode & SCANCODE_EXTENDED) != 0) {
					rdpjni.input((int)time, RDP_INPUT_SCANCODE, keyFlag | KBD_FLAG_EXT, scanCode & ~SCANCODE_EXTENDED, 0);
				} else {
					rdpjni.input((int)time, RDP_INPUT_SCANCODE, keyFlag , scanCode, 0);
				}
			}
	}

	public static final int SCANCODE_EXTENDED = 0x80;
	/**
	 * Uses the same encoding as sendScancode but without the skip for scancode 56, so any
	 * scancode, 56 included, can be sent.
	 */
	public void sendMetaKeyScancode(long time, int keyFlag, int scanCode) {
		if ((scanCode & SCANCODE_EXTENDED) != 0) {
			rdpjni.input((int)time, RDP_INPUT_SCANCODE, keyFlag | KBD_FLAG_EXT, scanCode & ~SCANCODE_EXTENDED, 0);
		} else {
			rdpjni.input((int)time, RDP_INPUT_SCANCODE, keyFlag , scanCode, 0);
		}
	}

	/**
	 * The modifiers are pressed in order and released in reverse around one press and release of
	 * scancode 15, and each step gets its own stamp.
	 */
	public void sendCTRLShitTab() {
		sendMetaKeyScancode(getTime(), RDP_KEYPRESS, 29);//ctrl
		sendMetaKeyScancode(getTime(), RDP_KEYPRESS, 42);//Shift
		sendScancode(getTime(), RDP_KEYPRESS, 15);
		sendScancode(getTime(), RDP_KEYRELEASE, 15);
		sendMetaKeyScancode(getTime(), RDP_KEYRELEASE, 42);//Shift
		sendMetaKeyScancode(getTime(), RDP_KEYRELEASE, 29);//ctrl
	}
	public void sendCTRLTab() {
		sendMetaKeyScancode(getTime(), RDP_KEYPRESS, 29);//ctrl
		sendScancode(getTime(), RDP_KEYPRESS, 15);
		sendScancode(getTime(), RDP_KEYRELEASE, 15);
		sendMetaKeyScancode(getTime(), RDP_KEYRELEASE, 29);//ctrl
	}
	
	/**
	 * Follows the sendCTRLTab pattern, with scancode 57 pressed and released between the ctrl
	 * press and release.
	 */
	public void sendCTRLSpace() {
		sendMetaKeyScancode(getTime(), RDP_KEYPRESS, 29);//ctrl
		sendScancode(getTime(), RDP_KEYPRESS, 57);
		sendScancode(getTime(), RDP_KEYRELEASE, 57);
		sendMetaKeyScancode(getTime(), RDP_KEYRELEASE, 29);//ctrl
	}

	/**
	 * Sends symbol keys as shift (scancode 42) combined with the matching key scancode.
	 */
	private boolean handleSpecialKeys(KeyEvent e, boolean pressed) {

		// Returning true tells keyPressed and keyReleased that the event was handled, so with both
		// Alt and Shift held nothing at all is sent for the key.
		if (e.isAltPressed() && e.isShiftPressed()) {
			// ALT+SHIFT combinations are swallowed
			return true;
		}


		boolean retVal = false;

		// Every scancode sent for one event shares this single stamp.
		int time = getTime();

		// A press sends shift when needed and then the key, both with flags 0; a release sends the
		// key and then shift with RDP_KEYRELEASE. For example the star key press sends 42 then 9,
		// and its release sends 9 then 42.
		if (pressed)
		{
			switch(e.getKeyCode())
			{
				case ANDROID_KEYCODE_STAR:
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 42, 0);	// shift
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 9, 0);	// 8
					retVal = true;
					break;

				case ANDROID_KEYCODE_NUM:
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 42, 0);	// shift
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 4, 0);	// 3
					retVal = true;
					break;

				case ANDROID_KEYCODE_LESS:
					// This key is remapped only while Alt is held; without Alt the method returns
					// false and the key mapper handles it.
					if (!e.isAltPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 42, 0);	// shift
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 51, 0);	// comma
					retVal = true;
					break;

				case ANDROID_KEYCODE_GREATER:
					if (!e.isAltPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 42, 0);	// shift
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 52, 0);	// period
					retVal = true;
					break;

				// With Shift held the period key is left to the key mapper; otherwise it is sent
				// alone, with no shift.
				case ANDROID_KEYCODE_PERIOD:
					if (e.isShiftPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 52, 0);	// period
					retVal = true;
					break;

				case ANDROID_KEYCODE_AT:
					if (e.isShiftPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 42, 0);	// shift
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 3, 0);	// 2
					retVal = true;
					break;

				case ANDROID_KEYCODE_PLUS:
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 42, 0);	// shift
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 13, 0);	// equals
					retVal = true;
					break;
			}
		}
		else
		{
			// The release branch uses the same Alt and Shift conditions as the press branch, so a
			// key handled on press is also handled on release if the modifier state has not
			// changed.
			switch(e.getKeyCode())
			{
				case ANDROID_KEYCODE_STAR:
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 9, 0);
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 42, 0);
					retVal = true;
					break;

				case ANDROID_KEYCODE_NUM:
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 4, 0);
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 42, 0);
					retVal = true;
					break;

				case ANDROID_KEYCODE_LESS:
					if (!e.isAltPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 51, 0);
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 42, 0);
					retVal = true;
					break;

				case ANDROID_KEYCODE_GREATER:
					if (!e.isAltPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 52, 0);
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 42, 0);
					retVal = true;
					break;

				case ANDROID_KEYCODE_PERIOD:
					if (e.isShiftPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 52, 0);
					retVal = true;
					break;

				case ANDROID_KEYCODE_AT:
					if (e.isShiftPressed())
						return false;

					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 3, 0);
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 42, 0);
					retVal = true;
					break;

				case ANDROID_KEYCODE_PLUS:
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 13, 0);
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 42, 0);
					retVal = true;
					break;
			}

		}

		// Key codes not listed in the switch leave retVal false, and the caller falls back to the
		// key mapper.
		return retVal;
	}
	/**
	 * Types each character as an immediate press and release; table hits go as scancodes, for
	 * example '!' as 42 down, 2 down, 2 up, 42 up. Characters the table does not match go as their
	 * code value through inputUnicode, and the method always returns true.
	 */
	private boolean handleMultipleKeys(String keys) {
		int length = keys.length();
		for (int i = 0; i < length; i++) {

			Scancode sc = scancodeFind(keys.charAt(i));
			// One stamp covers every call made for a character.
			int time = getTime();
			if (sc != null) {
				// shifted characters are wrapped in a shift (scancode 42) press and release
				if (sc.getFlag()){
					rdpjni.input(time, RDP_INPUT_SCANCODE, 0, 42, 0);
				}
				rdpjni.input(time, RDP_INPUT_SCANCODE, 0, sc.getScancode(), 0);
				rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, sc.getScancode(), 0);
				if (sc.getFlag()){
					rdpjni.input(time, RDP_INPUT_SCANCODE, RDP_KEYRELEASE, 42, 0);
				}
			} else {
				int unicode = chinaToUnicode(keys.charAt(i));
				rdpjni.inputUnicode(time, unicode);
			}
		}
		return true;
	}

	/**
	 * Formats the char as hex and parses it back, so the result equals the char's numeric value:
	 * 'A' gives "41" and then 65. The value is also logged at info level through Log2.
	 */
	public static int chinaToUnicode(char chinese){
		String hexString = Integer.toHexString(chinese);
		Log2.i(TAG, "unicode value:" + Integer.parseInt(hexString, 16));
		return Integer.parseInt(hexString, 16);
	}

	/**
	 * Does a linear scan of the sc table; the first entry whose match accepts ch wins, and null
	 * means no entry matched, which sends the caller to the Unicode path.
	 */
	public static Scancode scancodeFind(char ch) {
		Scancode sc = null;
		int length = Input.sc.size();
		for (int i = 0; i < length; i++){
			if (Input.sc.get(i).match(ch)) {
				sc = Input.sc.get(i);
				break;
			}
		}
		return sc;
	}

	/**
	 * Maps characters to scancodes; the boolean marks characters that need shift, so '1' and '!'
	 * share scancode 2 and differ only in that flag.
	 */
	static final ArrayList<Scancode> sc;
	static {
		sc = new ArrayList<Scancode>();
		// Only lowercase letters are listed, each without shift.
		sc.add(new Scancode ('a', 30, false));
		sc.add(new Scancode ('b', 48, false));
		sc.add(new Scancode ('c', 46, false));
		sc.add(new Scancode ('d', 32, false));
		sc.add(new Scancode ('e', 18, false));
		sc.add(new Scancode ('f', 33, false));
		sc.add(new Scancode ('g', 34, false));
		sc.add(new Scancode ('h', 35, false));
		sc.add(new Scancode ('i', 23, false));
		sc.add(new Scancode ('j', 36, false));
		sc.add(new Scancode ('k', 37, false));
		sc.add(new Scancode ('l', 38, false));
		sc.add(new Scancode ('m', 50, false));
		sc.add(new Scancode ('n', 49, false));
		sc.add(new Scancode ('o', 24, false));
		sc.add(new Scancode ('p', 25, false));
		sc.add(new Scancode ('q', 16, false));
		sc.add(new Scancode ('r', 19, false));
		sc.add(new Scancode ('s', 31, false));
		sc.add(new Scancode ('t', 20, false));
		sc.add(new Scancode ('u', 22, false));
		sc.add(new Scancode ('v', 47, false));
		sc.add(new Scancode ('w', 17, false));
		sc.add(new Scancode ('x', 45, false));
		sc.add(new Scancode ('y', 21, false));
		sc.add(new Scancode ('z', 44, false));

		// Digits and symbols come in unshifted and shifted pairs that share one scancode.
		sc.add(new Scancode ('`', 41, false));
		sc.add(new Scancode ('~', 41, true));
		sc.add(new Scancode ('1', 2, false));
		sc.add(new Scancode ('!', 2, true));
		sc.add(new Scancode ('2', 3, false));
		sc.add(new Scancode ('@', 3, true));
		sc.add(new Scancode ('3', 4, false));
		sc.add(new Scancode ('#', 4, true));
		sc.add(new Scancode ('4', 5, false));
		sc.add(new Scancode ('$', 5, true));
		sc.add(new Scancode ('5', 6, false));
		sc.add(new Scancode ('%', 6, true));
		sc.add(new Scancode ('6', 7, false));
		sc.add(new Scancode ('^', 7, true));
		sc.add(new Scancode ('7', 8, false));
		sc.add(new Scancode ('&', 8, true));
		sc.add(new Scancode ('8', 9, false));
		sc.add(new Scancode ('*', 9, true));
		sc.add(new Scancode ('9', 10, false));
		sc.add(new Scancode ('(', 10, true));
		sc.add(new Scancode ('0', 11, false));
		sc.add(new Scancode (')', 11, true));
		sc.add(new Scancode ('-', 12, false));
		sc.add(new Scancode ('_', 12, true));
		sc.add(new Scancode ('=', 13, false));
		sc.add(new Scancode ('+', 13, true));

		sc.add(new Scancode (';', 39, false));
		sc.add(new Scancode (':', 39, true));
		sc.add(new Scancode (',', 51, false));
		sc.add(new Scancode ('<', 51, true));
		sc.add(new Scancode ('.', 52, false));
		sc.add(new Scancode ('>', 52, true));
		sc.add(new Scancode ('/', 53, false));
		sc.add(new Scancode ('?', 53, true));
		sc.add(new Scancode ('\'', 40, false));
		sc.add(new Scancode ('\"', 40, true));
		sc.add(new Scancode ('\\', 86, false));
		sc.add(new Scancode ('|', 86, true));
		sc.add(new Scancode ('[', 26, false));
		sc.add(new Scancode ('{', 26, true));
		sc.add(new Scancode (']', 27, false));
		sc.add(new Scancode ('}', 27, true));
		sc.add(new Scancode (' ', 57, false));
	}

	/**
	 * Android key codes that handleSpecialKeys compares against getKeyCode().
	 */
	private static final int ANDROID_KEYCODE_STAR = 17;
	private static final int ANDROID_KEYCODE_NUM = 18;
	private static final int ANDROID_KEYCODE_AT = 77;
	private static final int ANDROID_KEYCODE_PLUS = 81;
	private static final int ANDROID_KEYCODE_LESS = 30;
	private static final int ANDROID_KEYCODE_PERIOD = 56;
	private static final int ANDROID_KEYCODE_GREATER = 42;
}
