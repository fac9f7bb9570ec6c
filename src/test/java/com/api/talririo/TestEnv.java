package com.api.talririo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import gateway.Gateway;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the tests share: the gateway stand-in started once in this JVM on free ports, the phone's
 * /sdcard, the native libraries, and waiting while the app's threads and main looper run.
 */
public class TestEnv {
	private static Gateway gateway;

	public static synchronized Gateway gateway() {
		if (gateway == null) {
			gateway = Gateway.start(new File("stubs/gateway/gateway.txt"),
					new File(System.getProperty("gateway.dir", "target/gateway")), 0, 0);
		}
		return gateway;
	}

	/** The server address a user types. */
	public static String server() {
		return "https://localhost:" + gateway().httpsPort();
	}

	/**
	 * The app names /sdcard literally and through Environment: both are made the same folder,
	 * sdcard beside the gateway's folder in the build's output, through a link at /sdcard where
	 * the host has no folder of its own. A link to another run's folder that still exists is kept, so
	 * that runs at the same time don't take /sdcard from under each other.
	 */
	public static void sdcard() throws Exception {
		Path sd = Paths.get("/sdcard");
		Path mine = Paths.get(System.getProperty("gateway.dir", "target/gateway")).toAbsolutePath()
				.getParent().resolve("sdcard");
		Files.createDirectories(mine);
		if (Files.isSymbolicLink(sd) && !Files.exists(sd))
			Files.delete(sd);
		if (!Files.exists(sd, java.nio.file.LinkOption.NOFOLLOW_LINKS))
			Files.createSymbolicLink(sd, mine);
		ShadowEnvironment.setExternalStorageState("mounted");
		ShadowEnvironment.setExternalStorageDirectory(sd);
	}

	/** Loads the native libraries as the app does, through TalririoStart's static block. */
	public static void libs() throws Exception {
		Class.forName(TalririoStart.class.getName());
	}

	/** Lets the main looper and the app's threads run until cond holds; false after ms. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for `from` to start an activity of class cls, and builds it as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> cls, long ms) {
		final Intent[] found = new Intent[1];
		boolean ok = waitFor(() -> {
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, ms);
		if (!ok)
			throw new AssertionError(from.getClass().getSimpleName() + " started no " + cls.getSimpleName());
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/** Fills the login screen and taps Login: returns the LoginProcess it starts. */
	public static LoginProcess typeLogin(TalririoLogin login, String server, String user, String pass) {
		((EditText) login.findViewById(R.id.ServerEdit)).setText(server);
		((EditText) login.findViewById(R.id.UserNameEdit)).setText(user);
		((EditText) login.findViewById(R.id.PasswordEdit)).setText(pass);
		login.findViewById(R.id.Login).performClick();
		return next(login, LoginProcess.class, 2000);
	}

	/** The whole password login, as a user does it, up to the main tabs. */
	public static MainFrameActivity login(String user, String pass) throws Exception {
		libs();
		sdcard();
		String server = server();
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		LoginProcess lp = typeLogin(login, server, user, pass);
		return certDownloaded(next(lp, MainFrameActivity.class, 30000));
	}

	/**
	 * The certificate download that the app list starts at login ends with its dialog: waited for
	 * after a login, so that it doesn't come up in the middle of a test.
	 */
	public static MainFrameActivity certDownloaded(MainFrameActivity main) {
		IconList list = (IconList) main.getLocalActivityManager().getActivity("ICAB");
		waitFor(() -> list.vpnCrtDownLoadThread == null || !list.vpnCrtDownLoadThread.isAlive(), 20000);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The view of the current tab's activity with that id. */
	public static View tabView(MainFrameActivity main, int id) {
		return main.getCurrentActivity().findViewById(id);
	}
}
