// Device stand-in (stubs/device), standing for the phone: runs the app in Robolectric and lets a person use it by typed commands (the start).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stands for the phone: runs the app in Robolectric (native graphics, a 360x640 dp screen,
 * Chinese locale) from its launcher activity (TalririoStart, or the one named as argument) and
 * lets a person use it by commands on standard input; after each command it prints the screen.
 * It does the host's part only: input through views, keys and menus, the screen, the system side
 * (Host) and the other apps that answer the app's intents. main() runs the one method below,
 * the command loop, through JUnit, since Robolectric needs its runner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h640dp", shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class,
		RealTabs.Spec.class, RealTabs.Sandbox.class, Searchables.class, WebPage.class, Ime.class,
		Surfaces.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
			StandardCharsets.UTF_8);
	private static final String HELP = "commands: tap|dtap|long|tap2 <id|text|x,y>, type <id|text|*> <text>,"
			+ " row|longrow [list id] <n>, key [shift+|ctrl+|alt+]<name>, menu <item id|title>,"
			+ " swipe left|right|up|down|in|out [id], swipe <x,y> <x,y>, drag <x,y> <x,y>, pick <file>, notify <id>,"
			+ " link <address>|<text> [n], rotate, start, wait <ms>, shot <file.png>, gw <console line>, quit";

	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("device.start", args[0]);
		int rc = 0;
		for (Failure f : new JUnitCore().run(Phone.class).getFailures()) {
			out.println(f.getTrace());
			rc = 1;
		}
		System.exit(rc);
	}

	static void say(String s) {
		out.println(s);
	}

	private Host h;
	private ShadowLooper main;
	private long clock = System.nanoTime();

	@Test
	public void run() throws Exception {
		String log = System.getProperty("device.log");
		if (log != null) {
			ShadowLog.stream = new PrintStream(new FileOutputStream(log), true, StandardCharsets.UTF_8);
			System.setErr(ShadowLog.stream);
		}
		LinkedBlockingQueue<String> in = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null;)
					in.add(l);
			} catch (Exception e) {
				// end of input
			}
			in.add("quit");
		}, "stdin");
		reader.setDaemon(true);
		reader.start();
		main = shadowOf(Looper.getMainLooper());
		// The app names the phone's storage both as /sdcard and through Environment: one folder.
		ShadowEnvironment.setExternalStorageState("mounted");
		ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("/sdcard"));
		// The phone's keyboard app, its default input method, which the remote desktop's keys ask for.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
		h = new Host();
		say(HELP);
		h.launch(System.getProperty("device.start", "TalririoStart"));
		time(1000);
		out.print(Screen.print(h));
		while (true) {
			String line = in.poll(20, TimeUnit.MILLISECONDS);
			if (line == null) {
				time(0);
				continue;
			}
			line = line.trim();
			if (line.startsWith("#"))
				continue;
			say("> " + line);
			if (line.equals("quit"))
				break;
			try {
				String err = command(line);
				if (err != null)
					say("? " + err);
			} catch (Throwable t) {
				crash(t);
				// After an exception out of the app, the command loop ends and run() carries on to
				// its last step, calling the default handler only when one is set; on a phone,
				// Android's default handler for an uncaught exception on the main thread kills the
				// app's process.
				break;
			}
		}
		h.save();
	}

	/** An exception out of the app's main thread ends the app, as on a phone. */
	private void crash(Throwable t) {
		say("!! the app stopped:");
		t.printStackTrace(out);
		Thread.UncaughtExceptionHandler u = Thread.getDefaultUncaughtExceptionHandler();
		if (u != null)
			u.uncaughtException(Thread.currentThread(), t);
	}

	/** Lets ms of real time pass, the main looper's clock following in small steps. */
	void time(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000;
		do {
			// The main looper runs its queued and delayed work only inside this idleFor, so the
			// app advances only as far as time() and the 20 ms polls in run() push it; a phone's
			// main thread runs its messages on its own.
			long dt = (System.nanoTime() - clock) / 1000000;
			clock += dt * 1000000;
			main.idleFor(dt, TimeUnit.MILLISECONDS);
			h.sync();
			if (System.nanoTime() < end)
				Thread.sleep(5);
		} while (System.nanoTime() < end);
	}

	private String command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String c = w[0], arg = w.length > 1 ? w[1] : "";
		boolean show = true;
		String err = null;
		if (c.equals("gw")) {
			String fifo = System.getProperty("device.gw");
			if (fifo == null)
				return "no gateway console";
			try (FileOutputStream f = new FileOutputStream(fifo, true)) {
				f.write((arg + "\n").getBytes(StandardCharsets.UTF_8));
			}
			time(500);
			return null;
		} else if (c.equals("wait"))
			time(Long.parseLong(arg));
		else if (c.equals("start"))
			h.launch(arg.isEmpty() ? System.getProperty("device.start", "TalririoStart") : arg);
		else if (c.equals("shot")) {
			Screen.shot(h, arg);
			show = false;
		} else if (c.equals("pick"))
			err = h.pick(new File(arg));
		else if (c.equals("notify"))
			err = h.openNotification(Integer.parseInt(arg.replaceAll(".*:", "")));
		else if (c.equals("key"))
			err = key(arg);
		else if (c.isEmpty() || c.equals("help")) {
			if (c.equals("help"))
				say(HELP);
		} else if (h.home || h.top() == null || h.top().a == null)
			err = "the app is not in front";
		else if (c.equals("tap") || c.equals("dtap") || c.equals("long") || c.equals("tap2"))
			err = tap(c, arg);
		else if (c.equals("type"))
			err = type(arg);
		else if (c.equals("row") || c.equals("longrow"))
			err = row(c.equals("longrow"), arg);
		else if (c.equals("menu"))
			err = menu(arg);
		else if (c.equals("swipe"))
			err = swipe(arg);
		else if (c.equals("drag"))
			err = drag(arg);
		else if (c.equals("link"))
			err = link(arg);
		else if (c.equals("rotate"))
			rotate();
		else
			err = "unknown command; " + HELP;
		if (err == null && !c.equals("wait"))
			time(500);
		if (show)
			out.print(Screen.print(h));
		return err;
	}

	// ---- touch ----

	/**
	 * A gesture of n fingers (screen points): down at from, held, moved to to in steps, up. It goes
	 * to the window under the first finger, or to a modal window above it (a dialog, a menu panel),
	 * as on a phone; windows above that watch outside touches get ACTION_OUTSIDE.
	 */
	private void gesture(float[][] from, float[][] to, long holdMs, int steps) throws Exception {
		List<View> w = Screen.windows(h);
		int i = w.size() - 1;
		int[] at = new int[2];
		for (;; i--) {
			Screen.onScreen(w.get(i), at);
			if (i == 0 || Screen.modal(w.get(i)) || from[0][0] >= at[0] && from[0][1] >= at[1]
					&& from[0][0] < at[0] + w.get(i).getWidth() && from[0][1] < at[1] + w.get(i).getHeight())
				break;
		}
		View root = w.get(i);
		long down = SystemClock.uptimeMillis();
		for (int k = i + 1; k < w.size(); k++)
			if ((((android.view.WindowManager.LayoutParams) w.get(k).getLayoutParams()).flags
					& android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0)
				w.get(k).dispatchTouchEvent(event(down, MotionEvent.ACTION_OUTSIDE, new float[][] { { 0, 0 } }, 1));
		int n = from.length;
		float[][] a = new float[n][], b = new float[n][];
		for (int k = 0; k < n; k++) {
			a[k] = new float[] { from[k][0] - at[0], from[k][1] - at[1] };
			b[k] = new float[] { to[k][0] - at[0], to[k][1] - at[1] };
		}
		root.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, a, 1));
		for (int k = 1; k < n; k++)
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN
					| (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, k + 1));
		// the moves and short holds advance the clock by fixed steps, so speeds do not depend on the load
		if (holdMs >= 500)
			time(holdMs);
		else
			main.idleFor(holdMs, TimeUnit.MILLISECONDS);
		float[][] p = a;
		for (int s = 1; s <= steps; s++) {
			p = new float[n][2];
			for (int k = 0; k < n; k++)
				for (int d = 0; d < 2; d++)
					p[k][d] = a[k][d] + (b[k][d] - a[k][d]) * s / steps;
			main.idleFor(15, TimeUnit.MILLISECONDS);
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, p, n));
		}
		for (int k = n - 1; k > 0; k--)
			root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP
					| (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p, k + 1));
		root.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, p, 1));
	}

	private static MotionEvent event(long down, int action, float[][] p, int n) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++) {
			pp[k] = new MotionEvent.PointerProperties();
			pp[k].id = k;
			pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[k] = new MotionEvent.PointerCoords();
			pc[k].x = p[k][0];
			pc[k].y = p[k][1];
			pc[k].pressure = 1;
			pc[k].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Where a view shows on the screen (scrolled into sight first when it is off screen). */
	private Rect place(View v) throws Exception {
		Rect r = new Rect();
		if (!v.getGlobalVisibleRect(r) || r.isEmpty()) {
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			time(100);
			if (!v.getGlobalVisibleRect(r) || r.isEmpty())
				return null;
		}
		int[] at = new int[2];
		Screen.onScreen(v.getRootView(), at);
		r.offset(at[0], at[1]);
		return r;
	}

	private static float[] point(String s) {
		if (!s.matches("\\d+(\\.\\d+)?,\\d+(\\.\\d+)?"))
			return null;
		String[] xy = s.split(",");
		return new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) };
	}

	private String tap(String how, String what) throws Exception {
		float[] p = point(what);
		if (p == null) {
			View v = Screen.find(h, what);
			WebView w = v == null ? page() : null;
			if (w != null && WebPage.press(w, what))
				return null;
			if (v == null)
				return "not on screen: " + what;
			Rect r = place(v);
			if (r == null)
				return "not visible: " + what;
			p = new float[] { r.exactCenterX(), r.exactCenterY() };
		}
		return touch(p, how);
	}

	private String touch(float[] p, String how) throws Exception {
		float[][] at = { p };
		if (how.equals("tap2"))
			at = new float[][] { { p[0] - 20, p[1] }, { p[0] + 20, p[1] } };
		gesture(at, at, how.equals("long") ? 800 : 40, 0);
		if (how.equals("dtap")) {
			main.idleFor(80, TimeUnit.MILLISECONDS);
			gesture(at, at, 40, 0);
		}
		return null;
	}

	private String row(boolean longPress, String arg) throws Exception {
		String[] a = arg.split("\\s+");
		View list = a.length > 1 ? Screen.find(h, a[0]) : firstList(Screen.windows(h));
		if (!(list instanceof AdapterView))
			return "no list " + (a.length > 1 ? a[0] : "on screen");
		AdapterView<?> l = (AdapterView<?>) list;
		int n = Integer.parseInt(a[a.length - 1]);
		if (n < 0 || n >= l.getCount())
			return "the list has " + l.getCount() + " rows";
		if (n < l.getFirstVisiblePosition() || n > l.getLastVisiblePosition()) {
			l.setSelection(n);
			time(100);
		}
		View child = l.getChildAt(n - l.getFirstVisiblePosition());
		Rect r = child == null ? null : place(child);
		if (r == null)
			return "row " + n + " not visible";
		return touch(new float[] { r.exactCenterX(), r.exactCenterY() }, longPress ? "long" : "tap");
	}

	private static View firstList(List<View> w) {
		for (int i = w.size() - 1; i >= 0; i--) {
			View f = firstList(w.get(i));
			if (f != null)
				return f;
		}
		return null;
	}

	private static View firstList(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof AdapterView)
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = firstList(((android.view.ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	private String swipe(String arg) throws Exception {
		String[] a = arg.split("\\s+", 2);
		float[] p = a.length == 2 ? point(a[0]) : null, q = a.length == 2 ? point(a[1]) : null;
		if (p != null && q != null) {
			gesture(new float[][] { p }, new float[][] { q }, 0, 8);
			return null;
		}
		Rect r = new Rect();
		if (a.length > 1) {
			View v = Screen.find(h, a[1]);
			if (v == null || (r = place(v)) == null)
				return "not on screen: " + a[1];
		} else
			Screen.windows(h).get(0).getGlobalVisibleRect(r);
		float cx = r.exactCenterX(), cy = r.exactCenterY(), dx = r.width() * 0.3f, dy = r.height() * 0.3f;
		float[][] from, to;
		switch (a[0]) {
		case "left": from = new float[][] { { cx + dx, cy } }; to = new float[][] { { cx - dx, cy } }; break;
		case "right": from = new float[][] { { cx - dx, cy } }; to = new float[][] { { cx + dx, cy } }; break;
		case "up": from = new float[][] { { cx, cy + dy } }; to = new float[][] { { cx, cy - dy } }; break;
		case "down": from = new float[][] { { cx, cy - dy } }; to = new float[][] { { cx, cy + dy } }; break;
		case "in": from = new float[][] { { cx - dx, cy }, { cx + dx, cy } }; to = new float[][] { { cx - 20, cy }, { cx + 20, cy } }; break;
		case "out": from = new float[][] { { cx - 20, cy }, { cx + 20, cy } }; to = new float[][] { { cx - dx, cy }, { cx + dx, cy } }; break;
		default: return "swipe left|right|up|down|in|out [id], swipe <x,y> <x,y>";
		}
		gesture(from, to, 0, 8);
		return null;
	}

	private String drag(String arg) throws Exception {
		String[] a = arg.split("\\s+");
		float[] p = a.length == 2 ? point(a[0]) : null, q = a.length == 2 ? point(a[1]) : null;
		if (p == null || q == null)
			return "drag <x,y> <x,y>";
		gesture(new float[][] { p }, new float[][] { q }, 800, 10);
		return null;
	}

	// ---- keys, text, menus ----

	private String key(String spec) throws Exception {
		int meta = 0;
		String[] parts = spec.toLowerCase().split("\\+");
		for (int i = 0; i < parts.length - 1; i++)
			meta |= parts[i].equals("shift") ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON
					: parts[i].equals("ctrl") ? KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON
							: parts[i].equals("alt") ? KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON : 0;
		String name = parts[parts.length - 1];
		int code = name.matches("\\d\\d+") ? Integer.parseInt(name)
				: KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		if (code == KeyEvent.KEYCODE_UNKNOWN)
			return "no key " + name;
		if (code == KeyEvent.KEYCODE_HOME) {
			h.goHome();
			return null;
		}
		if (h.home || h.top() == null)
			return "the app is not in front";
		if (h.top().a == null) {
			if (code == KeyEvent.KEYCODE_BACK)
				h.answer(Activity.RESULT_CANCELED, null);
			return null;
		}
		List<View> w = Screen.windows(h);
		View root = w.get(0);
		for (int i = w.size() - 1; i > 0; i--)
			if ((((android.view.WindowManager.LayoutParams) w.get(i).getLayoutParams()).flags
					& android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				root = w.get(i);
				break;
			}
		long t = SystemClock.uptimeMillis();
		// The key goes straight to the root view's dispatchKeyEvent, which skips the pre-IME and
		// input-method stages a phone's view root runs first, so onKeyPreIme handlers and an open
		// input method never see it.
		root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
		time(30);
		// a window that the key's down removed (a dialog that closed) gets no up, as on a phone
		if (root.isAttachedToWindow())
			root.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, meta,
					KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
		if (code == KeyEvent.KEYCODE_MENU && root == w.get(0)) {
			time(100);
			if (Screen.windows(h).size() == w.size())
				say(menuItems());
		}
		return null;
	}

	/** type: what an input method does: focus the field, replace its text, commit the new one. */
	private String type(String arg) throws Exception {
		String[] a = arg.split(" ", 2);
		View v = a[0].equals("*") ? focused() : Screen.find(h, a[0]);
		WebView w = v == null ? page() : null;
		if (w != null && WebPage.type(w, a[0], a.length > 1 ? a[1] : ""))
			return null;
		if (v == null)
			return "not on screen: " + a[0];
		v.requestFocus();
		InputConnection ic = v.onCreateInputConnection(new EditorInfo());
		if (ic == null)
			return a[0] + " takes no text";
		ic.beginBatchEdit();
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getEditableText() != null)
			ic.setSelection(0, ((android.widget.TextView) v).getEditableText().length());
		ic.commitText(a.length > 1 ? a[1] : "", 1);
		ic.endBatchEdit();
		return null;
	}

	/** The focused view that takes text from the input method: an editor, or a view that gives an input connection. */
	private View focused() {
		List<View> w = Screen.windows(h);
		for (int i = w.size() - 1; i >= 0; i--) {
			View f = w.get(i).findFocus();
			if (f != null && (f.onCheckIsTextEditor() || f.onCreateInputConnection(new EditorInfo()) != null))
				return f;
		}
		return null;
	}

	/** The menu of the activity in front: its tab's activity first, then the tab host. */
	private Activity[] menuOwners() {
		Activity f = h.front(), t = h.top().a;
		return f == t ? new Activity[] { t } : new Activity[] { f, t };
	}

	private static Menu panelMenu(Activity a) {
		try {
			Window w = a.getWindow();
			w.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
			java.lang.reflect.Method m = w.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
			m.setAccessible(true);
			Object st = m.invoke(w, Window.FEATURE_OPTIONS_PANEL, false);
			if (st == null)
				return null;
			java.lang.reflect.Field f = st.getClass().getDeclaredField("menu");
			f.setAccessible(true);
			return (Menu) f.get(st);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private String menuItems() {
		StringBuilder s = new StringBuilder("-- options menu\n");
		for (Activity a : menuOwners()) {
			Menu m = panelMenu(a);
			for (int i = 0; m != null && i < m.size(); i++) {
				MenuItem it = m.getItem(i);
				if (!it.isVisible())
					continue;
				String id = it.getItemId() > 0 ? a.getResources().getResourceEntryName(it.getItemId()) : "-";
				s.append("  ").append(id).append(" \"").append(it.getTitle()).append('"')
						.append(it.isEnabled() ? "" : " disabled").append('\n');
			}
		}
		return s.toString().trim();
	}

	private String menu(String what) {
		for (Activity a : menuOwners()) {
			Menu m = panelMenu(a);
			for (int i = 0; m != null && i < m.size(); i++) {
				MenuItem it = m.getItem(i);
				String id = it.getItemId() > 0 ? a.getResources().getResourceEntryName(it.getItemId()) : "";
				if (it.isVisible() && (what.equals(id) || what.equals(String.valueOf(it.getTitle())))) {
					// The item is chosen through the window's panel action, with no options panel
					// drawn or touched, unlike a phone, where a person taps the item in the open
					// panel.
					a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, it.getItemId(), 0);
					a.closeOptionsMenu();
					return null;
				}
			}
		}
		return "no menu item " + what;
	}

	// ---- pages and the phone itself ----

	/** link: a tap on a link of the page on screen, by its address or by its text (the n-th with it). */
	private String link(String what) {
		WebView w = page();
		return w == null ? "no page on screen" : WebPage.follow(w, what);
	}

	/** The web view in front, null when no page is on screen. */
	private WebView page() {
		List<WebView> webs = Screen.webViews(h);
		return webs.isEmpty() ? null : webs.get(webs.size() - 1);
	}

	/** rotate: the phone turns between portrait and landscape. */
	private void rotate() {
		boolean port = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT;
		RuntimeEnvironment.setQualifiers(port ? "+land" : "+port");
		Host.Rec r = h.top();
		r.c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		if (r.c.get() != r.a) {
			r.a = r.c.get();
			if (!r.a.getWindow().getDecorView().isAttachedToWindow())
				r.c.visible();
			h.decors.put(r.a.getWindow().getDecorView(), r.a);
		}
	}
}
