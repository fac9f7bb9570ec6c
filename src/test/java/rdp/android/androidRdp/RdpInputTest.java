/*
 * Robolectric tests for how touches, keys and IME text become input lines for the remote desktop.
 * Each test opens the "Word" tile with Session.open, sometimes with Config settings, then injects
 * events through Session's touch, tap, doubleTap and key helpers. It compares the lines the
 * desktop got, read with Session.got(n), against the expected mouse and key lines. In the default
 * touch mode the coordinates in those lines are background points divided by the canvas scale,
 * which starts at 640/360 ≈ 1.778. Most expected values are traced from that factor.
 */
package rdp.android.androidRdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.api.talririo.Config;
import com.api.talririo.R;
import com.api.talririo.TestEnv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RdpInputTest {
	private androidRdp rdp;

	@After
	public void end() throws Exception {
		Session.end();
	}

	@Test
	public void tapClicksTheRemotePointUnderTheFinger() throws Exception {
		rdp = Session.open("Word");
		RdesktopCanvas c = rdp.rdpCanvas;
		float scale = c.getScale();
		assertEquals(640f / 360, scale, 0.01f); // the 640x360 desktop fills the screen's height
		rdp.findViewById(R.id.ic_pin).performClick(); // one finger moves the screen
		Session.touch(MotionEvent.ACTION_DOWN, 300, 300);
		Session.touch(MotionEvent.ACTION_MOVE, 250, 300);
		Session.touch(MotionEvent.ACTION_MOVE, 200, 300);
		Session.touch(MotionEvent.ACTION_UP, 200, 300);
		// Dragging one finger from x 300 to x 200 moves the background 100 px left.
		assertEquals(-100, c.getBackgroundPosition().x);
		// Waits past the roughly 400 ms countdown that follows a tap, so that the next gesture is
		// read on its own.
		Session.idle(400);
		Session.settle();
		Session.tap(100, 200);
		// The tap at screen point (100, 200) lies at (200, 200) on the moved background. Divided
		// by 1.778, both values give 112.5, which is cut to 112.
		int x = (int) (200 / scale), y = (int) (200 / scale);
		// A tap is sent as a 9000 line and then a 1000 line at the same point.
		assertEquals(Arrays.asList("mouse 9000 " + x + " " + y, "mouse 1000 " + x + " " + y), Session.got(2));
	}

	@Test
	public void doubleTapLongPressDragAndScrollByDefault() throws Exception {
		rdp = Session.open("Word");
		// 90 / 1.778 = 50.6 and 180 / 1.778 = 101.25, cut to 50 and 101. A double tap yields two
		// full tap pairs at that point.
		Session.doubleTap(90, 180);
		assertEquals(Arrays.asList("mouse 9000 50 101", "mouse 1000 50 101", "mouse 9000 50 101", "mouse 1000 50 101"),
				Session.got(4));
		Session.idle(400);
		Session.settle();
		Session.touch(MotionEvent.ACTION_DOWN, 90, 180);
		// Holding for 700 ms before lifting makes a long press, sent as an a000 and 2000 pair
		// instead of the tap's 9000 and 1000.
		Session.idle(700);
		Session.touch(MotionEvent.ACTION_UP, 90, 180);
		assertEquals(Arrays.asList("mouse a000 50 101", "mouse 2000 50 101"), Session.got(2));
		Session.idle(400);
		Session.settle();
		Session.touch(MotionEvent.ACTION_DOWN, 90, 180);
		// A long press followed by a move drags: 9000 at the press point, 800 at the new point
		// (150 / 1.778 = 84), and 1000 at that point on release.
		Session.idle(700);
		Session.touch(MotionEvent.ACTION_MOVE, 150, 180);
		Session.touch(MotionEvent.ACTION_UP, 150, 180);
		assertEquals(Arrays.asList("mouse 9000 50 101", "mouse 800 84 101", "mouse 1000 84 101"), Session.got(3));
		Session.idle(400);
		Session.settle();
		// A vertical drag without a long press scrolls. The lines are an 800 move to the lowest
		// point (200, 340 becomes 112, 191), then 280 at (200, 340) and 380 at (200, 310), both in
		// unscaled screen points.
		Session.touch(MotionEvent.ACTION_DOWN, 200, 300);
		Session.touch(MotionEvent.ACTION_MOVE, 200, 315);
		Session.touch(MotionEvent.ACTION_MOVE, 200, 340);
		Session.touch(MotionEvent.ACTION_MOVE, 200, 310);
		Session.touch(MotionEvent.ACTION_UP, 200, 310);
		assertEquals(Arrays.asList("mouse 800 112 191", "mouse 280 200 340", "mouse 380 200 310"), Session.got(3));
	}

	@Test
	public void cursorModeMovesThePointerAndGesturesZoom() throws Exception {
		// With MOVESCREEN 1 the canvas works in cursor mode, and with DOUBLECLICK 1 a double tap
		// zooms, as the checks below show.
		rdp = Session.open("Word", Config.MOVESCREEN, "1", Config.DOUBLECLICK, "1");
		RdesktopCanvas c = rdp.rdpCanvas;
		android.graphics.Point p = new android.graphics.Point(c.getCursorPosition());
		Session.touch(MotionEvent.ACTION_DOWN, 200, 300);
		Session.touch(MotionEvent.ACTION_MOVE, 220, 310);
		Session.touch(MotionEvent.ACTION_UP, 220, 310);
		// In cursor mode the pointer moves by the finger's offset (20, 10) rather than jumping to
		// the finger.
		assertEquals(new android.graphics.Point(p.x + 20, p.y + 10), c.getCursorPosition());
		android.graphics.Point r = c.touch2Image(null);
		// Only one move line is sent, at the image point that touch2Image returns for the moved
		// cursor.
		assertEquals(Arrays.asList("mouse 800 " + r.x + " " + r.y), Session.got(1));
		Session.idle(400);
		Session.doubleTap(100, 100); // back to 1:1
		// From the fitted 1.778, the first double tap goes to 1:1 and the next one to 1.5.
		assertEquals(1f, c.getScale(), 0.01f);
		Session.idle(400);
		Session.doubleTap(100, 100); // 1.5 times around the finger
		assertEquals(1.5f, c.getScale(), 0.01f);
		Session.idle(400);
		float[] scales = new float[3];
		for (int i = 0; i < 3; i++) { // pinching twice as wide, until past the largest zoom
			Session.touch(MotionEvent.ACTION_DOWN, 100, 300);
			// The second finger goes down as pointer index 1, encoded in the action's
			// pointer-index bits. The fingers start 100 px apart and end 200 px apart.
			Session.touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
			Session.touch(MotionEvent.ACTION_MOVE, 50, 300, 250, 300);
			Session.touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 300, 250, 300);
			Session.touch(MotionEvent.ACTION_UP, 50, 300);
			scales[i] = c.getScale();
		}
		// Each pinch doubles the scale: 1.5 × 2 = 3 and 3 × 2 = 6, but 6 × 2 = 12 is refused,
		// which leaves 6.
		assertEquals(3f, scales[0], 0.01f);
		assertEquals(6f, scales[1], 0.01f);
		assertEquals(6f, scales[2], 0.01f); // a step further out of range is refused
		Session.touch(MotionEvent.ACTION_DOWN, 100, 300); // a two-finger tap resets
		Session.touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
		Session.touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
		Session.touch(MotionEvent.ACTION_UP, 100, 300);
		assertEquals(1f, c.getScale(), 0.01f);
		assertEquals(new android.graphics.Point(0, 0), c.getBackgroundPosition());
		// Zoom gestures send nothing to the desktop. The only line is the cursor move from the
		// start of the test.
		assertTrue(Session.lines().size() == 1);
	}

	@Test
	public void keysAndImeTextReachTheDesktopThroughTheKeyMap() throws Exception {
		rdp = Session.open("Word");
		Session.key(KeyEvent.KEYCODE_A, 0);
		Session.key(KeyEvent.KEYCODE_5, 0);
		// Shift with 1 types '!', which is sent as the 2a key held around the 2 key.
		Session.key(KeyEvent.KEYCODE_1, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON); // !
		Session.key(KeyEvent.KEYCODE_ENTER, 0);
		Session.key(KeyEvent.KEYCODE_DEL, 0);
		// Committed IME text goes out one character at a time: ASCII 'a' as the 1e key pair, and
		// '中' as its code point, U+4E2D = 20013.
		rdp.rdpCanvas.onCreateInputConnection(new EditorInfo()).commitText("a中", 1);
		// This constructor builds a multi-character key event. 'b' becomes the 30 key pair and '文'
		// becomes U+6587 = 25991.
		rdp.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "b文", 0, 0)); // text as one key event
		// Every key is sent twice, first with flags 0 and then with c000, on the same code. A, 5,
		// Enter and Delete map to 1e, 6, 1c and e.
		assertEquals(Arrays.asList("key 0 1e", "key c000 1e", "key 0 6", "key c000 6", "key 0 2a", "key 0 2", "key c000 2",
				"key c000 2a", "key 0 1c", "key c000 1c", "key 0 e", "key c000 e", "key 0 1e", "key c000 1e", "unicode 20013",
				"key 0 30", "key c000 30", "unicode 25991"), Session.got(18));
	}

	@Test
	public void backAsksMenuOffersItsItemsVolumeAndDpadStayLocal() throws Exception {
		rdp = Session.open("Word");
		Session.key(KeyEvent.KEYCODE_BACK, 0);
		// Back asks whether to disconnect and also sends Escape, code 1, once as a press and
		// release pair.
		assertEquals(rdp.getString(R.string.disconnect_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList("key 0 1", "key c000 1"), Session.got(2)); // Escape, once
		Session.settle();
		Session.key(KeyEvent.KEYCODE_MENU, 0); // left to the framework, which then asks for the options menu
		Menu m = new RoboMenu(rdp);
		rdp.onCreateOptionsMenu(m);
		// The options menu holds four items, with Close last.
		assertEquals(4, m.size());
		assertEquals(R.id.itemClose, m.getItem(3).getItemId());
		rdp.onOptionsItemSelected(m.findItem(R.id.itemZoom));
		assertEquals(View.VISIBLE, rdp.zoomer.getVisibility());
		rdp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)); // let go after the menu
		AudioManager am = (AudioManager) rdp.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 5 first, so one step up and one step down both stay in range.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		Session.key(KeyEvent.KEYCODE_VOLUME_UP, 0);
		assertEquals(volume + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		Session.key(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Of the four D-pad keys, only two reach the desktop, as the 280 and 380 mouse lines at
		// (0, 0). These are the same codes that follow a vertical drag in the default-mode test.
		Session.key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
		Session.key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		Session.key(KeyEvent.KEYCODE_DPAD_UP, 0);
		Session.key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertEquals(Arrays.asList("mouse 280 0 0", "mouse 380 0 0"), Session.got(2));
	}

	@Test
	public void rectRepaintsAndPointerHelpersKeepTheirOwnValues() throws Exception {
		// paths that nothing a user does reaches with these stand-ins: the native side's rectangle
		// repaints, the pointer from a MotionEvent, and MouseMover's steps
		rdp = Session.open("Word");
		List<Rect> painted = new ArrayList<Rect>();
		// Replaces the canvas handler so that each repaint rectangle is recorded from the message
		// bundle's l, t, r and b ints.
		rdp.rdpCanvas.handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				Bundle b = m.getData();
				painted.add(new Rect(b.getInt("l"), b.getInt("t"), b.getInt("r"), b.getInt("b")));
			}
		};
		rdp.jniFlushBMPRect(0, 0, 10, 10);
		rdp.jniFlushBMPRect(20, 20, 30, 30);
		Session.idle(50);
		assertEquals(Arrays.asList(new Rect(0, 0, 10, 10), new Rect(20, 20, 30, 30)), painted);
		// A pointer event taken straight from a MotionEvent sends the tap pair at its raw point
		// (10, 20).
		rdp.input.processPointerEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0), false);
		rdp.input.processPointerEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0), false);
		// The MouseMover's steps end in an 800 move line, and the test does not check its
		// coordinates.
		new MouseMover(rdp, rdp.input.handler).start(2, 0, (v, ms) -> false);
		Session.idle(100);
		List<String> l = Session.got(3);
		assertEquals(Arrays.asList("mouse 9000 10 20", "mouse 1000 10 20"), l.subList(0, 2));
		assertTrue(l.get(2).startsWith("mouse 800 "));
	}
}
