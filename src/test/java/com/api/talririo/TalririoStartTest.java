/*
 * Checks with one Robolectric test that launching TalririoStart loads the native libraries, shows
 * its start page with a background, and then hands over to the login screen with the server field
 * holding only the scheme.
 */
package com.api.talririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalririoStartTest {
	@Test
	public void startLoadsLibrariesShowsStartLayoutThenLogin() {
		TalririoStart start = Robolectric.buildActivity(TalririoStart.class).setup().get();
		assertTrue(Constants.libloaded);
		LinearLayout page = (LinearLayout) start.findViewById(R.id.TalririoStartPage);
		assertNotNull(page.getBackground());
		// Fails with an AssertionError if TalririoStart starts no TalririoLogin within 3 s.
		TalririoLogin login = TestEnv.next(start, TalririoLogin.class, 3000);
		assertEquals("https://", ((android.widget.EditText) login.findViewById(R.id.ServerEdit)).getText().toString());
	}
}
