/*
 * Robolectric tests for the remote desktop features the host drives: the process list, the window
 * list, the thumbnail gallery, the soft keyboard, the local keyboard switch, the busy warning and
 * sound. Each test opens the "Word" tile through Session, either clicks views or sends host lines
 * such as WNDLIST, KBD or TONE through TestEnv.gateway(), and then checks both the views and the
 * lines the desktop received, which it reads with Session.lines() or Session.got(n). The rdp field
 * holds the activity under test, and Session.end() runs after every test through JUnit's @After.
 */
package rdp.android.androidRdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.api.talririo.Config;
import com.api.talririo.R;
import com.api.talririo.TestEnv;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The desktop's lists and the host's events. */
@RunWith(RobolectricTestRunner.class)
public class RdpHostTest {
	/**
	 * The activity under test, which each test sets from Session.open and which plist() reads.
	 */
	private androidRdp rdp;

	@After
	public void end() throws Exception {
		Session.end();
	}

	/** The process list the desktop sends for the toolbar's list button, once shown. */
	private ListView plist() {
		// Each call sends one PLIST line, which is why the first test expects PLIST three times.
		// The rows fill only after the desktop answers, so the wait needs both the dialog shown
		// and at least one row, for up to 3 s.
		rdp.findViewById(R.id.ic_plist).performClick();
		assertTrue(TestEnv.waitFor(() -> rdp.dlgProcessList.isShowing() && rdp.pListView.getChildCount() > 0, 3000));
		return rdp.pListView;
	}

	private static String name(View row) {
		// Reads the process name from a row's pname text view.
		return ((TextView) row.findViewById(R.id.pname)).getText().toString();
	}

	@Test
	public void processListSelectsEndsAndClosesAllPrograms() throws Exception {
		rdp = Session.open("Word");
		ListView l = plist();
		// Row 0 is Word and row 1 is explorer.exe. The delete button on row 0 sends KILL 0 and
		// closes the dialog.
		assertEquals(2, l.getChildCount());
		assertEquals("explorer.exe", name(l.getChildAt(1)));
		l.getChildAt(0).findViewById(R.id.pdelete).performClick(); // Word ends
		assertTrue(TestEnv.waitFor(() -> !rdp.dlgProcessList.isShowing(), 2000));
		l = plist();
		assertEquals(1, l.getChildCount());
		// A plain item click selects the program, sent as SELECT with its desktop id, and it also
		// closes the dialog.
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertTrue(TestEnv.waitFor(() -> !rdp.dlgProcessList.isShowing(), 2000));
		// The dialog's positive button ends every program: it sends KILLALL and finishes the
		// activity.
		plist();
		((AlertDialog) rdp.dlgProcessList).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestEnv.waitFor(() -> rdp.isFinishing(), 5000));
		// ids are the desktop's list lines: explorer.exe stays 1 after Word's line empties
		assertEquals(Arrays.asList("PLIST", "KILL 0", "PLIST", "SELECT 1", "PLIST", "KILLALL"), Session.lines());
	}

	@Test
	public void windowListShowsEachWindowAndClosesThem() throws Exception {
		rdp = Session.open("Word");
		// WNDLIST carries tab-separated id and title pairs. The expected CLOSEWND lines show that
		// 101 belongs to the Word document and 202 to the calculator title.
		TestEnv.gateway().send("alice", "WNDLIST\t101\t文档1 - Word\t202\t计算器");
		// The list opens as a separate CustomDialogActivity, and TestEnv.next waits up to 5 s for
		// it.
		CustomDialogActivity d = TestEnv.next(rdp, CustomDialogActivity.class, 5000);
		MovieLayout m = (MovieLayout) d.findViewById(R.id.movieLayout);
		assertEquals(2, m.getChildCount());
		assertEquals("计算器", ((TextView) m.getChildAt(1).findViewById(R.id.movie_text)).getText().toString());
		// Closing the first window removes its row, so the calculator moves from index 1 to index
		// 0.
		m.getChildAt(0).findViewById(R.id.closeapp_button).performClick();
		TestEnv.waitFor(() -> m.getChildCount() == 1, 2000);
		assertEquals("计算器", ((TextView) m.getChildAt(0).findViewById(R.id.movie_text)).getText().toString());
		m.getChildAt(0).findViewById(R.id.closeapp_button).performClick();
		// Closing the last window finishes the dialog activity, shows the no-app toast and sets
		// result -1, which is Activity.RESULT_OK.
		assertTrue(TestEnv.waitFor(() -> d.isFinishing(), 2000));
		assertEquals(d.getString(R.string.noappavailable), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, shadowOf(d).getResultCode());
		assertEquals(Arrays.asList("CLOSEWND 101", "CLOSEWND 202"), Session.got(2));
	}

	@Test
	public void galleryShowsAThumbnailRemovedAfterItWasListedWithoutImage() throws Exception {
		rdp = Session.open("Word");
		// Sets up the thumbnail store, then saves one thumbnail and shows the gallery before
		// deleting it, so the gallery has already listed window 7 when its image goes away.
		rdp.jniIniThumbnails();
		rdp.jniSaveWndThumbnail(new byte[] { 7, 0, 0, 0, 0, 0, 0, 0, 'B', 'M', 0 }); // window 7
		rdp.showAppWindows();
		rdp.jniDelWndThumbnail(new byte[] { 7, 0, 0, 0 }); // closed before the gallery drew it
		Session.idle(100);
		ImageView v = (ImageView) rdp.dlgAppWins.findViewById(R.id.gallery_image);
		// The gallery view is still there, but its drawable now holds a null bitmap.
		assertEquals(null, ((BitmapDrawable) v.getDrawable()).getBitmap());
	}

	@Test
	public void hostShowsAndHidesTheKeyboardSwitchesImeWarnsAndPlays() throws Exception {
		rdp = Session.open("Word", Config.AUTOKBD, true, Config.AUTOKBD_PUSH, true, Config.MOVESCREEN, "1");
		RdesktopCanvas c = rdp.rdpCanvas;
		InputMethodManager imm = (InputMethodManager) rdp.getSystemService(Context.INPUT_METHOD_SERVICE);
		Session.touch(MotionEvent.ACTION_DOWN, 100, 100); // the pointer down the screen
		Session.touch(MotionEvent.ACTION_MOVE, 100, 400);
		Session.touch(MotionEvent.ACTION_UP, 100, 400);
		// The pointer's row relative to the scrolled background, which is the remote row it points
		// at. It is compared again after the keyboard has moved the view.
		int y = c.getCursorPosition().y - c.getBackgroundPosition().y;
		Session.settle();
		// With AUTOKBD and AUTOKBD_PUSH set, the host's KBD line is expected to show the soft
		// keyboard.
		TestEnv.gateway().send("alice", "KBD\t100\t200");
		assertTrue(TestEnv.waitFor(() -> shadowOf(imm).isSoftInputVisible(), 3000));
		// the view moved up for the keyboard, and the pointer with it, on the same remote point
		assertTrue(c.getBackgroundPosition().y < -200);
		assertEquals(y, c.getCursorPosition().y - c.getBackgroundPosition().y);
		TestEnv.gateway().send("alice", "NOKBD");
		assertTrue(TestEnv.waitFor(() -> !shadowOf(imm).isSoftInputVisible(), 3000));
		// NOKBD hides the keyboard and puts the background back at its origin.
		assertEquals(new Point(0, 0), c.getBackgroundPosition());
		TestEnv.gateway().send("alice", "LOCALKB");
		// LOCALKB sends two keys, 1d then 39. They are pressed in that order and released in
		// reverse, each press with flags 0 and each release with c000.
		assertEquals(Arrays.asList("key 0 1d", "key 0 39", "key c000 39", "key c000 1d"), Session.got(4));
		TestEnv.gateway().send("alice", "NETBUSY");
		// NETBUSY is answered with a toast, which the test checks by polling for up to 3 s.
		assertTrue(TestEnv.waitFor(() -> rdp.getString(R.string.androidRdp_netbusy).equals(ShadowToast.getTextOfLatestToast()), 3000));
		AtomicInteger played = new AtomicInteger();
		// Counts every byte the shadow AudioTrack is given. The listener is static, so it is
		// removed in the finally block.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			TestEnv.gateway().send("alice", "TONE\t8000\t1\t16\t100");
			// TONE gives rate, channels, bits and milliseconds: 8000 samples/s × 0.1 s × 1 channel
			// × 2 bytes = 1600 bytes.
			assertTrue(TestEnv.waitFor(() -> played.get() == 1600, 3000)); // 100 ms of 16-bit mono
			assertEquals(1, rdp.sndPlayer.trackplayer.getChannelCount());
			rdp.sndPlayer.closeAudioTrack(); // its thread ends; opened again, the player plays again
			assertTrue(TestEnv.waitFor(() -> !rdp.sndPlayer.threadrunning, 3000));
			rdp.sndPlayer.openAudioTrack(8000, 1, 16);
			TestEnv.gateway().send("alice", "TONE\t8000\t1\t16\t100");
			// The second tone adds another 1600 bytes, so the total reaches 3200 only if the
			// reopened track plays.
			assertTrue(TestEnv.waitFor(() -> played.get() == 3200, 3000));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}
}
