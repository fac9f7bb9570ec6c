package rdp.android.androidRdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.api.talririo.Config;
import com.api.talririo.R;
import com.api.talririo.TestEnv;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RdpToolbarTest {
	private androidRdp rdp;

	@After
	public void end() throws Exception {
		Session.end();
	}

	private void click(int id) {
		rdp.findViewById(id).performClick();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private boolean imeShown() {
		return shadowOf((InputMethodManager) rdp.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	public void toolbarPinsZoomsHidesTypesSwitchesListsWritesAndCloses() throws Exception {
		rdp = Session.open("Word");
		RdesktopCanvas c = rdp.rdpCanvas;
		// the keyboard keeps the last click above it: a double click low on the screen, then a move
		Session.doubleTap(90, 400);
		Session.touch(MotionEvent.ACTION_DOWN, 200, 100);
		Session.touch(MotionEvent.ACTION_MOVE, 200, 130);
		Session.touch(MotionEvent.ACTION_UP, 200, 130);
		click(R.id.ic_kbrd);
		assertTrue(imeShown());
		assertEquals(-336, c.getBackgroundPosition().y, 1); // 400 - 640 / 10
		click(R.id.ic_kbrd);
		assertFalse(imeShown());
		assertEquals(0, c.getBackgroundPosition().y);
		click(R.id.ic_pin); // the keyboard button left the screen movable
		assertEquals(rdp.getString(R.string.androidRdp_locked_screen), toast());
		click(R.id.ic_pin);
		assertEquals(rdp.getString(R.string.androidRdp_move_screen), toast());
		click(R.id.ic_quickzoom);
		assertEquals(1f, c.getScale(), 0.01f);
		click(R.id.ic_hidebar);
		assertEquals(View.INVISIBLE, rdp.findViewById(R.id.top_menu).getVisibility());
		assertEquals(View.VISIBLE, rdp.findViewById(R.id.ic_showbar).getVisibility());
		click(R.id.ic_showbar);
		assertEquals(View.VISIBLE, rdp.findViewById(R.id.top_menu).getVisibility());
		click(R.id.ic_cursor);
		assertEquals(rdp.getString(R.string.androidRdp_switch_cursor), toast());
		assertTrue(Options.cursor);
		assertEquals(new android.graphics.Point(c.screen_width / 2, c.screen_height / 2), c.getCursorPosition()); // centred
		click(R.id.ic_cursor);
		assertEquals(rdp.getString(R.string.androidRdp_switch_touch), toast());
		assertFalse(Options.cursor);
		Session.idle(500);
		Session.mark();
		click(R.id.ic_plist);
		click(R.id.ic_handwriting);
		assertEquals(rdp.getString(R.string.androidRdp_enter_handwriting), toast());
		Session.touch(MotionEvent.ACTION_DOWN, 100, 100);
		Session.touch(MotionEvent.ACTION_MOVE, 150, 100);
		Session.touch(MotionEvent.ACTION_UP, 150, 100);
		click(R.id.ic_handwriting);
		assertEquals(rdp.getString(R.string.androidRdp_exit_handwriting), toast());
		assertEquals(Arrays.asList("PLIST", "mouse 9000 100 100", "mouse 800 150 100", "mouse 1000 150 100"), Session.got(4));
		click(R.id.ic_close);
		assertEquals(rdp.getString(R.string.disconnect_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
