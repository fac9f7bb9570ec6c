/*
 * Shows the bundled help page in a WebView with JavaScript and zoom, records in the default
 * preferences that help has been shown, and registers itself in Constants.helpActivity so other
 * code can finish it. Its pause and resume hooks set Constants.background, which the heartbeat's
 * idle timeout reads.
 */
package com.api.talririo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;

public class Help extends Activity{
	public static String DISPLAYHELP = "display_help";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wiki);
		WebView v = (WebView) findViewById(R.id.wikiview);  
		v.loadUrl("file:///android_asset/help/help.html");  
		v.getSettings().setJavaScriptEnabled(true); 
		v.getSettings().setBuiltInZoomControls(true);
		v.setVerticalScrollBarEnabled(false);
	    v.setHorizontalScrollBarEnabled(false);
	    //清除默认首先显示帮助标志
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				this).edit();
		editor.putString(DISPLAYHELP, "0");
		editor.commit();
	    Constants.helpActivity = this;	  
	}
	
	public void onResume() {
		Constants.background = false;
		super.onResume();
	}
	
	public void onPause() {
		Constants.background = true;
		super.onPause();
	}
	
	/**
	 * Drops the registration so no finished screen stays referenced.
	 */
	public void onDestroy(){
		Constants.helpActivity = null;
		super.onDestroy();
	}
}
