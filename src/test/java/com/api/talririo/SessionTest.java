/*
 * Robolectric tests that drive the app's session against the gateway. Most tests log alice in
 * through LoginProcess to MainFrameActivity, then build the HeartbeatService that the main tabs
 * started and run its timer task directly through tick. Whether the gateway still holds a session
 * is read from its sessions listing. Other tests cover the back-key logout dialog, touch flings
 * over the tab host, IBoxStart, the VPDN preference's Wi-Fi and APN writes, and the crash handler.
 * Several tests share static state such as Constants.session, TalririoLogin.iswifienable and the
 * default uncaught exception handler, so each test sets or restores what it reads.
 */
package com.api.talririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TabHost;

import crash.cylan.com.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import rdp.android.androidRdp.rdpjni;

/** Heartbeat, forced offline, idle and user logout, the tabs' swipes, IBoxStart, VPDN settings, crashes. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * The application whose shadow records the services any component starts or stops; heartbeat()
	 * and the back-key test read those queues.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Native libraries and the /sdcard mapping are prepared before every test, because several
	 * tests build activities themselves instead of going through TestEnv.login, which does the
	 * same.
	 */
	@Before
	public void setUp() throws Exception {
		TestEnv.libs();
		TestEnv.sdcard();
	}

	/**
	 * Message of the most recent AlertDialog from any activity; callers use it only after a dialog
	 * is expected to have shown.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A session counts as live only while the gateway lists it as "<sid> alice live"; any other
	 * state or a closed session gives false.
	 */
	private static boolean live(String sid) {
		return TestEnv.gateway().sessions().contains(sid + " alice live");
	}

	/**
	 * Unlike TestEnv.next, returns the intent without building the activity, so the caller can
	 * build it through its own controller; it polls for up to 30 s.
	 */
	private static Intent started(Activity from, Class<?> cls) {
		// One-element array, because a lambda can only capture effectively final locals but must
		// hand the intent out.
		Intent[] found = new Intent[1];
		assertTrue(TestEnv.waitFor(() -> {
			Intent i;
			// getNextStartedActivity removes each intent as it is read, so this loop drains the
			// queue, drops other classes and keeps the last matching intent rather than the first.
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		}, 30000));
		return found[0];
	}

	/** alice's password login from the login screen up to the main tabs, which it returns with their controller. */
	private static ActivityController<MainFrameActivity> loginMain(TalririoLogin login) {
		LoginProcess lp = TestEnv.typeLogin(login, TestEnv.server(), "alice", "alice123");
		// Built through a controller so that tests can pause, stop and destroy the main tabs
		// themselves.
		ActivityController<MainFrameActivity> mc = Robolectric.buildActivity(MainFrameActivity.class,
				started(lp, MainFrameActivity.class)).setup();
		// Waits out the certificate download so that its dialog cannot become the latest alert in
		// place of the one a test checks.
		TestEnv.certDownloaded(mc.get());
		return mc;
	}

	/** Runs the heartbeat service the main tabs started, as the system would. */
	private ServiceController<HeartbeatService> heartbeat() {
		Intent i;
		// Other services started earlier are skipped; if the queue runs out first, i is null and
		// assertNotNull fails.
		do
			i = shadowOf(app).getNextStartedService();
		while (i != null && !i.getComponent().getClassName().equals(HeartbeatService.class.getName()));
		assertNotNull(i);
		// onStartCommand with flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(HeartbeatService.class, i).create().startCommand(0, 1);
	}

	/** One heartbeat tick now instead of at its timer's 40 s. */
	private static void tick(HeartbeatService s) {
		// Runs queued main-thread work first, so that whatever the service posted while starting
		// has happened before its task runs.
		shadowOf(Looper.getMainLooper()).idle();
		TimerTask t = s.ttask;
		// Cancelling the task keeps the service's timer from running it again at its own time, so
		// each tick runs it exactly once, synchronously on the test thread.
		t.cancel();
		t.run();
		// Lets the main thread handle whatever the tick posted, such as finishing the tabs and
		// starting the login screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Expects the tabs to have started TalririoLogin within 3 s and finished themselves, with msg
	 * as the latest alert's text, resolved through the login screen's resources.
	 */
	private static void forcedOfflineShows(Activity main, int msg) {
		TalririoLogin login = TestEnv.next(main, TalririoLogin.class, 3000);
		assertTrue(main.isFinishing());
		assertEquals(login.getString(msg), alert());
	}

	@Test
	public void gatewayKickForcesOfflineToTheLoginScreen() throws Exception {
		MainFrameActivity main = TestEnv.login("alice", "alice123");
		ServiceController<HeartbeatService> hb = heartbeat();
		// A tick while the session is live leaves the tabs open; this is the baseline before the
		// kick.
		tick(hb.get());
		assertFalse(main.isFinishing());
		// The gateway ends alice's session, and the next tick finds it gone.
		TestEnv.gateway().kick("alice");
		tick(hb.get());
		forcedOfflineShows(main, R.string.force_logout);
		// On forced offline the service stops itself.
		assertTrue(shadowOf(hb.get()).isStoppedBySelf());
	}

	@Test
	public void stoppedHeartbeatChecksNoMore() throws Exception {
		MainFrameActivity main = TestEnv.login("alice", "alice123");
		ServiceController<HeartbeatService> hb = heartbeat();
		// Captured before the heartbeat stops, so that the wait below checks this session.
		String session = Constants.session;
		((IHeartbeatService) hb.get().onBind(null)).stopSendHeartbeat();
		assertTrue(TestEnv.waitFor(() -> !live(session), 5000));
		// A tick after stopping neither forces offline nor stops the service, even though the
		// session is gone.
		tick(hb.get());
		assertFalse(shadowOf(hb.get()).isStoppedBySelf());
		assertFalse(main.isFinishing());
	}

	@Test
	public void sixMinutesInTheBackgroundLogOutIdleAndEndTheSession() throws Exception {
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		ActivityController<MainFrameActivity> mc = loginMain(login);
		ServiceController<HeartbeatService> hb = heartbeat();
		String session = Constants.session;
		// Pausing puts the tabs in the background; a single tick right after does not log out.
		mc.pause();
		tick(hb.get());
		assertFalse(mc.get().isFinishing());
		// Moves the recorded background start back by 361000 ms, i.e. 6 min 1 s, just past six
		// minutes, so the next tick treats the app as idle too long.
		hb.get().bgTime -= 361000;
		tick(hb.get());
		forcedOfflineShows(mc.get(), R.string.idle_logout);

		// Destroying the tabs and the service is what ends the session at the gateway.
		mc.stop().destroy();
		hb.destroy();
		assertTrue(TestEnv.waitFor(() -> !live(session), 5000));
	}

	@Test
	public void preLoginSessionEndedBeforeLoginIsForcedOfflineAtTheFirstTick() throws Exception {
		// Saved server, user and password, so TalririoStart's pre-login runs with them.
		app.getSharedPreferences("ServerPrefsFile", Context.MODE_PRIVATE).edit().putString("Server", TestEnv.server())
				.putString("Username", "alice").putString("Password", "alice123").commit();
		TalririoStart start = Robolectric.buildActivity(TalririoStart.class).setup().get();
		assertTrue(TestEnv.waitFor(() -> TalririoStart.preLoginFinish, 15000));
		// The kick comes after the pre-login has finished, so the session it made ends before the
		// user taps Login.
		TestEnv.gateway().kick("alice");
		TalririoLogin login = TestEnv.next(start, TalririoLogin.class, 3000);
		login.findViewById(R.id.Login).performClick();
		MainFrameActivity main = TestEnv.certDownloaded(TestEnv.next(TestEnv.next(login, LoginProcess.class, 2000),
				MainFrameActivity.class, 20000));
		// Once adding the session has finished, addSession stays false, and the first heartbeat
		// tick must still force offline.
		assertTrue(TestEnv.waitFor(() -> Constants.addSessionFinish, 10000));
		assertFalse(Constants.addSession);
		tick(heartbeat().get());
		forcedOfflineShows(main, R.string.force_logout);
	}

	@Test
	public void backConfirmedLogsOutAtTheGateway() throws Exception {
		ActivityController<MainFrameActivity> mc = loginMain(Robolectric.buildActivity(TalririoLogin.class).setup().get());
		MainFrameActivity main = mc.get();
		ServiceController<HeartbeatService> hb = heartbeat();
		String session = Constants.session;
		// A full back press is a DOWN then an UP event; it brings up the logout confirmation.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.logout_hint), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted to the main thread before checking that the tabs
		// finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());

		mc.pause().stop().destroy();
		// Destroying the tabs stops HeartbeatService; it is the next service in the application's
		// stopped queue.
		assertEquals(HeartbeatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		hb.destroy();
		assertTrue(TestEnv.waitFor(() -> !live(session), 5000));
		// The gateway's online check, asked directly over HTTPS with the session as cookie,
		// answers "off" once the session has ended.
		assertEquals("off", new String(rdpjni.httpsGet("localhost", TestEnv.gateway().httpsPort(),
				"/onlinecheck.sac?SSLVPN_CLIENT_COOKIE=" + session, 10, 6)));
	}

	/**
	 * Horizontal swipe at y = 300 lasting 40 ms: DOWN at t, three MOVEs every 10 ms at quarter
	 * steps, UP at t + 40. From 300 to 50 the moves are at 237.5, 175 and 112.5.
	 */
	private static void fling(Activity a, float from, float to) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		for (int i = 1; i < 4; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 300, 0));
	}

	@Test
	public void swipesStepBetweenTheTabsWithSlides() throws Exception {
		MainFrameActivity main = TestEnv.login("alice", "alice123");
		TabHost tabs = main.getTabHost();
		// A right-to-left swipe on tab 0 moves to tab 1 with a slide animation on the new view.
		fling(main, 300, 50);
		assertEquals(1, tabs.getCurrentTab());
		assertNotNull(tabs.getCurrentView().getAnimation());
		// the iBox list, loaded: its task's background thread dismisses the progress dialog in this test, not the next
		android.widget.ListView files = (android.widget.ListView) TestEnv.tabView(main, R.id.ibox_remote_flist);
		assertTrue(TestEnv.waitFor(() -> files.getCount() > 0, 10000));
		// Tab 2 is selected through its tab widget, without a swipe.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(2, tabs.getCurrentTab());
		// The same swipe on the last tab wraps around to tab 0, and the opposite swipe on tab 0
		// wraps back to tab 2.
		fling(main, 300, 50);
		assertEquals(0, tabs.getCurrentTab());
		fling(main, 50, 300);
		assertEquals(2, tabs.getCurrentTab());
		assertNotNull(tabs.getCurrentView().getAnimation());
	}

	@Test
	public void iboxStartOpensTheLoginScreenForIbox() {
		// Cleared first, so that the assertion below shows IBoxStart set it.
		Constants.startIBox = false;
		IBoxStart start = Robolectric.buildActivity(IBoxStart.class).setup().get();
		assertTrue(Constants.startIBox);
		// The login screen IBoxStart starts, built with its Login button.
		assertNotNull(TestEnv.next(start, TalririoLogin.class, 1000).findViewById(R.id.Login));
	}

	@Test
	public void vpdnSettingSwitchesWifiAndTheAccessPoint() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on, and the static iswifienable is reset, because an earlier test may have
		// left either changed.
		wifi.setWifiEnabled(true);
		TalririoLogin.iswifienable = false;
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.itemSetting);
		LoginConfig cfg = TestEnv.next(login, LoginConfig.class, 1000);
		// The shadow resolver records every insert and update the settings screen makes to the
		// telephony provider.
		ShadowContentResolver apn = shadowOf(cfg.getContentResolver());

		// List item 0 is the VPDN switch; the first click turns it on.
		shadowOf(cfg.getListView()).performItemClick(0);
		assertTrue(((CheckBoxPreference) cfg.findPreference("vpdnsetting")).isChecked());
		// Wi-Fi and the APN change off the main thread, hence the wait: Wi-Fi goes off, an APN
		// named "vpdn" is inserted and the first update makes it the preferred APN through its
		// apn_id.
		assertTrue(TestEnv.waitFor(() -> !wifi.isWifiEnabled() && !apn.getUpdateStatements().isEmpty(), 3000));
		assertEquals("vpdn", apn.getInsertStatements().get(0).getContentValues().getAsString("apn"));
		ShadowContentResolver.UpdateStatement prefer = apn.getUpdateStatements().get(0);
		assertEquals(Uri.parse("content://telephony/carriers/preferapn"), prefer.getUri());
		assertNotNull(prefer.getContentValues().getAsString("apn_id"));

		// A second click turns the switch off and brings Wi-Fi back.
		shadowOf(cfg.getListView()).performItemClick(0);
		assertTrue(TestEnv.waitFor(wifi::isWifiEnabled, 3000));

		((EditTextPreference) cfg.findPreference("vpdnuser")).setText("vuser");
		ShadowContentResolver.UpdateStatement account = apn.getUpdateStatements().get(apn.getUpdateStatements().size() - 1);
		assertEquals(Uri.parse("content://telephony/carriers"), account.getUri());
		assertEquals("vuser", account.getContentValues().getAsString("user"));
	}

	@Test
	public void vpdnSettingLeftAtOnceIsStillApplied() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		TalririoLogin.iswifienable = false;
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.itemSetting);
		// Built through a controller so the screen can be torn down right after the click.
		ActivityController<LoginConfig> c = Robolectric.buildActivity(LoginConfig.class,
				shadowOf(login).getNextStartedActivity()).setup();
		ShadowContentResolver apn = shadowOf(c.get().getContentResolver());
		synchronized (c.get()) { // the switch's thread gets to run only after the screen has closed
			shadowOf(c.get().getListView()).performItemClick(0);
			// The screen is paused, stopped and destroyed while this thread still holds its lock.
			c.pause().stop().destroy();
		}
		// The switch still takes effect after the screen is gone.
		assertTrue(TestEnv.waitFor(() -> !wifi.isWifiEnabled() && !apn.getUpdateStatements().isEmpty(), 3000));
		shadowOf(login).clickMenuItem(R.id.itemSetting);
		// The reopened screen's click turns the switch back off, which only brings Wi-Fi back if
		// the first click's state was kept.
		shadowOf(TestEnv.next(login, LoginConfig.class, 1000).getListView()).performItemClick(0);
		assertTrue(TestEnv.waitFor(wifi::isWifiEnabled, 3000));
	}

	@Test
	public void crashIsWrittenToAFileAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handed = new ArrayList<>();
		// A recording handler is installed before TalririoStart, so that the CrashHandler it
		// installs hands crashes on to this one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		try {
			TalririoStart start = Robolectric.buildActivity(TalririoStart.class).setup().get();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
			// An exception uncaught on a new thread goes to the default handler; join waits until
			// it has been handled.
			Thread t = new Thread(() -> {
				throw new IllegalStateException("crash-test");
			});
			t.start();
			t.join();
			// Exactly one log in the files folder's "crash" folder, holding the exception's class
			// and message.
			File[] logs = new File(start.getFilesDir(), "crash").listFiles();
			assertEquals(1, logs.length);
			assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: crash-test"));
			// The crash was handed on exactly once to the handler that was installed before.
			assertEquals(1, handed.size());
		} finally {
			// as before the test, a CrashHandler installed by an earlier start handing on to no other
			Thread.setDefaultUncaughtExceptionHandler(before instanceof CrashHandler ? null : before);
			if (before instanceof CrashHandler)
				CrashHandler.getInstance().init(app);
		}
	}
}
