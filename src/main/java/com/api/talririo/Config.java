/*
 * A settings screen built from the settings resource, plus the preference key names and a
 * first-run routine that writes default values. While the screen is open it listens for preference
 * changes and keeps one rule: when movescreen is "1", scrollmode is stored as false and its
 * checkbox is disabled. It checks this rule when the screen is created and again on each change.
 * It also publishes itself in Constants.configActivity and toggles Constants.background as it
 * gains and loses the foreground.
 */
package com.api.talririo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;

public class Config extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The settings resource must be loaded before findPreference below, or the SCROLLMODE
		// lookup has no preference to find.
		addPreferencesFromResource(R.xml.settings);
		// Other code reaches the open screen through this reference; onDestroy sets it back to
		// null.
		Constants.configActivity = this;

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// This registration is paired with the unregister call in onDestroy.
		settings.registerOnSharedPreferenceChangeListener(this);

		// Scrolling is not available while the screen-move mode is on
		if (settings.getString(Config.MOVESCREEN, "0").equals("1")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(Config.SCROLLMODE, false);
			editor.commit();
			CheckBoxPreference p = (CheckBoxPreference) findPreference(Config.SCROLLMODE);
			p.setEnabled(false);
		}

	}

	/**
	 * Only MOVESCREEN changes are acted on. The commit of SCROLLMODE made here fires this listener
	 * again with the SCROLLMODE key, and that call is ignored. Switching movescreen away from "1"
	 * re-enables the checkbox but leaves scrollmode stored as false.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if (key.equals(Config.MOVESCREEN)) {
			if (sharedPreferences.getString(Config.MOVESCREEN, "0").equals("1")) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(Config.SCROLLMODE, false);
				editor.commit();
				CheckBoxPreference p = (CheckBoxPreference) findPreference(Config.SCROLLMODE);
				p.setEnabled(false);
			} else {
				CheckBoxPreference p = (CheckBoxPreference) findPreference(Config.SCROLLMODE);
				p.setEnabled(true);
			}
		}
	}

	/**
	 * Preference keys. Some of these values are stored as booleans and others as strings such as
	 * "0" or "1", so each key must be read with the same type it was written with.
	 */
	public static final String PSTBMCACHE = "persistent_bitmap_caching";
	public static final String RDPSOUND = "rdpsound";
	public static final String SCROLLMODE = "scrollmode";
	public static final String AUTOKBD = "autokbd";
	public static final String AUTOKBD_PUSH = "autokbd_push";

	public static final String RDPDISK = "rdpdisk";
	public static final String RDPDISKPATH = "rdpdiskpath";

	public static final String ENCRYPT = "encrypt";
	public static final String LASTCERTOK = "certok";

	public static final String RESOLUTION = "resolution";
	public static final String BPP = "bpp";

	public static final String VIBRATE = "vibrate";
	public static final String VOICE = "voice";
	public static final String MOVESCREEN = "movescreen";
	public static final String LONGPRESS = "longpress";
	public static final String TOOLBAR = "toolbar";

	public static final String TOOLBAR_STYLE = "toolbar_style";
	public static final String RIGHT_TOOLBAR_STYLE = "right_toolbar_style";

	public static final String DOUBLECLICK = "doubleclick";

	/**
	 * Uses a missing RESOLUTION as the first-run marker, because an absent value reads as the
	 * "null" default. On a fresh install it writes every default in one commit, for example
	 * resolution "0", bpp "1" and encrypt true. Once RESOLUTION exists, later calls do nothing.
	 */
	public static void checkDefaultConf(Context _ctx) {
		if (PreferenceManager.getDefaultSharedPreferences(_ctx).getString(
				RESOLUTION, "null").equals("null")) {
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(_ctx)
					.edit();
			e.putString(RESOLUTION, "0");
			e.putString(BPP, "1");
			e.putBoolean(VIBRATE, false);
			e.putBoolean(VOICE, false);
			e.putString(MOVESCREEN, "0");
			e.putString(LONGPRESS, "0");
			e.putBoolean(SCROLLMODE, false);
			e.putBoolean(AUTOKBD, false);
			e.putBoolean(ENCRYPT, true);
			e.putBoolean(LASTCERTOK, false);
			e.putString(TOOLBAR, "0");
			e.putBoolean(RDPSOUND, false);
			e.putBoolean(RDPDISK, false);
			e.putString(RDPDISKPATH, "/sdcard/");
			e.putBoolean(PSTBMCACHE, true);
			e.putString(TOOLBAR_STYLE, "0");
			e.putString(RIGHT_TOOLBAR_STYLE, "1");
			e.putString(DOUBLECLICK, "0");
			e.putBoolean(AUTOKBD_PUSH, false);
			e.commit();
			// This runs only together with the first-run defaults, and it deletes only the direct
			// entries of the cache directory.
			File f = new File("/sdcard/cache");
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				for (File ff : files) {
					ff.delete();
				}
			}
		}
	}

	@Override
	public void onResume() {
		// The flag is cleared before super.onResume, so code reached during resume already sees
		// the screen as being in the foreground.
		Constants.background = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		Constants.background = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The listener is unregistered before the static reference is cleared, so no further
		// change callbacks reach this destroyed screen.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		Constants.configActivity = null;
		super.onDestroy();
	}

}
