/*
 * Robolectric tests of the user certificate against the test gateway. A password login starts a
 * certificate download, which must leave a byte-for-byte copy of the gateway's file. A certificate
 * login then uses that file with its PIN. The tests also check the refusals: no stored file, an
 * ended session, a wrong PIN, and a user who has no certificate. Several steps wait on real
 * network replies, so most checks poll with timeouts.
 */
package com.api.talririo;

import static com.api.talririo.IconListTest.dialog;
import static com.api.talririo.IconListTest.menu;
import static com.api.talririo.IconListTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user certificate: its download (at start and from the menu) and the certificate login. */
@RunWith(RobolectricTestRunner.class)
public class CertTest {
	/**
	 * Title of the dialog that reports a download's result, used to find it with shows and dialog.
	 */
	private static final String DOWNLOAD = "下载证书";

	private static File gatewayCert() {
		// The file the gateway serves to alice; gateway.dir overrides the default folder.
		return new File(System.getProperty("gateway.dir", "target/gateway"), "certs/alice.p12");
	}

	/** alice's ICAB tab once the certificate download it starts with has ended. */
	private static IconList alice() throws Exception {
		IconList list = (IconList) TestEnv.login("alice", "alice123").getCurrentActivity();
		assertTrue(shows(DOWNLOAD, "成功", 20000));
		// Closed so that later checks only see dialogs opened after this point.
		dialog(DOWNLOAD, 0).dismiss();
		return list;
	}

	/** Logs in with the stored certificate and its PIN: returns the LoginProcess. */
	private static LoginProcess certLogin(String pin, TalririoLogin login) {
		((CheckBox) login.findViewById(R.id.LoginTypeButton)).setChecked(true);
		((EditText) login.findViewById(R.id.certPINEdit)).setText(pin);
		login.findViewById(R.id.Login).performClick();
		// The checkbox switches the login form to certificate mode before the click.
		return TestEnv.next(login, LoginProcess.class, 2000);
	}

	@Test
	public void certificateIsDownloadedAtStartAndFromTheMenu() throws Exception {
		IconList list = alice();
		File mine = cert.certFile(list);
		assertArrayEquals(Files.readAllBytes(gatewayCert().toPath()), Files.readAllBytes(mine.toPath()));

		// Removing the copy proves that the menu download writes a new file rather than keeping
		// the old one.
		assertTrue(mine.delete());
		menu(list, R.id.menu_downcert);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(shows(DOWNLOAD, "成功", 10000));
		assertArrayEquals(Files.readAllBytes(gatewayCert().toPath()), Files.readAllBytes(mine.toPath()));
	}

	@Test
	public void certificateLoginOpensTheUsersApps() throws Exception {
		alice();
		// Must change after the certificate login, and the gateway must list the new session as
		// live for alice.
		String before = Constants.session;
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		// The PIN field stays hidden before certificate mode is checked.
		assertEquals(View.GONE, login.findViewById(R.id.certPINEdit).getVisibility());
		LoginProcess lp = certLogin("123456", login);
		assertEquals(View.GONE, login.findViewById(R.id.LinearUsrSet).getVisibility());
		MainFrameActivity main = TestEnv.next(lp, MainFrameActivity.class, 20000);
		assertFalse(before.equals(Constants.session));
		assertTrue(TestEnv.gateway().sessions().contains(Constants.session + " alice live"));
		// alice's grid shows five apps.
		assertEquals(5, ((GridView) TestEnv.tabView(main, R.id.myGrid)).getCount());
	}

	@Test
	public void certificateRefusals() throws Exception {
		// nothing stored yet
		TestEnv.libs();
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		((EditText) login.findViewById(R.id.ServerEdit)).setText(TestEnv.server());
		((CheckBox) login.findViewById(R.id.LoginTypeButton)).setChecked(true);
		login.findViewById(R.id.Login).performClick();
		assertTrue(shows("错误", "没有证书，请先下载证书", 1000));

		// the session ended: the gateway refuses the download
		IconList list = alice();
		// Ending alice's gateway session makes the next menu download fail.
		TestEnv.gateway().kick("alice");
		menu(list, R.id.menu_downcert);
		assertTrue(shows(DOWNLOAD, "密码错误", 10000));

		// 123456 succeeded above, so this PIN is refused.
		certLogin("654321", Robolectric.buildActivity(TalririoLogin.class).setup().get());
		assertTrue(shows("登录失败", "证书密码错误或证书无效", 10000));
	}

	@Test
	public void userWithoutCertificateOrOfficePcGetsNeither() throws Exception {
		TestEnv.libs();
		TestEnv.sdcard();
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		LoginProcess lp = TestEnv.typeLogin(login, TestEnv.server(), "bob", "bob123");
		assertTrue(TestEnv.waitFor(() -> lp.findViewById(R.id.LinearSMS).getVisibility() == View.VISIBLE, 20000));
		// Saved so the wait below only passes on a newly sent SMS.
		String before = TestEnv.gateway().lastSms();
		lp.findViewById(R.id.GetSmsPass).performClick(); // the request runs off the UI thread
		assertTrue(TestEnv.waitFor(() -> !java.util.Objects.equals(TestEnv.gateway().lastSms(), before), 10000));
		((EditText) lp.findViewById(R.id.SmsPassEdit)).setText(TestEnv.gateway().lastSms().substring(4));
		lp.findViewById(R.id.SmsLogin).performClick();
		IconList list = (IconList) TestEnv.next(lp, MainFrameActivity.class, 20000).getCurrentActivity();

		// bob has no certificate, so no download dialog appears within 500 ms.
		assertNull("no download at start", dialog(DOWNLOAD, 500));
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.itemStartOfficePC).isVisible());
		menu(list, R.id.menu_downcert);
		// The menu item answers with a toast and opens no download dialog.
		assertEquals("您没有可下载的证书", ShadowToast.getTextOfLatestToast());
		assertNull(dialog(DOWNLOAD, 0));
	}
}
