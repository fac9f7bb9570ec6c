package rdp.android.androidRdp;

import android.os.Handler;
import android.view.KeyEvent;

/**
 * Keys of the remote desktop screen: the D-pad is the mouse (its presses scroll the wheel in
 * androidRdp.handleDpadKey), so its keys never reach the session as keys; every other key goes to
 * the session through the activity's default handlers (the key map).
 */
class DPadMouseKeyHandler {

	private androidRdp activity;

	/**
	 * handler is the input's handler; the D-pad's actions run at once, so it is not kept.
	 */
	DPadMouseKeyHandler(androidRdp activity, Handler handler) {
		this.activity = activity;
	}

	boolean onKeyDown(int keyCode, KeyEvent evt) {
		if (activity.handleDpadKey(keyCode))
			return true;
		return activity.defaultKeyDownHandler(keyCode, evt);
	}

	boolean onKeyUp(int keyCode, KeyEvent evt) {
		if (isDpad(keyCode))
			return true;
		return activity.defaultKeyUpHandler(keyCode, evt);
	}

	private static boolean isDpad(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case 102: // Motorola Droid middle key, as handleDpadKey
			return true;
		}
		return false;
	}
}
