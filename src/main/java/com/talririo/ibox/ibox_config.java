/*
 * Shows the iBox preference screen from an XML resource and keeps image-compression settings in
 * the default shared preferences. onCreate writes the current quality and size ratio into the
 * summary of the compressArg seek-bar preference. The running instance is published in
 * IboxConstants.ibox_configActivity and cleared in onDestroy. checkIboxDefaultConf seeds the
 * compression defaults when quality has no usable value.
 */
package com.talririo.ibox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.api.talririo.R;

public class ibox_config extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	 /** the option of image clarity */
	 public static final String QUALITY = "quality";
	  /** the ratio between origin image and transfered image */
	 public static final String SIZERATIO = "sizeratio";
	 /**image compress flag*/
	 public static final String COMPRESS="imageCompress";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ibox_settings);
		IboxConstants.ibox_configActivity = this;		
		
		/**show current picture-compress value on View*/

		int valueQ = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(ibox_config.QUALITY, 80);
		int valueSR = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(ibox_config.SIZERATIO, 100);
		String cqValue = getResources().getString(R.string.clarity) + valueQ
				+ "%  " + getResources().getString(R.string.size) + ":"
				+ valueSR + "%";
		// The compressArg entry must be a SeekBarPreference in the XML, or the cast throws. With
		// nothing stored the summary reads the clarity label, "80%  ", the size label and ":100%".
		SeekBarPreference spbCompArg = (SeekBarPreference) findPreference("compressArg");
		spbCompArg.setSummary(cqValue);
		

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	/**
	 * check if the default preferences is set
	 * @param _ctx
	 */
	public static void checkIboxDefaultConf(Context _ctx) {
		int valueQ = PreferenceManager.getDefaultSharedPreferences(_ctx)
				.getInt(ibox_config.QUALITY, 0);
		// A stored quality of 0 counts as unset too, so it is also overwritten with compression
		// on, quality 80 and size ratio 100; commit writes the values before returning.
		if (valueQ==0) {
			SharedPreferences.Editor speCompress;
			speCompress = PreferenceManager.getDefaultSharedPreferences(_ctx)
					.edit();
			speCompress.putBoolean(ibox_config.COMPRESS, true);
			speCompress.putInt(ibox_config.QUALITY, 80);
			speCompress.putInt(ibox_config.SIZERATIO, 100);
			speCompress.commit();
		}
	}

	@Override 
	public void onResume () 
	{		
		super.onResume();
	}	
	@Override 
	public void onPause () 
	{
		super.onPause();
	}
	@Override 
	public void onDestroy() 
	{
		super.onDestroy();
		IboxConstants.ibox_configActivity = null;
	}
}
