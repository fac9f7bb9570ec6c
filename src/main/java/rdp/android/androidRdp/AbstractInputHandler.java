/*
 * Declares what an input mode handles: touch, trackball and key down and key up events, plus a
 * name.
 */
package rdp.android.androidRdp;

import android.view.KeyEvent;
import android.view.MotionEvent;

interface AbstractInputHandler {

	boolean onTouchEvent(MotionEvent event);

	boolean onTrackballEvent(MotionEvent event);

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);
	
	String getName();
}
