// Device stand-in (stubs/device), standing for the phone's screen: lists, prints, finds and pictures the visible views.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;

/**
 * Stands for the phone's screen: which windows are in front (the foreground activity, then its
 * dialogs and popups), what they show as text, where a named view is, and a picture of it all
 * (each window over the surfaces of its SurfaceViews, as a phone composites them).
 */
final class Screen {
	private Screen() {
	}

	static String name(Activity a, Activity front) {
		String n = a.getClass().getSimpleName();
		return front != null && front != a ? n + " (tab " + front.getClass().getSimpleName() + ")" : n;
	}

	/** The windows in front, bottom first: the top activity's own window, then its dialogs and popups. */
	static List<View> windows(Host h) {
		List<View> w = new ArrayList<>();
		Host.Rec r = h.top();
		if (h.home || r == null || r.a == null)
			return w;
		View decor = r.a.getWindow().peekDecorView();
		if (decor != null)
			w.add(decor);
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v == decor || h.decors.containsKey(v) || v.getVisibility() != View.VISIBLE
					|| !v.isAttachedToWindow())
				continue;
			Activity owner = owner(v.getContext());
			if (owner == null || owner == r.a)
				w.add(v);
		}
		return w;
	}

	private static Activity owner(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		if (!(c instanceof Activity))
			return null;
		Activity a = (Activity) c;
		try {
			// the tab host of a tab's activity (Robolectric's getParent() does not tell it)
			java.lang.reflect.Field f = Activity.class.getDeclaredField("mParent");
			f.setAccessible(true);
			while (f.get(a) != null)
				a = (Activity) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return a;
	}

	static boolean modal(View root) {
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
		return (lp.flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
	}

	static String print(Host h) {
		StringBuilder s = new StringBuilder();
		Host.Rec r = h.top();
		if (h.home || r == null)
			return "== home screen (start: back to the app)\n";
		if (r.a == null)
			return "== other app " + r.other + ": " + Host.describe(r.intent) + "\n";
		for (View root : windows(h)) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			if (h.decors.containsKey(root))
				s.append("== ").append(name(r.a, h.front())).append('\n');
			else
				s.append(lp.type == WindowManager.LayoutParams.TYPE_APPLICATION ? "-- dialog\n" : "-- popup\n");
			dump(root, "  ", s);
		}
		return s.toString();
	}

	private static void dump(View v, String ind, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String line = describe(v);
		if (line != null) {
			s.append(ind).append(line).append('\n');
			ind += "  ";
		}
		if (v instanceof WebView) {
			// the page the web engine shows: its visible text, then its links and fields
			WebPage p = (WebPage) org.robolectric.shadow.api.Shadow.extract(v);
			for (String t : p.text())
				s.append(ind).append('"').append(t).append("\"\n");
			for (String[] l : p.links())
				s.append(ind).append("link \"").append(l[0]).append("\" ").append(l[1]).append('\n');
			for (String[] f : p.fields())
				s.append(ind).append("field ").append(f[0]).append(" \"").append(f[1]).append("\"\n");
		}
		if (!(v instanceof ViewGroup))
			return;
		ViewGroup g = (ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			if (v instanceof AdapterView) {
				s.append(ind).append('#').append(((AdapterView<?>) v).getFirstVisiblePosition() + i).append('\n');
				dump(g.getChildAt(i), ind + "  ", s);
			} else
				dump(g.getChildAt(i), ind, s);
		}
	}

	static String id(View v) {
		if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0)
			return null;
		try {
			Resources r = v.getResources();
			String n = r.getResourceEntryName(v.getId());
			return "android".equals(r.getResourcePackageName(v.getId())) ? "android:" + n : n;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** The resource name of an image without text (what a person would see on a button). */
	private static String image(View v) {
		if (!(v instanceof ImageView) || ((ImageView) v).getDrawable() == null)
			return null;
		int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
		try {
			return res == 0 ? null : v.getResources().getResourceEntryName(res);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	static String text(View v) {
		if (!(v instanceof TextView))
			return null;
		TextView t = (TextView) v;
		String s = String.valueOf(t.getText());
		return t.getTransformationMethod() instanceof PasswordTransformationMethod ? s.replaceAll(".", "*") : s;
	}

	private static String describe(View v) {
		String id = id(v), text = text(v), image = image(v);
		boolean shows = text != null && !text.isEmpty() || v instanceof Checkable || v instanceof AdapterView
				|| v instanceof WebView || v instanceof ProgressBar || image != null && id == null;
		if (!shows && (id == null || id.startsWith("android:") || text != null && !(v instanceof EditText)))
			return null;
		StringBuilder s = new StringBuilder(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
		if (text != null) {
			s.append(" \"").append(clip(text)).append('"');
			CharSequence hint = ((TextView) v).getHint();
			if (text.isEmpty() && hint != null)
				s.append(" hint \"").append(clip(hint.toString())).append('"');
		} else if (v.getContentDescription() != null)
			s.append(" desc \"").append(clip(v.getContentDescription().toString())).append('"');
		else if (image != null)
			s.append(" image ").append(image);
		if (v instanceof Checkable)
			s.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
		if (!v.isEnabled())
			s.append(" disabled");
		if (v.isSelected())
			s.append(" selected");
		if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
			s.append(" progress ").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
		if (v instanceof AdapterView)
			s.append(" rows ").append(((AdapterView<?>) v).getCount());
		if (v instanceof WebView) {
			String last = shadowOf((WebView) v).getLastLoadedUrl();
			s.append(" url ").append(((WebView) v).getUrl());
			if (last != null && last.startsWith("javascript:"))
				s.append(" script ").append(clip(last.substring(11)));
		}
		return s.toString();
	}

	private static String clip(String s) {
		s = s.replace("\n", "⏎");
		return s.length() > 80 ? s.substring(0, 77) + "..." : s;
	}

	/** The web views shown in the windows in front, bottom first. */
	static List<WebView> webViews(Host h) {
		List<WebView> webs = new ArrayList<>();
		for (View root : windows(h))
			webViews(root, webs);
		return webs;
	}

	private static void webViews(View v, List<WebView> out) {
		if (v instanceof WebView && v.isShown())
			out.add((WebView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				webViews(((ViewGroup) v).getChildAt(i), out);
	}

	private static void surfaces(View v, List<SurfaceView> out) {
		Object shadow = v instanceof SurfaceView && v.isShown() ? Shadow.extract(v) : null;
		if (shadow instanceof Surfaces && ((Surfaces) shadow).shown() != null)
			out.add((SurfaceView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				surfaces(((ViewGroup) v).getChildAt(i), out);
	}

	/** The texts a view shows, one after the other. */
	static String texts(View v) {
		StringBuilder s = new StringBuilder();
		collect(v, s);
		return s.toString().trim();
	}

	private static void collect(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String t = text(v);
		if (t != null && !t.isEmpty())
			s.append(clip(t)).append("  ");
		if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
			s.append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax()).append("  ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), s);
	}

	static String notification(Context c, Notification n) {
		StringBuilder s = new StringBuilder();
		CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
		if (title != null)
			s.append(title).append("  ");
		if (text != null)
			s.append(text).append("  ");
		if (s.length() == 0 && n.contentView != null)
			s.append(texts(n.contentView.apply(c, null)));
		if (s.length() == 0 && n.tickerText != null)
			s.append(n.tickerText);
		return s.toString().trim();
	}

	/**
	 * The view a person means by "what": an id name, a text, a hint or a description, searched
	 * from the top window down to the first window that takes all touches (a dialog, the activity).
	 */
	static View find(Host h, String what) {
		List<View> w = windows(h);
		for (int i = w.size() - 1; i >= 0; i--) {
			for (int pass = 0; pass < 2; pass++) {
				View v = find(w.get(i), what, pass);
				if (v != null)
					return v;
			}
			if (modal(w.get(i)) && i > 0 && !h.decors.containsKey(w.get(i)))
				return null;
		}
		return null;
	}

	private static View find(View v, String what, int pass) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (pass == 0) {
			String id = id(v);
			if (id != null && (id.equals(what) || id.equals("android:" + what)))
				return v;
		} else {
			String t = text(v);
			CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
			if (what.equals(t) || hint != null && what.equals(hint.toString()) || what.equals(image(v))
					|| v.getContentDescription() != null && what.equals(v.getContentDescription().toString()))
				return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), what, pass);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Where a view is on the screen: its window where Robolectric puts it (at the window's x, y),
	 * moved inside the screen when the window may not pass its edge (no FLAG_LAYOUT_NO_LIMITS),
	 * as a phone's window manager does.
	 */
	static void onScreen(View v, int[] at) {
		View root = v.getRootView();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
		android.util.DisplayMetrics dm = root.getResources().getDisplayMetrics();
		root.getLocationOnScreen(at);
		int dx = 0, dy = 0;
		if ((lp.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0) {
			dx = Math.max(0, Math.min(at[0], dm.widthPixels - root.getWidth())) - at[0];
			dy = Math.max(0, Math.min(at[1], dm.heightPixels - root.getHeight())) - at[1];
		}
		v.getLocationOnScreen(at);
		at[0] += dx;
		at[1] += dy;
	}

	/** All windows in front drawn into one picture of the screen, saved as PNG. */
	static void shot(Host h, String file) throws Exception {
		android.util.DisplayMetrics dm = h.app.getResources().getDisplayMetrics();
		Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLACK);
		List<View> w = windows(h);
		if (!w.isEmpty() && h.top().a.getWindow().isFloating() && h.stack.size() > 1
				&& h.stack.get(h.stack.size() - 2).a != null)
			w.add(0, h.stack.get(h.stack.size() - 2).a.getWindow().getDecorView());
		for (View root : w) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			// the window's surfaces first, showing through the holes their views leave in it
			List<SurfaceView> s = new ArrayList<>();
			surfaces(root, s);
			int[] at = new int[2];
			for (SurfaceView v : s) {
				onScreen(v, at);
				c.drawBitmap(((Surfaces) Shadow.extract(v)).shown(), at[0], at[1], null);
			}
			onScreen(root, at);
			c.saveLayer(null, null);
			c.translate(at[0], at[1]);
			root.draw(c);
			c.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
