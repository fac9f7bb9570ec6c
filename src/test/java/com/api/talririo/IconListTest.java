/*
 * Robolectric tests of the app-tile tab that is shown once alice has logged in. Every test calls
 * alice() first. It logs in through TestEnv, keeps the main activity, the tab and its grid in
 * fields, waits for and closes the startup certificate dialog, and empties the queue of started
 * activities. The helpers then find tiles by their label text and dialogs by title, starting from
 * the newest shown dialog. They also read context-menu titles and take started intents one at a
 * time. Each test drives a tap, button or menu item and checks the static Options fields, the
 * intent that was started, dialogs, toasts or the fake gateway's records.
 */
package com.api.talririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;

/** The ICAB tab (IconList): tiles, taps, long-press menu, buttons, options menu, logo, video. */
@RunWith(RobolectricTestRunner.class)
public class IconListTest {
	/**
	 * These three fields are null until alice() sets them, so any helper that reads the grid or
	 * the tab must run after it.
	 */
	private MainFrameActivity main;
	private IconList list;
	private GridView grid;

	/** alice's ICAB tab, once the certificate download it starts with has ended. */
	private void alice() throws Exception {
		main = TestEnv.login("alice", "alice123");
		list = (IconList) main.getCurrentActivity();
		grid = (GridView) list.findViewById(R.id.myGrid);
		// The app starts a certificate download on its own after login, so this waits up to 20 s
		// for its result dialog to show this exact title and message.
		assertTrue("startup certificate download", shows("下载证书", "成功", 20000));
		// Dismissing the dialog stops dialog() from matching it, because dialog() skips dialogs
		// that are no longer showing.
		dialog("下载证书", 0).dismiss();
		// This empty loop drains every intent already started during login, so that started() and
		// assertStarted in a test only see activities the test itself caused.
		while (started() != null)
			;
	}

	/** The latest shown dialog with that title, waiting up to ms for it. */
	static AlertDialog dialog(String title, long ms) {
		// A one-slot array lets the lambda hand out the dialog it found, since a lambda can only
		// capture effectively final locals; if nothing matches in time, the slot stays null.
		AlertDialog[] d = new AlertDialog[1];
		TestEnv.waitFor(() -> {
			// The loop walks a copy from the end, so the most recently shown matching AlertDialog
			// wins over older ones with the same title.
			List<Dialog> all = new ArrayList<>(ShadowDialog.getShownDialogs());
			for (int i = all.size() - 1; i >= 0; i--)
				if (all.get(i) instanceof AlertDialog && all.get(i).isShowing()
						&& title.equals(String.valueOf(shadowOf((AlertDialog) all.get(i)).getTitle()))) {
					d[0] = (AlertDialog) all.get(i);
					return true;
				}
			return false;
		}, ms);
		return d[0];
	}

	/** Whether a dialog with that title and message shows within ms. */
	static boolean shows(String title, String msg, long ms) {
		// The lookup runs inside each poll, so a newer dialog with the same title is picked up on
		// each try, and its message must match exactly.
		return TestEnv.waitFor(() -> {
			AlertDialog d = dialog(title, 0);
			return d != null && msg.equals(message(d));
		}, ms);
	}

	/** Picks an item of the activity's options menu, as its window does. */
	static void menu(Activity a, int id) {
		// The item is routed through the window's options panel, not by calling
		// onOptionsItemSelected directly, so the activity's normal menu dispatch runs.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static String message(AlertDialog d) {
		// String.valueOf turns a missing message into the text "null", so comparisons fail as a
		// mismatch instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Returns the index of the first grid child whose label equals the name; only child views that
	 * exist in the grid are searched.
	 */
	private int tile(String name) {
		for (int i = 0; i < grid.getChildCount(); i++)
			if (name.equals(text(grid.getChildAt(i), R.id.ItemText)))
				return i;
		// Fails the test with the tile name when no label matches.
		throw new AssertionError("no tile " + name);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void tap(String name) {
		int i = tile(name);
		// The child index is passed as both position and row id of the click.
		grid.performItemClick(grid.getChildAt(i), i, i);
	}

	/** Long-presses the tile; returns its context menu's titles and the menu dialog. */
	private AlertDialog longPress(String name, List<String> items) {
		// Only the latest dialog is inspected, and it must carry the tile name as its title. The
		// titles are appended to the caller's list, so a caller that reuses a list clears it
		// first.
		grid.showContextMenuForChild(grid.getChildAt(tile(name)));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(name, String.valueOf(shadowOf(d).getTitle()));
		for (int i = 0; i < d.getListView().getCount(); i++)
			items.add(((MenuItem) d.getListView().getItemAtPosition(i)).getTitle().toString());
		return d;
	}

	/**
	 * Clicks every entry whose title matches, with no view; when none matches, nothing happens and
	 * the test goes on.
	 */
	private static void pick(AlertDialog menu, String title) {
		ListView l = menu.getListView();
		for (int i = 0; i < l.getCount(); i++)
			if (((MenuItem) l.getItemAtPosition(i)).getTitle().toString().equals(title))
				l.performItemClick(null, i, i);
	}

	/** The next activity the app started, whoever started it. */
	private Intent started() {
		TestEnv.waitFor(() -> true, 0);
		return shadowOf(list).getNextStartedActivity();
	}

	private void assertStarted(Class<?> cls) {
		Intent i = started();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
	}

	@Test
	public void tilesShowEachAppWithItsIconNameAndShortDescription() throws Exception {
		alice();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View t = grid.getChildAt(i);
			names.add(text(t, R.id.ItemText));
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) t.findViewById(R.id.ItemImage)).getDrawable();
			// Each tile's icon must be the 72 px wide bitmap.
			assertEquals("the gateway's 72 px icon, not the 48 px stand-in", 72, icon.getBitmap().getWidth());
		}
		// the video first, then by weight
		assertEquals(Arrays.asList("大门监控", "Word", "记事本", "ERP 系统", "服务器桌面"), names);
		// The tile shows the first six characters of the description followed by "...", while the
		// full text appears in the long-press description dialog.
		assertEquals("文字处理，在...", text(grid.getChildAt(1), R.id.ItemDesc));
		assertEquals("记事本", text(grid.getChildAt(2), R.id.ItemDesc));
		// Tile icons are cached on disk under the server host's folder in the app's files
		// directory.
		assertTrue(new File(list.getFilesDir(), "localhost/icon/word.png").length() > 0);
	}

	@Test
	public void tapAppTileStartsSessionWithSiteOptions() throws Exception {
		alice();
		tap("Word");
		assertStarted(androidRdp.class);
		assertEquals("127.0.1.1", Options.hostname);
		assertEquals(3389, Options.port);
		assertEquals("C:\\Program Files\\Microsoft Office\\Office14\\WINWORD.EXE", Options.command);
		assertEquals("C:\\Users\\Public\\Documents", Options.directory);
		assertEquals(1024, Options.width);
		assertEquals(768, Options.height);
		assertTrue(Options.fullscreen);
		assertFalse(Options.autoLogin);
		// The port the session goes through is the gateway's desktop port, held as a string.
		assertEquals(String.valueOf(TestEnv.gateway().deskPort()), Options.sqdPort);
		assertFalse(Options.isUnport);
		assertEquals("localhost", Options.sqdHost);
		assertTrue(Options.use_ssl);
		// The session id from login is passed on to the remote session.
		assertEquals(Constants.session, Options.session);

		// a site that logs in by itself: its password unescaped from the list's XML
		tap("记事本");
		assertStarted(androidRdp.class);
		assertEquals("127.0.1.2", Options.hostname);
		assertEquals("desk", Options.username);
		assertEquals("Desk&123", Options.password);
		assertTrue(Options.autoLogin);
		assertFalse(Options.fullscreen);
		assertEquals(800, Options.width);
	}

	@Test
	public void longPressMenuConnectsShowsDescriptionOrOpensSsoPage() throws Exception {
		alice();
		List<String> items = new ArrayList<>();
		AlertDialog menu = longPress("Word", items);
		// A plain app offers two entries; the SSO app below has a third, between connect and
		// description.
		assertEquals(Arrays.asList("连接", "查看描述"), items);
		pick(menu, "查看描述");
		AlertDialog desc = dialog("描述", 1000);
		assertEquals("文字处理，在远程服务器上编辑文档", message(desc));
		desc.dismiss();

		// A fresh list is passed because only the menu dialog is needed here.
		pick(longPress("Word", new ArrayList<>()), "连接");
		assertStarted(androidRdp.class);
		assertEquals("127.0.1.1", Options.hostname);

		items.clear();
		menu = longPress("ERP 系统", items);
		assertEquals(Arrays.asList("连接", "修改单点登录密码", "查看描述"), items);
		pick(menu, "修改单点登录密码");
		Intent i = started();
		assertEquals(newWebView.class.getName(), i.getComponent().getClassName());
		// The record page URL is built from the server address, the app id and the login session
		// as a cookie parameter.
		assertEquals(TestEnv.server() + "/csbs_sso_pub.sac?action=record&id=5&SSLVPN_CLIENT_COOKIE="
				+ Constants.session, i.getStringExtra("url"));
	}

	@Test
	public void ssoTileNotRecordedOpensRecordPageInsteadOfSession() throws Exception {
		alice();
		tap("ERP 系统");
		Intent i = started();
		assertEquals(newWebView.class.getName(), i.getComponent().getClassName());
		// The tap must start only the record page, with nothing queued after it.
		assertNull("no session before the credentials are recorded", started());
		// The page activity is built from the started intent to check that its WebView really
		// loads that URL.
		newWebView page = Robolectric.buildActivity(newWebView.class, i).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl();
		assertEquals(TestEnv.server() + "/csbs_sso_pub.sac?action=record&id=5&SSLVPN_CLIENT_COOKIE="
				+ Constants.session, url);
		// Opening the record page leaves alice's gateway session live.
		assertTrue(TestEnv.gateway().sessions().contains(Constants.session + " alice live"));
	}

	@Test
	public void buttonsOpenSettingsChangePasswordAndLogout() throws Exception {
		alice();
		list.findViewById(R.id.btn_setting).performClick();
		assertStarted(Config.class);

		list.findViewById(R.id.ChangePassword).performClick();
		Intent i = started();
		assertEquals(newWebView.class.getName(), i.getComponent().getClassName());
		assertEquals(TestEnv.server() + "/changepass.sac?SSLVPN_CLIENT_COOKIE=" + Constants.session,
				i.getStringExtra("url"));

		list.findViewById(R.id.btn_exit).performClick();
		// The logout dialog's title and message come from string resources.
		AlertDialog bye = dialog(list.getString(R.string.logout_title), 1000);
		assertEquals(list.getString(R.string.logout_hint), message(bye));
		bye.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming logout finishes the main activity, not only this tab.
		assertTrue(TestEnv.waitFor(main::isFinishing, 1000));
	}

	@Test
	public void menuOpensHelpAboutAndWakesOfficePc() throws Exception {
		alice();
		// A RoboMenu is filled directly because menu() exposes no menu to inspect for item
		// visibility.
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertTrue("alice has an office PC", menu.findItem(R.id.itemStartOfficePC).isVisible());

		menu(list, R.id.itemHelp);
		assertStarted(Help.class);

		menu(list, R.id.itemAbout);
		assertEquals("版本 1.1.0-" + Constants.date, message(dialog("关于", 1000)));

		menu(list, R.id.itemStartOfficePC);
		// The wake request reaches the gateway carrying the office PC's hardware address.
		assertEquals("00:1A:2B:3C:4D:5E", TestEnv.gateway().lastWake());
		assertEquals("开机请求已发送", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoTilePlaysInVlcOrInTheAppsOwnPlayer() throws Exception {
		alice();
		String uri = "rtsp://127.0.0.1:8554/live?stream=1&quality=low";
		// this phone has no VLC: the app's own player takes the stream
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("大门监控");
		Intent i = started();
		assertEquals(rtspActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(uri, i.getStringExtra("URI"));
		// Building the player from the intent checks that it starts with that URI.
		Robolectric.buildActivity(rtspActivity.class, i).setup();

		ComponentName vlc = new ComponentName("org.videolan.vlc.android",
				"org.videolan.vlc.android.MediaLibraryActivity");
		// Registering the external player with a VIEW filter makes it resolvable, so the second
		// tap must target it explicitly.
		shadowOf(list.getPackageManager()).addActivityIfNotPresent(vlc);
		shadowOf(list.getPackageManager()).addIntentFilterForActivity(vlc, new IntentFilter(Intent.ACTION_VIEW));
		tap("大门监控");
		i = started();
		assertEquals(vlc, i.getComponent());
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(uri, i.getStringExtra("URI"));
	}

	@Test
	public void customLogoIsFetchedAndShownOnTheLoginScreen() throws Exception {
		alice();
		File logo = new File(new Logo().GetLogofilePath(list));
		// The logo is fetched in the background after login, so this waits up to 10 s for a
		// non-empty file.
		assertTrue(TestEnv.waitFor(() -> logo.length() > 0, 10000));
		// A new login screen is built so it reads the stored logo when created.
		TalririoLogin login = Robolectric.buildActivity(TalririoLogin.class).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) login.findViewById(R.id.iapplogo)).getDrawable();
		assertEquals(240, shown.getBitmap().getWidth());
	}

	@Test
	public void lowMemoryAsksBeforeStartingSession() throws Exception {
		alice();
		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		low.lowMemory = true;
		// The shadow activity manager now reports low memory to anything that asks for memory
		// info.
		shadowOf((ActivityManager) list.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);

		tap("Word");
		AlertDialog ask = dialog("Continue?", 1000);
		assertTrue(message(ask).startsWith("Android reports low system memory."));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining leaves nothing started.
		assertNull("no session after No", started());

		tap("Word");
		// The same tap followed by Yes starts the session.
		dialog("Continue?", 1000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertStarted(androidRdp.class);
	}
}
