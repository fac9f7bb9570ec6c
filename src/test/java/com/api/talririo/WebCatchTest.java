/*
 * Tests of WebCatch's WebView against the gateway's portal, read and driven through WebPage, the
 * shadow of its web view that gives the page text, fills fields, presses buttons and follows
 * links. portal() goes from the local server page to the portal login. The tests cover a
 * certificate download after the session was kicked, a certificate login with no server saved, a
 * wrong then a right password leading to an app in androidRdp, and a downloaded certificate used
 * with its PIN. Success is checked from the page text, toasts, and the gateway's sessions listing
 * for Constants.session.
 */
package com.api.talririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import device.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;
import rdp.android.androidRdp.rdpjni;

/** The web login screen (WebCatch) against the gateway's portal: password login, an app, the certificate login. */
@RunWith(RobolectricTestRunner.class)
public class WebCatchTest {

	/** Waits for the page on screen to show that line. */
	private static boolean shows(WebCatch w, String line) {
		// Shadow.extract gives the WebPage shadow of the screen's web view; its text is polled for
		// up to 10 s.
		return TestEnv.waitFor(() -> ((WebPage) Shadow.extract(w.web)).text().contains(line), 10000);
	}

	private static void type(WebCatch w, String field, String text) {
		// Fails the test when the page has no such field.
		assertTrue(WebPage.type(w.web, field, text));
	}

	private static void press(WebCatch w, String button) throws Exception {
		assertTrue(WebPage.press(w.web, button));
		// Runs what the button's handlers posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen from its icon, types the server on the local page and logs alice in on the portal. */
	private static WebCatch portal(String pass) throws Exception {
		TestEnv.sdcard();
		WebCatch w = Robolectric.buildActivity(WebCatch.class).setup().get();
		assertTrue(shows(w, "服务器地址"));
		type(w, "server", TestEnv.server());
		press(w, "登录");
		assertTrue(shows(w, "用户名"));
		type(w, "username", "alice");
		type(w, "password", pass);
		press(w, "登录");
		return w;
	}

	@Test
	public void certificateDownloadRefusedAfterTheSessionEndedSaysItFailed() throws Exception {
		WebCatch w = portal("alice123");
		assertTrue(shows(w, "下载证书"));
		// Ending the session before following the link makes the download fail.
		TestEnv.gateway().kick("alice"); // the gateway answers 403
		assertNull(WebPage.follow(w.web, "下载证书"));
		assertTrue(TestEnv.waitFor(() -> "证书下载失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void certificateLoginWithNoServerSavedFailsWithItsToast() throws Exception {
		WebCatch w = Robolectric.buildActivity(WebCatch.class).setup().get(); // a new install: no server
		// as the local page calls it
		((WebCatch.JavaScriptInterface) shadowOf(w.web).getJavascriptInterface("demo")).CRTLogin("123456");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("证书登录失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLoginListsTheAppsAndOpensOneAsTheNativeListDoes() throws Exception {
		WebCatch w = portal("wrong");
		// A wrong password leaves the portal on its error text, and the same form is filled again.
		assertTrue(shows(w, "用户名或密码错误"));
		type(w, "username", "alice");
		type(w, "password", "alice123");
		press(w, "登录");
		assertTrue(shows(w, "用户 alice"));
		assertTrue(w.web.getUrl().contains("login.sac"));
		// The web login registers its session as live at the gateway.
		assertTrue(TestEnv.gateway().sessions().contains(Constants.session + " alice live"));

		assertNull(WebPage.follow(w.web, "Word"));
		// Following the app's link starts androidRdp, with the app's host in the static Options.
		androidRdp rdp = TestEnv.next(w, androidRdp.class, 5000);
		assertEquals("127.0.1.1", Options.hostname);
		try {
			assertTrue(TestEnv.waitFor(() -> TestEnv.gateway().sessions().contains("alice Word programs"), 10000));
		} finally {
			// Ends the native session and closes the screen even when the wait fails, so later
			// tests start without an RDP session.
			rdpjni.destroy();
			rdp.finish();
		}
	}

	@Test
	public void certificateFromThePortalLogsInWithItsPinToThePortalPage() throws Exception {
		WebCatch w = portal("alice123");
		assertTrue(shows(w, "下载证书"));
		assertNull(WebPage.follow(w.web, "下载证书"));
		assertTrue(TestEnv.waitFor(() -> "证书下载成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(WebPage.follow(w.web, "注销"));
		assertTrue(shows(w, "证书密码"));

		press(w, "证书登录");
		// Certificate login with no PIN typed brings up a prompt dialog instead of trying.
		assertTrue(TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入证书密码", shadowOf(alert).getMessage().toString());
		alert.dismiss();

		type(w, "pin", "111111");
		// A wrong PIN fails with a toast; the right one lands on the portal page, with the web
		// view's URL at about:blank.
		press(w, "证书登录");
		assertTrue(TestEnv.waitFor(() -> "证书登录失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		type(w, "pin", "123456");
		press(w, "证书登录");
		assertTrue(shows(w, "用户 alice"));
		assertEquals("about:blank", w.web.getUrl());
		assertTrue(TestEnv.gateway().sessions().contains(Constants.session + " alice live"));
	}
}
