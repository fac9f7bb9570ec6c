// Device stand-in (stubs/device), standing for the phone's system side: activity stack and lifecycle, services, notifications, toasts, and the other apps that answer the app's intents.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stands for the phone's system side: the activity stack and its lifecycle, the app's services,
 * the other apps that take the app's intents (camera, file picker, sound recorder, viewer), the
 * media store entries of picked files, and the status bar (notifications, toasts).
 */
final class Host {
	/** One screen on the stack: an app activity, or another app (a == null) started by an intent. */
	static final class Rec {
		ActivityController<? extends Activity> c;
		Activity a;
		Intent intent;
		String other;
		Activity requester;
		int req = -1;
		boolean paused, stopped;
	}

	static final String APPS = "device.apps";
	final Application app = RuntimeEnvironment.getApplication();
	final String pkg = app.getPackageName();
	final ShadowApplication sapp = shadowOf(app);
	final List<Rec> stack = new ArrayList<>();
	final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	final Map<View, Activity> decors = new java.util.WeakHashMap<>();
	boolean home;
	private int startId, toasts;
	private long noteCheck;
	private final Map<String, String> notes = new HashMap<>();
	private final Map<View, String> pages = new java.util.WeakHashMap<>();
	private String shownTop = "";
	/** The phone keeps the app's data (files, preferences, databases) between starts, in device.data. */
	private final File data = System.getProperty("device.data") == null ? null : new File(System.getProperty("device.data"));

	Host() throws Exception {
		// tab activities start through ActivityThread.startActivityNow, which needs the system context
		Field sys = android.app.ActivityThread.class.getDeclaredField("mSystemContext");
		sys.setAccessible(true);
		if (sys.get(RuntimeEnvironment.getActivityThread()) == null)
			sys.set(RuntimeEnvironment.getActivityThread(), app.getBaseContext());
		sapp.checkActivities(true);
		other("Camera", filter(MediaStore.ACTION_IMAGE_CAPTURE, false), filter(MediaStore.ACTION_VIDEO_CAPTURE, false));
		other("Files", filter(Intent.ACTION_GET_CONTENT, true));
		other("SoundRecorder", filter(MediaStore.Audio.Media.RECORD_SOUND_ACTION, false));
		IntentFilter file = filter(Intent.ACTION_VIEW, true), web = filter(Intent.ACTION_VIEW, false);
		file.addDataScheme("file");
		file.addDataScheme("content");
		web.addDataScheme("http");
		web.addDataScheme("https");
		other("Viewer", file, web);
		Robolectric.setupContentProvider(Media.class, "media");
		if (data != null && data.isDirectory())
			copy(data, app.getDataDir());
	}

	void save() throws java.io.IOException {
		if (data == null)
			return;
		delete(data);
		copy(app.getDataDir(), data);
	}

	private static void copy(File from, File to) throws java.io.IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String n : from.list())
				copy(new File(from, n), new File(to, n));
		} else
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}

	private static IntentFilter filter(String action, boolean anyType) {
		IntentFilter f = new IntentFilter(action);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			if (anyType)
				f.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException(e);
		}
		return f;
	}

	private void other(String name, IntentFilter... filters) {
		ComponentName cn = new ComponentName(APPS, APPS + "." + name);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		for (IntentFilter f : filters)
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	Rec top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The activity in front: for a tab host, its current tab's activity. */
	Activity front() {
		Rec r = top();
		if (r == null || r.a == null)
			return null;
		if (r.a instanceof ActivityGroup) {
			Activity child = ((ActivityGroup) r.a).getLocalActivityManager().getCurrentActivity();
			if (child != null)
				return child;
		}
		return r.a;
	}

	/** What the launcher does: brings the app's task back, or starts the named launcher activity. */
	void launch(String name) {
		home = false;
		if (top() != null) {
			resume(top(), null);
			return;
		}
		Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		in.setClassName(pkg, name.contains(".") ? name : pkg + "." + name);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(in, -1, null);
	}

	void goHome() {
		Rec r = top();
		if (r != null && r.a != null && !r.stopped)
			r.c.userLeaving();
		if (r != null)
			stop(r);
		home = true;
	}

	/** Runs after every slice of time: starts, finishes, services, news. */
	void sync() {
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult f;
		while ((f = sapp.getNextStartedActivityForResult()) != null)
			started.add(0, f);
		sapp.clearNextStartedActivities();
		for (ShadowActivity.IntentForResult i : started)
			start(i.intent, i.requestCode, front());
		for (int i = stack.size() - 1; i >= 0; i--) {
			Rec r = stack.get(i);
			// a tab's activity that finishes asks its tab host to finish (Robolectric's finish() only marks it)
			Activity child = r.a instanceof ActivityGroup ? ((ActivityGroup) r.a).getLocalActivityManager()
					.getCurrentActivity() : null;
			if (child != null && child.isFinishing() && !r.a.isFinishing())
				r.a.finishFromChild(child);
			if (r.a != null && r.a.isFinishing())
				finish(r, r.a);
		}
		if (stack.isEmpty() && !home) {
			home = true;
			Phone.say("-> home screen (the app has no activity left)");
		}
		Intent s;
		while ((s = sapp.getNextStartedService()) != null)
			startService(s);
		while ((s = sapp.getNextStoppedService()) != null)
			stopService(s.getComponent().getClassName());
		for (String name : new ArrayList<>(services.keySet()))
			if (shadowOf(services.get(name).get()).isStoppedBySelf())
				stopService(name);
		news();
	}

	void start(Intent in, int req, Activity requester) {
		ResolveInfo ri = app.getPackageManager().resolveActivity(in, PackageManager.MATCH_DEFAULT_ONLY);
		// An intent that no activity resolves is only announced here, after the app's
		// startActivity has already returned, so the app never sees the ActivityNotFoundException
		// that Android throws from startActivity.
		if (ri == null) {
			Phone.say("-> no app takes " + describe(in));
			return;
		}
		ActivityInfo ai = ri.activityInfo;
		Rec old = top();
		if (!pkg.equals(ai.packageName)) {
			Rec r = new Rec();
			r.intent = in;
			r.other = ai.name.substring(APPS.length() + 1);
			r.requester = requester;
			r.req = req;
			if (old != null)
				stop(old);
			// Another app's screen is only a record with no activity or lifecycle, and it leaves
			// the stack only through answer, pick or the back key, not by running as a real app
			// would.
			stack.add(r);
			home = false;
			Phone.say("-> other app " + r.other + ": " + describe(in)
					+ (req >= 0 ? "  (answer: pick <file> | key back)" : "  (key back returns)"));
			return;
		}
		int flags = in.getFlags();
		boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				|| ai.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK;
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| ai.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
		Rec same = null;
		for (Rec r : stack)
			if (r.a != null && r.a.getClass().getName().equals(ai.name))
				same = r;
		if (clearTop && same != null) {
			while (top() != same)
				finish(top(), null);
			if (!singleTop)
				finish(same, null);
		}
		if (same != null && same == top() && singleTop) {
			same.c.newIntent(in);
			resume(same, null);
			return;
		}
		old = top();
		if (old != null)
			pause(old);
		Rec r = new Rec();
		r.intent = new Intent(in).setComponent(new ComponentName(pkg, ai.name));
		r.requester = requester;
		r.req = req;
		try {
			r.c = Robolectric.buildActivity(Class.forName(ai.name).asSubclass(Activity.class), r.intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		r.a = r.c.get();
		stack.add(r);
		home = false;
		r.c.setup();
		r.c.windowFocusChanged(true);
		decors.put(r.a.getWindow().getDecorView(), r.a);
		if (old != null && !r.a.getWindow().isFloating())
			stop(old);
	}

	/** Takes r off the stack; when it was in front, the one below comes back and gets r's result. */
	void finish(final Rec r, Activity result) {
		boolean wasTop = r == top();
		stack.remove(r);
		pause(r);
		final int code = result != null ? shadowOf(result).getResultCode() : Activity.RESULT_CANCELED;
		final Intent data = result != null ? shadowOf(result).getResultIntent() : null;
		Runnable deliver = () -> {
			if (r.req >= 0 && r.requester != null && !r.requester.isFinishing())
				shadowOf(r.requester).callOnActivityResult(r.req, code, data);
		};
		// When the finished screen was not in front, or the phone is at home, the result is
		// delivered at once, even to a stopped requester, whereas Android delivers it when the
		// requester next resumes.
		if (wasTop && top() != null && !home)
			resume(top(), deliver);
		else
			deliver.run();
		stop(r);
		if (r.a != null)
			r.c.destroy();
	}

	/** The other app in front returns its answer. */
	boolean answer(int code, Intent data) {
		Rec r = top();
		if (r == null || r.a != null)
			return false;
		stack.remove(r);
		Phone.say("-> back from " + r.other + (code == Activity.RESULT_OK ? " with a result" : ""));
		if (top() == null)
			return true;
		resume(top(), () -> {
			if (r.req >= 0 && r.requester != null)
				shadowOf(r.requester).callOnActivityResult(r.req, code, data);
		});
		return true;
	}

	/** pick: the camera or picker in front answers with this file. */
	String pick(File f) throws Exception {
		Rec r = top();
		if (r == null || r.a != null || r.req < 0)
			return "no app is waiting for a file";
		if (!f.isFile())
			return "no such file: " + f;
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File to = out == null ? null : "file".equals(out.getScheme()) ? new File(out.getPath()) : Media.file(out);
		if (to != null) {
			to.getParentFile().mkdirs();
			Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			answer(Activity.RESULT_OK, null);
		} else
			answer(Activity.RESULT_OK, new Intent().setData(Media.add(f)));
		return null;
	}

	private void pause(Rec r) {
		if (r.a != null && !r.paused)
			r.c.pause();
		r.paused = true;
	}

	private void stop(Rec r) {
		pause(r);
		if (r.a != null && !r.stopped) {
			r.c.windowFocusChanged(false);
			r.c.saveInstanceState(new Bundle());
			r.c.stop();
		}
		r.stopped = true;
	}

	private void resume(Rec r, Runnable beforeResume) {
		if (r.a != null && r.stopped)
			r.c.restart();
		r.stopped = false;
		if (beforeResume != null)
			beforeResume.run();
		if (r.a != null && r.paused) {
			r.c.resume();
			r.c.windowFocusChanged(true);
		}
		r.paused = false;
	}

	private void startService(Intent in) {
		ComponentName cn = in.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(in, 0);
			if (ri == null) {
				Phone.say("-> no service takes " + describe(in));
				return;
			}
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		ServiceController<? extends Service> sc = services.get(cn.getClassName());
		if (sc == null) {
			try {
				sc = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), in);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			services.put(cn.getClassName(), sc);
			sc.create();
		}
		// startId is one counter shared by all services, so a service's ids can skip numbers,
		// unlike Android, where each service counts its own start ids from 1.
		sc.withIntent(in).startCommand(0, ++startId);
	}

	private void stopService(String name) {
		ServiceController<? extends Service> sc = services.remove(name);
		// The service is destroyed as soon as it is stopped, with no check for bound clients,
		// unlike Android, which keeps a stopped service alive while anything is still bound to it.
		if (sc != null)
			sc.destroy();
	}

	/** notify <id>: the status bar opens a notification. */
	String openNotification(int id) throws Exception {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications())
			if (n.getId() == id) {
				PendingIntent pi = n.getNotification().contentIntent;
				if (pi == null)
					return "notification " + id + " opens nothing";
				if (shadowOf(pi).isActivity()) {
					if (top() != null && !home)
						pause(top());
					start(new Intent(shadowOf(pi).getSavedIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
				} else
					pi.send();
				return null;
			}
		return "no notification " + id;
	}

	/** Page loads of the WebViews in front: the engine's callbacks to the app. */
	private void pageLoaded(android.webkit.WebView w) {
		String url = w.getUrl();
		if (url == null || url.equals(pages.get(w)))
			return;
		pages.put(w, url);
		// All three callbacks fire together, once for each new URL, and nothing is loaded, whereas
		// a real WebView calls them over the course of an actual load and reports failures through
		// onReceivedError.
		android.webkit.WebViewClient c = shadowOf(w).getWebViewClient();
		if (c != null)
			c.onPageStarted(w, url, null);
		if (shadowOf(w).getWebChromeClient() != null)
			shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
		if (c != null)
			c.onPageFinished(w, url);
	}

	private void news() {
		List<Toast> t = sapp.getShownToasts();
		for (; toasts < t.size(); toasts++)
			Phone.say("toast: " + toastText(t.get(toasts)));
		Rec r = top();
		String now = home || r == null ? "" : r.a == null ? "other app " + r.other : Screen.name(r.a, front());
		if (!now.equals(shownTop) && !now.isEmpty())
			Phone.say("-> " + now);
		shownTop = now;
		// Notifications and WebView page loads are checked at most once every 300 ms of wall-clock
		// time, so a change can be reported up to one check later than it happened.
		if (System.currentTimeMillis() - noteCheck < 300)
			return;
		noteCheck = System.currentTimeMillis();
		for (android.webkit.WebView w : Screen.webViews(this))
			pageLoaded(w);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Map<String, String> seen = new HashMap<>();
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			String key = (n.getTag() == null ? "" : n.getTag() + ":") + n.getId();
			String text = Screen.notification(app, n.getNotification());
			seen.put(key, text);
			if (!text.equals(notes.get(key)))
				Phone.say("notification " + key + ": " + text);
		}
		for (String key : notes.keySet())
			if (!seen.containsKey(key))
				Phone.say("notification " + key + " gone");
		notes.clear();
		notes.putAll(seen);
	}

	private static String toastText(Toast t) {
		try {
			Object s = Shadow.extract(t);
			Field f = s.getClass().getDeclaredField("text");
			f.setAccessible(true);
			if (f.get(s) != null)
				return (String) f.get(s);
		} catch (ReflectiveOperationException e) {
			// a toast with its own view
		}
		return t.getView() == null ? "" : Screen.texts(t.getView());
	}

	static String describe(Intent in) {
		StringBuilder s = new StringBuilder();
		if (in.getAction() != null)
			s.append("act=").append(in.getAction()).append(' ');
		if (in.getData() != null)
			s.append("data=").append(in.getData()).append(' ');
		if (in.getType() != null)
			s.append("type=").append(in.getType()).append(' ');
		if (in.getComponent() != null)
			s.append("cmp=").append(in.getComponent().flattenToShortString()).append(' ');
		Bundle b = in.getExtras();
		if (b != null)
			for (String k : b.keySet())
				s.append(k).append('=').append(b.get(k)).append(' ');
		return s.toString().trim();
	}

	/** The media store as far as the picker's answers need it: a row per picked file. */
	public static class Media extends ContentProvider {
		static final List<File> files = new ArrayList<>();

		static Uri add(File f) {
			if (!files.contains(f.getAbsoluteFile()))
				files.add(f.getAbsoluteFile());
			String t = type(f.getName()), kind = t.startsWith("image/") ? "images" : t.startsWith("video/")
					? "video" : t.startsWith("audio/") ? "audio" : "file";
			return Uri.parse("content://media/external/" + kind + (kind.equals("file") ? "/" : "/media/")
					+ (files.indexOf(f.getAbsoluteFile()) + 1));
		}

		static File file(Uri u) {
			String last = u.getLastPathSegment();
			int id = last != null && last.matches("\\d+") ? Integer.parseInt(last) : 0;
			return "media".equals(u.getAuthority()) && id >= 1 && id <= files.size() ? files.get(id - 1) : null;
		}

		/** What the framework asks when the app hands a file: URI to another app (MediaStore.scanFile). */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			if ("scan_file".equals(method) && arg != null)
				b.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return b;
		}

		static String type(String name) {
			String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(name.lastIndexOf('.') + 1).toLowerCase());
			return t == null ? "application/octet-stream" : t;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] cols = projection != null ? projection : new String[] { "_id", "_data",
					"_display_name", "_size", "mime_type", "title" };
			MatrixCursor c = new MatrixCursor(cols);
			// Any selection makes the query return no rows, and the sort order is ignored, whereas
			// the real media store filters rows by the selection.
			File f = selection == null ? file(uri) : null;
			if (f != null) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++)
					row[i] = cols[i].equals("_id") ? files.indexOf(f) + 1 : cols[i].equals("_data") ? f.getPath()
							: cols[i].equals("_size") ? f.length() : cols[i].equals("mime_type")
									? type(f.getName()) : f.getName();
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
			return c.moveToFirst() ? c.getString(0) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing is stored here, unlike the real media store, which inserts a row and returns
			// its URI.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is removed, and 0 rows are reported, whereas the real provider deletes the
			// matching rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Nothing is changed, and 0 rows are reported, whereas the real provider updates the
			// matching rows.
			return 0;
		}
	}
}
