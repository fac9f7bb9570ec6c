/*
 * Robolectric tests of app start, pre-login, the login screen and the login process against the
 * fake gateway. Credentials saved in the "ServerPrefsFile" preferences make TalririoStart log in
 * ahead of time. loginFrom then goes from start to login screen, then to LoginProcess, then to the
 * main tabs, each step waited for through TestEnv.next. The tests read the static Constants fields
 * and TalririoStart.preLoginFinish shared by these activities. They also check shared preferences,
 * dialogs and toasts, and the gateway's session lines, which have the form "session user live".
 * Some tests hold the gateway's monitor to keep it from answering, to show that screens do not
 * block on a slow reply.
 */
package com.api.talririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and pre-login, the login screen, password, certificate and SMS code login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		// Runs before each test to prepare the native libraries and external storage through
		// TestEnv.
		TestEnv.libs();
		TestEnv.sdcard();
	}

	private static void saved(String server, String user, String pass) {
		// commit() writes synchronously, so an activity built right after sees these values.
		RuntimeEnvironment.getApplication().getSharedPreferences("ServerPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("Server", server).putString("Username", user).putString("Password", pass).commit();
	}

	private static TalririoLogin loginScreen() {
		return Robolectric.buildActivity(TalririoLogin.class).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click before the caller checks its
		// effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static boolean live(String sid) {
		return TestEnv.gateway().sessions().contains(sid + " alice live");
	}

	/** TalririoStart with saved credentials: waits for its pre-login. */
	private static TalririoStart startWithPreLogin() {
		saved(TestEnv.server(), "alice", "alice123");
		TalririoStart start = Robolectric.buildActivity(TalririoStart.class).setup().get();
		// Waits up to 15 s for the static flag that the pre-login sets when it ends, then requires
		// that it succeeded.
		assertTrue(TestEnv.waitFor(() -> TalririoStart.preLoginFinish, 15000));
		assertTrue(Constants.preLoginSucess);
		return start;
	}

	/** Login with what the login screen shows, up to the main tabs. */
	private static MainFrameActivity loginFrom(TalririoStart start) {
		TalririoLogin login = TestEnv.next(start, TalririoLogin.class, 3000);
		// The login screen is pre-filled from the saved preferences, so Login sends alice's saved
		// credentials.
		login.findViewById(R.id.Login).performClick();
		// LoginProcess must appear within 2 s, and the main tabs within 20 s after that.
		return TestEnv.certDownloaded(
				TestEnv.next(TestEnv.next(login, LoginProcess.class, 2000), MainFrameActivity.class, 20000));
	}

	@Test
	public void startPreLoginCachesSiteListAndLoginAddsItsSession() throws Exception {
		TalririoStart start = startWithPreLogin();
		String mainxml = new String(Files.readAllBytes(new File(start.getFilesDir(), "localhost/mainxml").toPath()));
		// The cached list keeps the raw HTTP status line ahead of the XML body.
		assertTrue(mainxml.startsWith("HTTP/1.1 200") && mainxml.contains("<sitelist>"));
		assertFalse(Constants.callxmlpaser.rdpList.isEmpty());
		String session = Constants.session;
		assertTrue(live(session));

		loginFrom(start);
		// The typed credentials match the pre-login, so its session is reused: adding it must
		// finish and the session id stays the same.
		assertTrue(Constants.preLogin);
		assertTrue(TestEnv.waitFor(() -> Constants.addSessionFinish, 10000));
		assertTrue(Constants.addSession);
		assertEquals(session, Constants.session);
		assertTrue(live(session));
	}

	@Test
	public void preLoginNotModifiedParsesTheCacheAndKeepsTheNewSession() throws Exception {
		TalririoStart first = startWithPreLogin();
		File mainxml = new File(first.getFilesDir(), "localhost/mainxml");
		byte[] cached = Files.readAllBytes(mainxml.toPath());
		String old = Constants.session;

		// A second start against the same gateway gets a new session but leaves the cached list
		// file byte for byte unchanged; the parser reads the site list from that file.
		TalririoStart start = startWithPreLogin();
		assertNotEquals(old, Constants.session);
		assertEquals(Constants.session, Constants.callxmlpaser.mVPNVar.session);
		assertFalse(Constants.callxmlpaser.rdpList.isEmpty());
		assertTrue(java.util.Arrays.equals(cached, Files.readAllBytes(mainxml.toPath())));
		String session = Constants.session;

		loginFrom(start);
		assertTrue(TestEnv.waitFor(() -> Constants.addSessionFinish, 10000));
		assertTrue(Constants.addSession);
		assertTrue(live(session));
	}

	@Test
	public void otherCredentialsThanThePreLoginsLogInAfresh() {
		TalririoStart start = startWithPreLogin();
		TalririoLogin login = TestEnv.next(start, TalririoLogin.class, 3000);
		LoginProcess lp = TestEnv.typeLogin(login, TestEnv.server(), "bob", "bob123");
		// bob differs from the saved alice, so the pre-login is not used and bob's login reaches
		// the SMS code panel.
		assertFalse(Constants.preLogin);
		assertTrue(TestEnv.waitFor(() -> lp.findViewById(R.id.LinearSMS).getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	public void loginScreenShowsSavedFieldsAndHandsTheTypedOnesToLoginProcess() {
		saved("https://saved:1234", "saveduser", "savedpass");
		TalririoLogin login = loginScreen();
		assertEquals("https://saved:1234", text(login, R.id.ServerEdit));
		assertEquals("saveduser", text(login, R.id.UserNameEdit));
		assertEquals("savedpass", text(login, R.id.PasswordEdit));

		((EditText) login.findViewById(R.id.ServerEdit)).setText("https://localhost:8443/");
		((EditText) login.findViewById(R.id.UserNameEdit)).setText("a b@c");
		((EditText) login.findViewById(R.id.PasswordEdit)).setText("p&q=1");
		login.findViewById(R.id.Login).performClick();

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(LoginProcess.class.getName(), next.getComponent().getClassName());
		assertEquals("https://localhost:8443", Constants.serverAddr);
		assertEquals("localhost", Constants.serverHost);
		assertEquals(8443, Constants.serverPort);
		// The user name is form-encoded, so a space becomes "+" and "@" becomes "%40"; in the
		// password "&" becomes "%26" and "=" becomes "%3D".
		assertEquals("a+b%40c", Constants.user);
		assertEquals("p%26q%3D1", Constants.password);
		assertEquals(Constants.LOGIN_TYPE_USR, Constants.LogInType);
		assertFalse(Constants.preLogin);
		assertEquals(1, Constants.version);
		assertEquals("1.1.0", Constants.versionStr);
		assertTrue(Constants.loginActivity == login);
		// The preferences keep the user name as typed and the server without the slash.
		assertEquals("a b@c", login.getSharedPreferences("ServerPrefsFile", 0).getString("Username", null));
		assertEquals("https://localhost:8443", login.getSharedPreferences("ServerPrefsFile", 0).getString("Server", null));
	}

	@Test
	public void loginScreenRefusesAMissingServerUserOrPasswordAndANonHttpsServer() {
		TalririoLogin login = loginScreen();
		String[][] cases = { { "https://", "u", "p", "请输入服务器地址" }, { "", "u", "p", "请输入服务器地址" },
				{ "http://localhost", "u", "p", "请输入https://格式的地址" }, { "https://h", "", "p", "请输入用户名" },
				{ "https://h", "u", "", "请输入密码" } };
		for (String[] c : cases) {
			((EditText) login.findViewById(R.id.ServerEdit)).setText(c[0]);
			((EditText) login.findViewById(R.id.UserNameEdit)).setText(c[1]);
			((EditText) login.findViewById(R.id.PasswordEdit)).setText(c[2]);
			login.findViewById(R.id.Login).performClick();
			assertEquals(c[3], alert());
			// No case may start LoginProcess.
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void loginScreenDownloadsTheCertificateAndHandsItsPinToLoginProcess() {
		TalririoLogin login = loginScreen();
		((EditText) login.findViewById(R.id.ServerEdit)).setText(TestEnv.server());
		((EditText) login.findViewById(R.id.UserNameEdit)).setText("alice");
		((EditText) login.findViewById(R.id.PasswordEdit)).setText("alice123");
		shadowOf(login).clickMenuItem(R.id.itemDownLoadCrt);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The download dialog starts out filled with the server and user name typed on the screen.
		assertEquals(TestEnv.server(), text(d.getWindow().getDecorView(), R.id.downloadcrt_server));
		assertEquals("alice", text(d.getWindow().getDecorView(), R.id.downloadcrt_username));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 15 s for the download's alert to show the success string.
		assertTrue(TestEnv.waitFor(() -> alert().equals(login.getString(R.string.success)), 15000));
		assertTrue(cert.certFile(login).exists());

		login.findViewById(R.id.LoginTypeButton).performClick();
		// The login type button switches to certificate login, which hides the user name and
		// password group.
		assertEquals(View.GONE, login.findViewById(R.id.LinearUsrSet).getVisibility());
		((EditText) login.findViewById(R.id.certPINEdit)).setText("123456");
		login.findViewById(R.id.Login).performClick();
		assertEquals(LoginProcess.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Constants.LOGIN_TYPE_CRT, Constants.LogInType);
		// The PIN is stored as typed, unlike the encoded password.
		assertEquals("123456", Constants.certpin);
	}

	@Test
	public void loginMenuOpensSettingsAndAboutAndQuitAsksBeforeLeaving() {
		TalririoLogin login = loginScreen();
		shadowOf(login).clickMenuItem(R.id.itemSetting);
		assertEquals(LoginConfig.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		shadowOf(login).clickMenuItem(R.id.itemAbout);
		assertTrue(alert().contains("1.1.0"));

		login.findViewById(R.id.Logout).performClick();
		// The Logout button only asks; No keeps the screen, while the Quit menu item asks the same
		// question and OK finishes the activity.
		assertEquals("确定要退出吗？", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(login.isFinishing());
		shadowOf(login).clickMenuItem(R.id.itemQuit);
		ok();
		assertTrue(login.isFinishing());
	}

	@Test
	public void passwordLoginOpensTheTabsTheSiteListTurnsOn() throws Exception {
		MainFrameActivity main = TestEnv.login("alice", "alice123");
		android.widget.TabWidget tabs = main.getTabHost().getTabWidget();
		// alice's site list turns on three tabs; the second and third are checked by their titles.
		assertEquals(3, tabs.getTabCount());
		assertEquals(main.getString(R.string.IBOX), text(tabs.getChildTabViewAt(1), android.R.id.title));
		assertEquals(main.getString(R.string.IMeeting), text(tabs.getChildTabViewAt(2), android.R.id.title));
		assertTrue(live(Constants.session));
		// Login also starts the heartbeat service.
		assertEquals(HeartbeatService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndGoesBackToTheLoginScreen() throws Exception {
		LoginProcess lp = TestEnv.typeLogin(loginScreen(), TestEnv.server(), "alice", "wrong");
		// The alert shows the gateway's own error text; OK closes LoginProcess without starting
		// anything.
		assertTrue(TestEnv.waitFor(() -> alert().equals("用户名或密码错误"), 10000));
		ok();
		assertTrue(lp.isFinishing());
		assertNull(shadowOf(lp).getNextStartedActivity());
	}

	@Test
	public void unknownHostAndMalformedAddressShowTheirToasts() {
		TalririoLogin login = loginScreen();
		// One host cannot resolve, and the other address has a non-numeric port, each with its own
		// toast.
		String[][] cases = { { "https://no-such-host.invalid", "无法解析服务器地址" },
				{ "https://localhost:port", "服务器地址不正确" } };
		for (String[] c : cases) {
			LoginProcess lp = TestEnv.typeLogin(login, c[0], "alice", "alice123");
			assertTrue(TestEnv.waitFor(lp::isFinishing, 15000));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void cancelDuringConnectStopsTheLogin() {
		LoginProcess lp = TestEnv.typeLogin(loginScreen(), TestEnv.server(), "alice", "alice123");
		// Cancelling the connect progress dialog stops the login.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("用户已取消", ShadowToast.getTextOfLatestToast());
		assertTrue(lp.isFinishing());
		// The condition is never true, so this only lets 1.5 s pass, giving a late result time to
		// start an activity if one were still coming.
		TestEnv.waitFor(() -> false, 1500);
		assertNull(shadowOf(lp).getNextStartedActivity());
	}

	@Test
	public void turningThePhoneDuringASlowConnectDoesNotWaitForIt() {
		LoginProcess lp;
		long t;
		// While this block holds the gateway's monitor, the gateway cannot answer, so the rotation
		// must finish within 3 s without waiting for it.
		synchronized (TestEnv.gateway()) { // the gateway answers the login only after the turn
			lp = TestEnv.typeLogin(loginScreen(), TestEnv.server(), "bob", "bob123");
			t = System.currentTimeMillis();
			lp.recreate();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(System.currentTimeMillis() - t < 3000);
		}
		// After recreate() the static accessor returns the new LoginProcess, and the reply must
		// reach that one.
		LoginProcess now = LoginProcess.getContext();
		assertNotEquals(lp, now);
		assertTrue(TestEnv.waitFor(() -> now.findViewById(R.id.LinearSMS).getVisibility() == View.VISIBLE, 20000));
	}

	@Test
	public void loginTappedBeforeThePreLoginEndsGoesOnWhenItEnds() {
		TalririoStart start = startWithPreLogin();
		// Clearing the flag makes the login screen act as though the pre-login is still running.
		TalririoStart.preLoginFinish = false; // as while its request still waits for the gateway
		TalririoLogin login = TestEnv.next(start, TalririoLogin.class, 3000);
		login.findViewById(R.id.Login).performClick();
		LoginProcess lp = TestEnv.next(login, LoginProcess.class, 2000);
		// After a second of waiting, setting the flag must let the waiting LoginProcess carry on
		// to the main tabs.
		TestEnv.waitFor(() -> false, 1000);
		TalririoStart.preLoginFinish = true;
		assertNotNull(TestEnv.certDownloaded(TestEnv.next(lp, MainFrameActivity.class, 10000)));
	}

	@Test
	public void smsCodeLogin() {
		LoginProcess lp = TestEnv.typeLogin(loginScreen(), TestEnv.server(), "bob", "bob123");
		View panel = lp.findViewById(R.id.LinearSMS);
		assertTrue(TestEnv.waitFor(() -> panel.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, lp.findViewById(R.id.login_tips).getVisibility());

		lp.findViewById(R.id.SmsLogin).performClick();
		// Tapping Login with the code field empty only alerts.
		assertEquals("请输入短信验证码", alert());

		String before = TestEnv.gateway().lastSms();
		long t = System.currentTimeMillis();
		// Holding the gateway's monitor keeps it from answering, so the click must return within 2
		// s.
		synchronized (TestEnv.gateway()) { // a gateway slow to answer: the screen doesn't wait for it
			lp.findViewById(R.id.GetSmsPass).performClick();
			assertTrue(System.currentTimeMillis() - t < 2000);
		}
		assertTrue(TestEnv.waitFor(() -> lp.getString(R.string.loginprocess_shotmessage_prompt)
				.equals(ShadowToast.getTextOfLatestToast()), 10000));
		String sms = TestEnv.gateway().lastSms();
		assertNotEquals(before, sms);
		// The code is every digit of the last SMS, and it must be six digits long.
		String code = sms.replaceAll("\\D", "");
		assertEquals(6, code.length());

		EditText field = (EditText) lp.findViewById(R.id.SmsPassEdit);
		// A wrong code of the same length: the code plus one, modulo one million, padded to six
		// digits, so "123456" becomes "123457" and "999999" becomes "000000".
		field.setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		lp.findViewById(R.id.SmsLogin).performClick();
		assertTrue(TestEnv.waitFor(() -> alert().contains("短信验证码错误"), 10000));
		ok();
		// A wrong code keeps the screen and its panel open for another try.
		assertFalse(lp.isFinishing());
		assertEquals(View.VISIBLE, panel.getVisibility());

		field.setText(code);
		lp.findViewById(R.id.SmsLogin).performClick();
		MainFrameActivity main = TestEnv.certDownloaded(TestEnv.next(lp, MainFrameActivity.class, 20000));
		// The correct code logs in as bob, and bob's session becomes live on the gateway.
		assertEquals("bob", Constants.callxmlpaser.mVPNVar.name);
		assertTrue(TestEnv.gateway().sessions().contains(Constants.session + " bob live"));
		assertNotNull(main);
	}
}
