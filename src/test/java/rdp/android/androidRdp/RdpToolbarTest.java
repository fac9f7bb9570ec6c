/*
 * Robolectric tests for the toolbar's buttons and its two popup menus. One is the grid menu opened
 * from the show-bar button when TOOLBAR_STYLE is 1, and the other is the side popup opened by a
 * swipe in from the left edge. Each test opens the "Word" tile, clicks views by id or picks popup
 * items by position with item(), and then checks toasts, the Options flags, the IME state, shared
 * preferences and the lines the desktop got. The stock keyboard is driven by stock(), which finds
 * a key by its first code and taps its centre.
 */
package rdp.android.androidRdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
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
		// Reads whether the soft keyboard is shown from the shadow InputMethodManager.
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
		// Quick zoom goes from the fitted scale to 1:1.
		click(R.id.ic_quickzoom);
		assertEquals(1f, c.getScale(), 0.01f);
		// Hiding the bar leaves only the show-bar button visible.
		click(R.id.ic_hidebar);
		assertEquals(View.INVISIBLE, rdp.findViewById(R.id.top_menu).getVisibility());
		assertEquals(View.VISIBLE, rdp.findViewById(R.id.ic_showbar).getVisibility());
		click(R.id.ic_showbar);
		assertEquals(View.VISIBLE, rdp.findViewById(R.id.top_menu).getVisibility());
		// Cursor mode turns Options.cursor on and puts the pointer at the centre of the screen.
		click(R.id.ic_cursor);
		assertEquals(rdp.getString(R.string.androidRdp_switch_cursor), toast());
		assertTrue(Options.cursor);
		assertEquals(new android.graphics.Point(c.screen_width / 2, c.screen_height / 2), c.getCursorPosition()); // centred
		click(R.id.ic_cursor);
		assertEquals(rdp.getString(R.string.androidRdp_switch_touch), toast());
		assertFalse(Options.cursor);
		Session.settle();
		// The process-list button sends PLIST at once, which is the first of the four expected
		// lines.
		click(R.id.ic_plist);
		click(R.id.ic_handwriting);
		assertEquals(rdp.getString(R.string.androidRdp_enter_handwriting), toast());
		// In handwriting mode a drag is sent as press, move and release at unscaled screen points,
		// from (100, 100) to (150, 100), not divided by the 1.778 scale.
		Session.touch(MotionEvent.ACTION_DOWN, 100, 100);
		Session.touch(MotionEvent.ACTION_MOVE, 150, 100);
		Session.touch(MotionEvent.ACTION_UP, 150, 100);
		click(R.id.ic_handwriting);
		assertEquals(rdp.getString(R.string.androidRdp_exit_handwriting), toast());
		assertEquals(Arrays.asList("PLIST", "mouse 9000 100 100", "mouse 800 150 100", "mouse 1000 150 100"), Session.got(4));
		click(R.id.ic_close);
		assertEquals(rdp.getString(R.string.disconnect_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** The item at pos of the popup menu the activity showed last. */
	private void item(int pos) {
		// Robolectric keeps the most recent popup window the activity showed.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		Session.idle(50);
		// The grid is the first child of the popup's content view.
		GridView g = (GridView) ((ViewGroup) w.getContentView()).getChildAt(0);
		g.setSelection(pos); // scrolled to, when the popup is too short for it
		Session.idle(50);
		// A GridView has child views only for its visible items, so the child index is pos minus
		// the first visible position. Picking an item closes the popup.
		g.performItemClick(g.getChildAt(pos - g.getFirstVisiblePosition()), pos, pos);
		assertFalse(w.isShowing());
	}

	@Test
	public void gridPopupMenuSwitchesModesTypesListsZoomsAndQuits() throws Exception {
		rdp = Session.open("Word", Config.TOOLBAR_STYLE, "1");
		assertEquals(View.INVISIBLE, rdp.findViewById(R.id.top_menu).getVisibility());
		// Picks the seven grid items in turn. Item 0 turns cursor mode on, item 1 turns it off and
		// item 2 shows the IME. The checks after the loop show that the others send PLIST, show
		// the zoomer, show the stock keyboard, which item(5) opens in the last test, and ask to
		// disconnect.
		for (int i = 0; i < 7; i++) {
			click(R.id.ic_showbar);
			item(i);
			if (i < 2)
				assertEquals(i == 0, Options.cursor);
			if (i == 2)
				assertTrue(imeShown());
		}
		// Of all seven items, only the process list sends a line.
		assertEquals(Arrays.asList("PLIST"), Session.got(1));
		assertEquals(View.VISIBLE, rdp.zoomer.getVisibility());
		assertEquals(View.VISIBLE, rdp.findViewById(R.id.keyboard_view).getVisibility());
		assertEquals(rdp.getString(R.string.disconnect_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** A swipe in from the screen's left edge (the side popup's default side). */
	private void edge(int pos) {
		// Starts 5 px from the left edge and moves 35 px inward to open the side popup.
		Session.touch(MotionEvent.ACTION_DOWN, 5, 300);
		Session.touch(MotionEvent.ACTION_MOVE, 40, 300);
		Session.touch(MotionEvent.ACTION_UP, 40, 300);
		Session.settle();
		item(pos);
	}

	private void keys(int... ids) {
		// Clicks buttons in the side popup's key panel, which item 6 opens.
		for (int id : ids)
			rdp.windowKeyspop.getContentView().findViewById(id).performClick();
	}

	@Test
	public void edgePopupSendsTabsTogglesItsModesAndFunctionKeys() throws Exception {
		rdp = Session.open("Word");
		edge(0);
		// Item 0 sends control (1d), shift (2a) and f, pressed in that order and released in
		// reverse. Item 1 is the same without shift, and item 7 wraps 3e in alt (38).
		assertEquals(Arrays.asList("key 0 1d", "key 0 2a", "key 0 f", "key c000 f", "key c000 2a", "key c000 1d"), Session.got(6));
		edge(1);
		assertEquals(Arrays.asList("key 0 1d", "key 0 f", "key c000 f", "key c000 1d"), Session.got(4));
		edge(7);
		assertEquals(Arrays.asList("key 0 38", "key 0 3e", "key c000 3e", "key c000 38"), Session.got(4));
		edge(2);
		// Item 2 turns the magnifier on together with cursor mode.
		assertTrue(Options.showMagnifier && Options.cursor);
		edge(3); // handwriting ends the magnifier
		assertEquals(rdp.getString(R.string.androidRdp_enter_handwriting), toast());
		assertFalse(Options.showMagnifier || Options.cursor);
		edge(4);
		edge(5);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(rdp);
		// After items 4 and 5, both the voice and the autokbd preferences are true.
		assertTrue(sp.getBoolean("voice", false) && sp.getBoolean("autokbd", false));
		edge(6);
		// Shift wraps F11 and is released after it, so F12 goes out bare. Control and alt wrap
		// Delete the same way. The two Windows clicks yield one pair, and Delete and Windows carry
		// flags 100 and c100. The second shift and scroll lock add no lines, and Escape goes out
		// bare.
		keys(R.id.button_shift, R.id.button_f11, R.id.button_f12, R.id.button_control, R.id.button_alt, R.id.button_delete,
				R.id.button_windows, R.id.button_windows, R.id.button_shift, R.id.button_scroll_lock, R.id.button_escape);
		assertEquals(Arrays.asList("key 0 2a", "key 0 57", "key c000 57", "key c000 2a", "key 0 58", "key c000 58",
				"key 0 1d", "key 0 38", "key 100 53", "key c100 53", "key c000 38", "key c000 1d", "key 100 5b",
				"key c100 5b", "key 0 1", "key c000 1"), Session.got(16));
		// A touch on the panel's content at (1, 1) dismisses the popup.
		rdp.windowKeyspop.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(rdp.windowKeyspop.isShowing());
	}

	/** A tap on the stock keyboard's key with that code. */
	private void stock(int code) {
		KeyboardView kv = (KeyboardView) rdp.findViewById(R.id.keyboard_view);
		for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
			if (k.codes[0] == code) {
				// Aims at the key's centre, offset by the view's padding because key positions are
				// measured inside it.
				float x = kv.getPaddingLeft() + k.x + k.width / 2, y = kv.getPaddingTop() + k.y + k.height / 2;
				long t = android.os.SystemClock.uptimeMillis();
				// A down and an up 50 ms apart make one tap on the key.
				kv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				kv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				return;
			}
		}
		throw new AssertionError("no key " + code);
	}

	@Test
	public void stockKeyboardTypesDigitsLettersAndPrefixes() throws Exception {
		rdp = Session.open("Word", Config.TOOLBAR_STYLE, "1");
		click(R.id.ic_showbar);
		item(5);
		View kv = rdp.findViewById(R.id.keyboard_view);
		assertEquals(View.VISIBLE, kv.getVisibility());
		// -5, -2 and -3 are Keyboard's KEYCODE_DELETE, KEYCODE_MODE_CHANGE and KEYCODE_CANCEL. The
		// eleven codes yield ten lines: -5 sends the e pair, each mode change sends nothing, and
		// cancel sends nothing but hides the keyboard.
		for (int code : new int[] { '6', -10000, -30000, -50000, -5, -101, -2, 'Q', -2, '0', -3 })
			stock(code);
		assertEquals(View.INVISIBLE, kv.getVisibility());
		assertEquals(Arrays.asList("TEXT 6", "TEXT 600", "TEXT 300", "TEXT 00", "key 0 e", "key c000 e", "key 0 1c",
				"key c000 1c", "TEXT Q", "TEXT 0"), Session.got(10));
	}
}
