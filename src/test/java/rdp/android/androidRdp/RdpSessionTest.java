/*
 * Robolectric tests for the life of one remote session: opening from a tile, the connect dialog,
 * refused logins, cancelling, closing, rotation, a remote file opened from the file box, and what
 * the surface draws. Tests start the activity through Session.tap, Session.open or Session.tile
 * after Session.login, follow it through the connect dialog to a visible canvas, and read the
 * lines sent to the desktop. The first of those lines is the OPEN line with host, port,
 * credentials and program. The controller in Session.ctl drives lifecycle steps such as a
 * configuration change and destroy. Static state shared with the app, namely Common.rdpThread,
 * Common._rdpActivity and the default uncaught exception handler, is set or checked directly.
 */
package rdp.android.androidRdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.api.talririo.Config;
import com.api.talririo.R;
import com.api.talririo.TestEnv;

import device.Surfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RdpSessionTest {
	@After
	public void end() throws Exception {
		Session.end();
	}

	@Test
	public void tileOpensItsSiteWithConnectDialogThenScreenAndToolbar() throws Exception {
		androidRdp rdp = Session.tap("Word");
		// Right after the tap, the connect progress dialog is the latest dialog.
		Dialog pd = ShadowDialog.getLatestDialog();
		assertEquals(rdp.getString(R.string.connect_title), shadowOf(pd).getTitle());
		// The session counts as connected once the input handler exists and the dialog has closed.
		assertTrue(TestEnv.waitFor(() -> rdp.inputHandler != null && !pd.isShowing(), 10000));
		// The three spaces after the port hold two empty credential fields, followed by the
		// program path.
		assertEquals("OPEN 127.0.1.1 3389   C:\\Program Files\\Microsoft Office\\Office14\\WINWORD.EXE", Session.lines().get(0));
		assertTrue(rdpjni.cyimeOK());
		assertEquals(View.VISIBLE, rdp.rdpCanvas.getVisibility());
		// The backing bitmap is created at the session width taken from Options.
		assertEquals(Options.width, rdp.rdpCanvas.backstore.mbitmap.getWidth());
		assertEquals(View.VISIBLE, rdp.findViewById(R.id.top_menu).getVisibility());
	}

	@Test
	public void refusedCredentialsTryAgainThenConnectFailedEndsTheActivity() throws Exception {
		androidRdp rdp = tap2("服务器桌面");
		// Waits until the latest alert is no longer the progress dialog, which means the failure
		// message has replaced it.
		assertTrue(TestEnv.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rdp.getString(R.string.connect_failed), shadowOf(d).getMessage().toString());
		long opens = Session.lines().stream().filter(l -> l.startsWith("OPEN 127.0.1.4 3392 admin old-pass")).count();
		// At least two OPEN lines with the same credentials show that the connection was tried
		// again after the refusal.
		assertTrue(opens >= 2);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.waitFor(() -> rdp.isFinishing(), 2000));
	}

	@Test
	public void cancelWhileConnectingEndsTheActivityWithoutSession() throws Exception {
		// the previous session's thread still ending holds the new one before it connects
		CountDownLatch ending = new CountDownLatch(1);
		// A thread blocked on the latch is placed in Common.rdpThread, as if a previous session's
		// thread were still running when the tile is tapped.
		Common.rdpThread = new Thread(() -> {
			try {
				ending.await();
			} catch (InterruptedException e) {
			}
		});
		Common.rdpThread.start();
		androidRdp rdp = Session.tap("Word");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Cancelling the connect dialog finishes the activity and shows the canceled toast.
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(TestEnv.waitFor(() -> rdp.isFinishing(), 2000));
		assertEquals(rdp.getString(R.string.connection_canceled), ShadowToast.getTextOfLatestToast());
		// Releasing the latch lets the blocked thread end. The canvas thread then ends too, and no
		// line has been sent at all.
		ending.countDown();
		assertTrue(TestEnv.waitFor(() -> !rdp.rdpCanvas.t.isAlive(), 5000));
		assertEquals(0, Session.lines().size());
	}

	@Test
	public void closeAsksThenSendsByeAndEnds() throws Exception {
		androidRdp rdp = Session.open("Word");
		rdp.findViewById(R.id.ic_close).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rdp.getString(R.string.disconnect_hint), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The condition is never true, so this is a plain 300 ms wait after the negative button.
		TestEnv.waitFor(() -> false, 300);
		assertTrue(rdpjni.cyimeOK());
		rdp.findViewById(R.id.ic_close).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.waitFor(() -> rdp.isFinishing(), 5000));
		assertTrue(TestEnv.waitFor(() -> Session.lines().contains("BYE"), 5000));
		assertEquals("BYE", Session.lines().get(Session.lines().size() - 1));
		// Driving the lifecycle through to destroy clears Common._rdpActivity.
		Session.ctl.pause().stop().destroy();
		assertEquals(null, Common._rdpActivity);
	}

	@Test
	public void endingWhileADoubleTapIsCountedDownLeavesNoTimerRunning() throws Exception {
		androidRdp rdp = Session.open("Word");
		List<Throwable> crashed = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from every thread instead of letting them pass. The previous handler
		// is restored in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((th, e) -> crashed.add(e));
		try {
			Session.doubleTap(90, 180); // the ring counts down about 400 ms before the click
			// When task1 is set, the countdown after the tap is running at the moment the activity
			// finishes.
			assertTrue(TestEnv.waitFor(() -> rdp.rdpCanvas.task1 != null, 2000));
			rdp.finish();
			Session.ctl.pause().stop().destroy();
			// 800 ms is twice the countdown, which gives a timer left running the time to fire.
			Session.idle(800);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(h);
		}
		assertEquals(new ArrayList<Throwable>(), crashed);
		assertEquals(20, AbstractBitmapData.Tick);
	}

	@Test
	public void rotationKeepsTheSessionAndRefitsTheScreen() throws Exception {
		androidRdp rdp = Session.open("Word");
		RdesktopCanvas c = rdp.rdpCanvas;
		assertEquals(360, c.screen_width);
		// Switching to landscape through the controller keeps the same activity instance and sends
		// no BYE.
		RuntimeEnvironment.setQualifiers("+land");
		Session.ctl.configurationChange(rdp.getResources().getConfiguration());
		assertTrue(Session.ctl.get() == rdp && Constants.landscape);
		// The screen width changes from 360 to 640, and the 640-wide desktop then fits at scale 1.
		assertEquals(640, c.screen_width);
		assertEquals(1.0f, c.getScale(), 0.01f);
		assertTrue(rdpjni.cyimeOK());
		assertFalse(Session.lines().contains("BYE"));
	}

	@Test
	public void remoteOpenFromIboxRunsTheDownloadOnTheFirstAppWithAPassword() throws Exception {
		Session.login(1);
		// The command runs the download program on the file-box address built from the server
		// address and the session.
		String cmd = "%ProgramFiles%\\download\\DownLoadDLG.exe " + com.api.talririo.Constants.serverAddr
				+ "/ibox_file.sac?session=" + com.api.talririo.Constants.session + "&file=%2F";
		com.api.talririo.Constants.icabActivity.rdpOpenRemoteFile(cmd);
		Session.screen(Session.started(Session.list));
		// The first OPEN uses the first app's host and stored credentials, with the command
		// appended as the program.
		assertEquals("OPEN 127.0.1.2 3390 desk Desk&123 " + cmd, Session.lines().get(0));
		assertTrue(rdpjni.cyimeOK());
	}

	@Test
	public void surfaceShowsTheDesktopFittedAndTheCursorAtThePointer() throws Exception {
		androidRdp rdp = Session.open("Word", Config.MOVESCREEN, "1");
		RdesktopCanvas c = rdp.rdpCanvas;
		Bitmap desk = c.backstore.mbitmap;
		// k is the fitted scale, so a desktop point (x, y) is drawn at (x × k, y × k).
		float k = c.getScale();
		Session.touch(MotionEvent.ACTION_DOWN, 100, 300); // the pointer follows one finger
		Session.touch(MotionEvent.ACTION_MOVE, 200, 400);
		Session.touch(MotionEvent.ACTION_UP, 200, 400);
		Session.idle(300);
		Bitmap s = ((Surfaces) Shadow.extract(c)).shown();
		// Scans screen row y for the reddest pixel between x 150 and x 199, which should be the
		// grid line at desktop x 100, that is 100 × 1.778 ≈ 178 at the fitted scale.
		int y = (int) (150 * k), line = 0;
		assertEquals(desk.getPixel(50, 150), s.getPixel((int) (50 * k), y));
		for (int x = 150; x < 200; x++) // the desktop's grid line at x 100
			if (Color.red(s.getPixel(x, y)) > Color.red(s.getPixel(line, y)))
				line = x;
		assertEquals(100 * k, line, 1.5f);
		Point p = c.getCursorPosition();
		assertEquals(new Point(100, 100), p);
		// Only fully opaque arrow pixels are compared, because translucent ones mix with the
		// desktop beneath them.
		Bitmap arrow = c.backstore.mbitmapCursor;
		for (int i = 0; i < arrow.getWidth(); i++) // drawn 4 px left of and 2 above the pointer
			for (int j = 0; j < arrow.getHeight(); j++)
				if (Color.alpha(arrow.getPixel(i, j)) == 255)
					assertEquals(arrow.getPixel(i, j), s.getPixel(p.x - 4 + i, p.y - 2 + j));
	}

	/**
	 * Logs in as user 2 and then opens the named tile.
	 */
	private static androidRdp tap2(String name) throws Exception {
		Session.login(2);
		return Session.tile(name);
	}
}
