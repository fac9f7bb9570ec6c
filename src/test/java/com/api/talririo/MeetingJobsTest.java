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

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;

/** The IMEETING tab: the list page, starting and joining a meeting, Back, and a meeting's end. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {
	private static final String PAGE = "file:///android_asset/meeting_list.html";

	/** Logs alice in and taps the IMEETING tab. */
	private static MeetingWebView tab() throws Exception {
		MainFrameActivity main = TestEnv.login("alice", "alice123");
		main.getTabWidget().getChildTabViewAt(2).performClick(); // ICAB, IBOX, IMEETING
		return (MeetingWebView) main.getCurrentActivity();
	}

	/** What the page gets from meetinglist.sac with the cookies the app set for the server. */
	private static String list() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.serverAddr + "/meetinglist.sac").openConnection();
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(Constants.serverAddr));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The list index of the meeting with that id, or the list's length. */
	private static int index(String list, int id) throws Exception {
		JSONArray a = new JSONObject(list).getJSONArray("content");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getInt("id") == id)
				return i;
		return a.length();
	}

	/** Taps a list link as the page makes it; the page answers sendListToAndroid() with the list. */
	private static void tap(MeetingWebView m, String act, int index, String list) throws Exception {
		ShadowWebView w = shadowOf(m.web);
		assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(m.web, PAGE + "?act=" + act + "&id=" + index));
		assertEquals("javascript:sendListToAndroid()", w.getLastLoadedUrl());
		Object js = w.getJavascriptInterface("MeetingWebView");
		Method set = js.getClass().getMethod("setMeetingList", String.class);
		set.setAccessible(true);
		set.invoke(js, list);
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
		ShadowWebView w = shadowOf(m.web);
		assertEquals(PAGE, w.getLastLoadedUrl());
		w.getWebViewClient().onPageFinished(m.web, PAGE);
		assertEquals("javascript:init(\"" + Constants.serverAddr + "\",\"" + Constants.session + "\")", w.getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(Constants.serverAddr).contains("SSLVPN_CLIENT_COOKIE=" + Constants.session));
		assertTrue(list().contains("项目周会"));
		// the page has what the app calls and asks with the cookie
		String page = new String(m.getAssets().open("meeting_list.html").readAllBytes(), StandardCharsets.UTF_8);
		for (String s : new String[] { "function init(", "function reflesh(", "function sendListToAndroid(",
				"MeetingWebView.setMeetingList(", "/meetinglist.sac", "withCredentials = true", "?act=" })
			assertTrue(s, page.contains(s));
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
		String l = list();
		int i = index(l, 2); // 方案评审: password 8888, cabid 0
		started(m);
		tap(m, "start", i, l);
		password("1234");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		tap(m, "start", i, l);
		password("");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertNull(started(m));
		Options.joinMeeting = true; // as an earlier joined meeting leaves it
		tap(m, "start", i, l);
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
		assertFalse(list().contains("方案评审"));
	}

	@Test
	public void joinMeetingOpensTheAppsServerWithItsToken() throws Exception {
		MeetingWebView m = tab();
		String l = list();
		started(m);
		tap(m, "join", index(l, 1), l); // 项目周会: no password, cabid 1 (Word)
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
		String l = list();
		started(m);
		tap(m, "start", index(l, 1), l);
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
		String l = list();
		started(m);
		int toasts = ShadowToast.shownToastCount();
		tap(m, "start", index(l, -1), l);
		assertEquals(toasts, ShadowToast.shownToastCount());
		tap(m, "join", 0, "{\"content\":[{\"id\":7,\"password\":\"\",\"cabid\":\"1\",\"iserveraddr\":\"\","
				+ "\"cabport\":3389,\"token\":\"t\",\"sessionid\":7}]}");
		assertEquals("无效的会议", ShadowToast.getTextOfLatestToast());
		assertNull(started(m));
	}
}
