/*
 * Preference screen for the VPDN settings that reacts to its own changes. Toggling the vpdnsetting
 * checkbox switches Wi-Fi and the access point on a background thread, and editing the user or
 * password passes both to ApnInterface. On create it registers itself in
 * Constants.loginConfigActivity and as a preferences listener, and on destroy it removes both.
 * Static helpers let other code apply the toggle and seed default values.
 */
package com.api.talririo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class LoginConfig extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	protected void onCreate(Bundle icicle) {
		try{
			super.onCreate(icicle);
			addPreferencesFromResource(R.xml.loginsettings);
			Constants.loginConfigActivity = this;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			prefs.registerOnSharedPreferenceChangeListener(this);
			wificontrol = new WifiAdmin(this);
		}catch (Exception e) {
			e.printStackTrace();
		}					
	}
	
	public static final String VPDNUSERKEY = "vpdn_user";
	public static final String USEVPDNKEY = "vpdnsetting";
	public static final String VPDNUSER = "vpdnuser";
	public static final String VPDNPASS = "vpdnpass";
	/**
	 * Same key as USEVPDNKEY.
	 */
	public static final String USEVPDN = "vpdnsetting";
	public static int threadRunning = 0;
	/**
	 * Set before the worker thread starts and read when the thread runs, so after quick toggles
	 * each thread acts on the latest value.
	 */
	public static boolean UseVpdn = false;
	public WifiAdmin wificontrol;
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try{
			if(key.equals(USEVPDNKEY)){
				CheckBoxPreference vpdn = (CheckBoxPreference) findPreference(USEVPDNKEY);
				if(vpdn.isChecked()){
					openVPDN(this, true);
				}else{
					openVPDN(this, false);
				}				
			}else if(key.equals(VPDNUSER) || key.equals(VPDNPASS)){ 
				// A missing value reads as the string null, and that string is what gets passed
				// on.
				String username= PreferenceManager.getDefaultSharedPreferences(this).getString(VPDNUSER,"null");
				String password= PreferenceManager.getDefaultSharedPreferences(this).getString(VPDNPASS,"null");
				ApnInterface.ChangeNamePass(this, username, password);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}					
	}
	
	public static void openVPDN(final Context ctx, boolean open){
		UseVpdn = open;
		Thread thread = new Thread(){
			public void run(){
				// ctx is the caller's, which stays usable after the screen closes. Locking on the
				// class serializes overlapping toggles.
				synchronized(LoginConfig.class){
					if(UseVpdn){
						// Remembers that Wi-Fi was on before closing it, so turning the setting
						// off can reopen it; a remembered true is not overwritten.
						if(!TalririoLogin.iswifienable){
			    			TalririoLogin.iswifienable = TalririoLogin.wificontrol.WifiState();
			    		}
			    		TalririoLogin.wificontrol.CloseWifi();
			    		ApnInterface.changeToNew(ctx);	
					}else{
						if(TalririoLogin.iswifienable){
			    			TalririoLogin.wificontrol.OpenWifi();
			    		}
			    		ApnInterface.changeToOld(ctx);
					}
			    }	
			}
		};
		thread.start(); 
	};
	
	/**
	 * Returns false only after seeding the defaults; it returns true when settings already exist,
	 * or when reading or seeding throws before the flag changes.
	 */
	public static boolean checkDefaultLoginConf(Context _ctx){
		boolean ret = true;
		try{
			String username= PreferenceManager.getDefaultSharedPreferences(_ctx).getString(VPDNUSER,"null");
			// A missing user reads as the string null, and a stored user equal to that string is
			// treated the same way.
			if(username.equals("null")){
				//没有初始化，则使用老的接入点
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						_ctx).edit();
				editor.putBoolean(USEVPDN, false);
				editor.putString(VPDNUSER, "");
				editor.putString(VPDNPASS, "");
				editor.commit();
				ret = false;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}					
		return ret;
	}
	
	
	public void onResume() {
		Constants.background = false;
		super.onResume();
	}
	
	public void onPause() {
		Constants.background = true;
		super.onPause();
	}
	
	public void onDestroy(){
		// Unregisters the listener so the destroyed screen gets no more callbacks.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		Constants.loginConfigActivity = null;
		super.onDestroy();
	}
}
