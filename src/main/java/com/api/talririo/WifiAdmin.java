package com.api.talririo;

import android.content.Context;
import android.net.wifi.WifiManager;

/** Wi-Fi on and off, switched around the VPDN connection. */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
	}

	/** Whether Wi-Fi is on. */
	public boolean WifiState() {
		return mWifiManager.isWifiEnabled();
	}

	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}

	public void CloseWifi() {
		if (mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(false);
	}
}
