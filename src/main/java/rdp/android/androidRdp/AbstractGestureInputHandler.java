package rdp.android.androidRdp;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Input mode driven by a GestureDetector: the subclass overrides the gestures it handles (down,
 * single tap, double tap, long press, scroll, fling); the detector gets every touch event. Two
 * fingers cancel the pending taps and long press, so pinch and two-finger tap are left to the
 * activity's own touch handling.
 */
abstract class AbstractGestureInputHandler extends GestureDetector.SimpleOnGestureListener
		implements AbstractInputHandler {

	protected androidRdp activity;
	private GestureDetector gestures;

	AbstractGestureInputHandler(androidRdp activity) {
		this.activity = activity;
		gestures = new GestureDetector(activity, this);
		gestures.setOnDoubleTapListener(this);
		gestures.setIsLongpressEnabled(true);
	}

	public boolean onTouchEvent(MotionEvent e) {
		return gestures.onTouchEvent(e);
	}
}
