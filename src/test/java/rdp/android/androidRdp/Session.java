package rdp.android.androidRdp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.api.talririo.IconList;
import com.api.talririo.R;
import com.api.talririo.TestEnv;
import com.talririo.connPool.connPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the remote desktop tests share: a session opened as a user opens one (alice logs in and
 * taps a tile of the IconList tab), the lines the desktop got since, and the end of what a test
 * left running.
 */
final class Session {
	static ActivityController<androidRdp> ctl;
	static IconList list;
	private static int mark;
	private static long down;

	/** Logs in as alice and taps the tile with that name: the session's activity, connecting. */
	static androidRdp tap(String name) throws Exception {
		login(1);
		return tile(name);
	}

	/** Logs in as alice and opens the tile's session with these settings (key, value, ...). */
	static androidRdp open(String name, Object... settings) throws Exception {
		login(1);
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(list).edit();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean)
				e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else
				e.putString((String) settings[i], (String) settings[i + 1]);
		}
		e.commit();
		androidRdp rdp = screen(tile(name));
		mark();
		return rdp;
	}

	/** Logs in as alice, up to the IconList tab and n of the pool's desktop-port connections. */
	static void login(int n) throws Exception {
		list = (IconList) TestEnv.login("alice", "alice123").getCurrentActivity();
		// the phone's keyboard, as every phone has one
		Settings.Secure.putString(list.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
		// the desktop-port connections MainFrameActivity's pool opens for the sessions
		Field f = connPool.class.getDeclaredField("pool");
		f.setAccessible(true);
		List<?> pool = (List<?>) f.get(com.api.talririo.Constants.sslPool);
		assertTrue(TestEnv.waitFor(() -> pool.size() >= n, 5000));
		mark();
	}

	/** Taps the tile with that name on the IconList tab: the session's activity. */
	static androidRdp tile(String name) {
		GridView grid = (GridView) list.findViewById(R.id.myGrid);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.ItemText)).getText().toString()))
				grid.performItemClick(grid.getChildAt(i), i, i);
		return started(list);
	}

	/** Waits for the remote screen of rdp. */
	static androidRdp screen(androidRdp rdp) {
		assertTrue(TestEnv.waitFor(() -> rdp.inputHandler != null, 10000));
		return rdp;
	}

	/** The androidRdp that from started, built as the system would. */
	static androidRdp started(Activity from) {
		Intent i;
		while ((i = shadowOf(from).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(androidRdp.class.getName()))
				return (ctl = Robolectric.buildActivity(androidRdp.class, i).setup()).get();
		throw new AssertionError("no session started");
	}

	static void mark() {
		mark = TestEnv.gateway().desktopLog().size();
	}

	/**
	 * Marks once the desktop got what was sent: its lines unchanged for 200 ms, and for 60 steps
	 * of the main looper's clock (600 ms: past the gestures' timeouts), however slow the machine.
	 */
	static void settle() {
		long[] since = { System.currentTimeMillis(), -1, 0 };
		TestEnv.waitFor(() -> {
			int n = TestEnv.gateway().desktopLog().size();
			if (n != since[1]) {
				since[0] = System.currentTimeMillis();
				since[1] = n;
				since[2] = 0;
			}
			return System.currentTimeMillis() - since[0] > 200 && ++since[2] > 60;
		}, 5000);
		mark();
	}

	/**
	 * The desktop's lines since the mark, input without its time: "key <flags> <scancode>" (hex),
	 * "mouse <flags> <x> <y>" (flags hex), "unicode <code>", the others with spaces for tabs.
	 */
	static List<String> lines() {
		List<String> out = new ArrayList<String>();
		List<String> all = TestEnv.gateway().desktopLog();
		for (String l : all.subList(mark, all.size())) {
			String[] f = l.split("\t");
			if (f[0].equals("INPUT"))
				out.add(f[2].equals("4") ? "key " + hex(f[3]) + " " + hex(f[4]) : "mouse " + hex(f[3]) + " " + f[4] + " " + f[5]);
			else if (f[0].equals("UNICODE"))
				out.add("unicode " + f[2]);
			else
				out.add(l.replace('\t', ' '));
		}
		return out;
	}

	private static String hex(String n) {
		return Integer.toHexString(Integer.parseInt(n));
	}

	/** The desktop's lines since the mark, once there are n of them (or after 3 s). */
	static List<String> got(int n) {
		TestEnv.waitFor(() -> lines().size() >= n, 3000);
		return lines();
	}

	/** Ends what a test left: the session, its activity and the pool's connections. */
	static void end() throws Exception {
		rdpjni.destroy();
		if (Common.rdpThread != null)
			Common.rdpThread.join(5000);
		if (ctl != null && !ctl.get().isDestroyed())
			ctl.pause().stop().destroy();
		ctl = null;
		if (com.api.talririo.Constants.sslPool != null)
			com.api.talririo.Constants.sslPool.stopPool();
	}

	/** One finger (action, x, y) or two (action, x0, y0, x1, y1) on the screen, now. */
	static void touch(int action, float... xy) {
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
		ctl.get().dispatchTouchEvent(MotionEvent.obtain(down, now, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	static void doubleTap(float x, float y) {
		tap(x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tap(x, y);
	}

	static void idle(long ms) {
		TestEnv.waitFor(() -> false, ms);
	}

	/** A key pressed and let go on the phone's keyboard. */
	static void key(int code, int meta) {
		long now = SystemClock.uptimeMillis();
		ctl.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
		ctl.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
	}
}
