package rdp.android.androidRdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.api.talririo.Config;
import com.api.talririo.R;
import com.api.talririo.TestEnv;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RdpInputTest {
	private androidRdp rdp;
	private long down;

	@After
	public void end() throws Exception {
		Session.end();
	}

	/** One finger (action, x, y) or two (action, x0, y0, x1, y1) on the screen, now. */
	private void touch(int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			down = now;
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		rdp.dispatchTouchEvent(MotionEvent.obtain(down, now, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void doubleTap(float x, float y) {
		tap(x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tap(x, y);
	}

	private void idle(long ms) {
		TestEnv.waitFor(() -> false, ms);
	}

	@Test
	public void tapClicksTheRemotePointUnderTheFinger() throws Exception {
		rdp = Session.open("Word");
		RdesktopCanvas c = rdp.rdpCanvas;
		float scale = c.getScale();
		assertEquals(640f / 360, scale, 0.01f); // the 640x360 desktop fills the screen's height
		rdp.findViewById(R.id.ic_pin).performClick(); // one finger moves the screen
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		touch(MotionEvent.ACTION_MOVE, 250, 300);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_UP, 200, 300);
		assertEquals(-100, c.getBackgroundPosition().x);
		idle(400);
		Session.mark();
		tap(100, 200);
		int x = (int) (200 / scale), y = (int) (200 / scale);
		assertEquals(Arrays.asList("mouse 9000 " + x + " " + y, "mouse 1000 " + x + " " + y), Session.got("", ""));
	}

	@Test
	public void doubleTapLongPressDragAndScrollByDefault() throws Exception {
		rdp = Session.open("Word");
		doubleTap(90, 180);
		assertEquals(Arrays.asList("mouse 9000 50 101", "mouse 1000 50 101", "mouse 9000 50 101", "mouse 1000 50 101"),
				Session.got("", "", "", ""));
		idle(400);
		Session.mark();
		touch(MotionEvent.ACTION_DOWN, 90, 180);
		idle(700);
		touch(MotionEvent.ACTION_UP, 90, 180);
		assertEquals(Arrays.asList("mouse a000 50 101", "mouse 2000 50 101"), Session.got("", ""));
		idle(400);
		Session.mark();
		touch(MotionEvent.ACTION_DOWN, 90, 180);
		idle(700);
		touch(MotionEvent.ACTION_MOVE, 150, 180);
		touch(MotionEvent.ACTION_UP, 150, 180);
		assertEquals(Arrays.asList("mouse 9000 50 101", "mouse 800 84 101", "mouse 1000 84 101"), Session.got("", "", ""));
		idle(400);
		Session.mark();
		touch(MotionEvent.ACTION_DOWN, 200, 300);
		touch(MotionEvent.ACTION_MOVE, 200, 315);
		touch(MotionEvent.ACTION_MOVE, 200, 340);
		touch(MotionEvent.ACTION_MOVE, 200, 310);
		touch(MotionEvent.ACTION_UP, 200, 310);
		assertEquals(Arrays.asList("mouse 800 112 191", "mouse 280 200 340", "mouse 380 200 310"), Session.got("", "", ""));
	}

	@Test
	public void cursorModeMovesThePointerAndGesturesZoom() throws Exception {
		rdp = Session.open("Word", Config.MOVESCREEN, "1", Config.DOUBLECLICK, "1");
		RdesktopCanvas c = rdp.rdpCanvas;
		android.graphics.Point p = new android.graphics.Point(c.getCursorPosition());
		touch(MotionEvent.ACTION_DOWN, 200, 300);
		touch(MotionEvent.ACTION_MOVE, 220, 310);
		touch(MotionEvent.ACTION_UP, 220, 310);
		assertEquals(new android.graphics.Point(p.x + 20, p.y + 10), c.getCursorPosition());
		android.graphics.Point r = c.touch2Image(null);
		assertEquals(Arrays.asList("mouse 800 " + r.x + " " + r.y), Session.got(""));
		idle(400);
		doubleTap(100, 100); // back to 1:1
		assertEquals(1f, c.getScale(), 0.01f);
		idle(400);
		doubleTap(100, 100); // 1.5 times around the finger
		assertEquals(1.5f, c.getScale(), 0.01f);
		idle(400);
		float[] scales = new float[3];
		for (int i = 0; i < 3; i++) { // pinching twice as wide, until past the largest zoom
			touch(MotionEvent.ACTION_DOWN, 100, 300);
			touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
			touch(MotionEvent.ACTION_MOVE, 50, 300, 250, 300);
			touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 300, 250, 300);
			touch(MotionEvent.ACTION_UP, 50, 300);
			scales[i] = c.getScale();
		}
		assertEquals(3f, scales[0], 0.01f);
		assertEquals(6f, scales[1], 0.01f);
		assertEquals(6f, scales[2], 0.01f); // a step further out of range is refused
		touch(MotionEvent.ACTION_DOWN, 100, 300); // a two-finger tap resets
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
		touch(MotionEvent.ACTION_UP, 100, 300);
		assertEquals(1f, c.getScale(), 0.01f);
		assertEquals(new android.graphics.Point(0, 0), c.getBackgroundPosition());
		assertTrue(Session.lines().size() == 1);
	}

	/** A key pressed and let go on the phone's keyboard. */
	private void key(int code, int meta) {
		long now = SystemClock.uptimeMillis();
		rdp.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
		rdp.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
	}

	@Test
	public void keysAndImeTextReachTheDesktopThroughTheKeyMap() throws Exception {
		rdp = Session.open("Word");
		key(KeyEvent.KEYCODE_A, 0);
		key(KeyEvent.KEYCODE_5, 0);
		key(KeyEvent.KEYCODE_1, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON); // !
		key(KeyEvent.KEYCODE_ENTER, 0);
		key(KeyEvent.KEYCODE_DEL, 0);
		rdp.rdpCanvas.onCreateInputConnection(new EditorInfo()).commitText("a中", 1);
		assertEquals(Arrays.asList("key 0 1e", "key c000 1e", "key 0 6", "key c000 6", "key 0 2a", "key 0 2", "key c000 2",
				"key c000 2a", "key 0 1c", "key c000 1c", "key 0 e", "key c000 e", "key 0 1e", "key c000 1e", "unicode 20013"),
				Session.got(new String[15]));
	}
}
