package com.api.talririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import device.WebPage;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;

/** The IMEETING tab: the list page, starting and joining a meeting, Back, and a meeting's end. */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
	private static final String PAGE = "file:///android_asset/meeting_list.html";

	/**
	 * Logs alice in, taps the IMEETING tab and, once the engine has loaded the page and the app has
	 * called its init(), waits for the page's script to list the meetings of meetinglist.sac.
	 */
	private static MeetingWebView tab() throws Exception {
		MainFrameActivity main = TestEnv.login("alice", "alice123");
		main.getTabWidget().getChildTabViewAt(2).performClick(); // ICAB, IBOX, IMEETING
		MeetingWebView m = (MeetingWebView) main.getCurrentActivity();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(m.web).getWebViewClient().onPageFinished(m.web, PAGE);
		assertTrue(TestEnv.waitFor(() -> page(m).text().contains("项目周会 开始 加入"), 10000));
		return m;
	}

	private static WebPage page(MeetingWebView m) {
		return Shadow.extract(m.web);
	}

	/** Taps a link of the page as the device does ("text [n]" or address); the page sends the app its list. */
	private static void tap(MeetingWebView m, String link) {
		assertNull(WebPage.follow(m.web, link));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the meeting password dialog and taps OK. */
	private static void password(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("会议密码", shadowOf(d).getTitle().toString());
		((EditText) shadowOf(d).getView()).setText(text);
		yes(d);
	}

	private static void yes(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last androidRdp started since the last call (the started list is drained). */
	private static Intent started(MeetingWebView m) {
		Intent i, rdp = null;
		while ((i = shadowOf(m).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(androidRdp.class.getName()))
				rdp = i;
		return rdp;
	}

	@Test
	public void tabLoadsPageWhichListsMeetingsWithSessionCookie() throws Exception {
		MeetingWebView m = tab();
		assertEquals("javascript:init(\"" + Constants.serverAddr + "\",\"" + Constants.session + "\")",
				shadowOf(m.web).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(Constants.serverAddr).contains("SSLVPN_CLIENT_COOKIE=" + Constants.session));
		assertEquals(PAGE + "?act=join&id=0", page(m).links().get(1)[1]);
		assertTrue(page(m).text().contains("方案评审（有密码） 开始 加入"));
	}

	/** Builds the started androidRdp and waits until its session shows the desktop. */
	private static ActivityController<androidRdp> desktop(Intent i) {
		ActivityController<androidRdp> c = Robolectric.buildActivity(androidRdp.class, i).setup();
		assertTrue(TestEnv.waitFor(() -> c.get().findViewById(R.id.rdp_canvas).getVisibility() == View.VISIBLE, 10000));
		return c;
	}

	@Test
	public void startMeetingAsksPasswordOpensOnItsServerAndClosingDeletesIt() throws Exception {
		MeetingWebView m = tab();
		started(m);
		tap(m, "开始 2"); // 方案评审: password 8888, cabid 0
		password("1234");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		tap(m, "开始 2");
		password("");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertNull(started(m));
		Options.joinMeeting = true; // as an earlier joined meeting leaves it
		tap(m, "开始 2");
		password("8888");
		Intent rdp = started(m);
		// no app has winappid 0: the meeting's own server, without credentials
		assertEquals("127.0.1.9", Options.hostname);
		assertEquals("", Options.username);
		assertEquals("", Options.password);
		assertEquals("start", Options.meetingAction);
		assertEquals(2, Options.meetingID);
		assertTrue(Options.startMeeting);
		assertFalse(Options.joinMeeting);

		ActivityController<androidRdp> c = desktop(rdp);
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.itemClose));
		yes(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(TestEnv.waitFor(() -> c.get().isFinishing(), 10000));
		c.pause().stop().destroy();
		assertEquals("javascript:reflesh()", shadowOf(m.web).getLastLoadedUrl());
		assertTrue(TestEnv.waitFor(() -> !page(m).text().toString().contains("方案评审"), 10000));
	}

	@Test
	public void listFromTheEnginesThreadAsksThePasswordOnTheMainThread() throws Exception {
		MeetingWebView m = tab();
		started(m);
		m.curUrl = PAGE + "?act=start&id=1"; // 开始 2, as tapped
		// on a phone the engine calls the page's objects on a thread of its own
		Object bridge = shadowOf(m.web).getJavascriptInterface("MeetingWebView");
		Method set = bridge.getClass().getMethod("setMeetingList", String.class);
		set.setAccessible(true);
		Thread t = new Thread(() -> {
			try {
				set.invoke(bridge, "{\"content\":[{},{\"id\":2,\"password\":\"8888\",\"cabid\":\"0\",\"iserveraddr\":\"127.0.1.9\"}]}");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
		password("8888");
		assertEquals(androidRdp.class.getName(), started(m).getComponent().getClassName());
		assertEquals("127.0.1.9", Options.hostname);
	}

	@Test
	public void joinMeetingOpensTheAppsServerWithItsToken() throws Exception {
		MeetingWebView m = tab();
		started(m);
		tap(m, "加入"); // 项目周会: no password, cabid 1 (Word)
		assertEquals(androidRdp.class.getName(), started(m).getComponent().getClassName());
		assertEquals("127.0.1.1", Options.hostname);
		assertEquals(3389, Options.port);
		assertEquals("mt-0001", Options.directory);
		assertEquals("*", Options.password);
		assertEquals("alice", Options.username);
		assertEquals("", Options.command);
		assertEquals(1, Options.meetingSession);
		assertEquals(1, Options.meetingID);
		assertTrue(Options.joinMeeting);
		assertFalse(Options.startMeeting);
	}

	@Test
	public void failedMeetingCreationReturnsToListWithError() throws Exception {
		MeetingWebView m = tab();
		started(m);
		tap(m, "开始");
		Intent rdp = started(m);
		// the app whose winappid is the meeting's cabid
		assertEquals("127.0.1.1", Options.hostname);
		assertTrue(Options.command.contains("WINWORD.EXE"));
		assertTrue(Options.startMeeting);
		ActivityController<androidRdp> c = desktop(rdp);
		TestEnv.gateway().send("alice", "MEETINGFAIL");
		TestEnv.next(c.get(), MeetingWebView.class, 10000);
		assertEquals("会议创建失败", ShadowToast.getTextOfLatestToast());
		assertTrue(Constants.is_meeting_create);
	}

	@Test
	public void backOnListAsksLogoutElsewhereGoesBack() throws Exception {
		MeetingWebView m = tab();
		ShadowWebView w = shadowOf(m.web);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		w.pushEntryToHistory(PAGE); // as the WebView records the pages it shows
		w.getWebViewClient().onReceivedError(m.web, -1, "", Constants.serverAddr + "/meetinglist.sac");
		w.pushEntryToHistory(w.getLastLoadedUrl());
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, w.getGoBackInvocations());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != before);
		assertEquals("确定要注销并退出吗？", shadowOf(d).getMessage().toString());
		yes(d);
		assertTrue(Constants.mainActivity.isFinishing());
	}

	@Test
	public void listItemsPastTheEndOrWithoutServerStartNothing() throws Exception {
		MeetingWebView m = tab();
		started(m);
		int toasts = ShadowToast.shownToastCount();
		tap(m, "meeting_list.html?act=start&id=9");
		assertEquals(toasts, ShadowToast.shownToastCount());
		// a list whose meeting has no server
		m.web.loadUrl("javascript:list={content:[{id:7,password:'',cabid:'1',iserveraddr:'',cabport:3389,token:'t',sessionid:7}]}");
		tap(m, "加入");
		assertEquals("无效的会议", ShadowToast.getTextOfLatestToast());
		assertNull(started(m));
	}
}
