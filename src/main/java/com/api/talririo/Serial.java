/*
 * Derives device identifiers as lowercase hex MD5 digests and caches them in static fields. Only
 * the first call in a process queries the system, and every instance shares the result. getHWID
 * hashes the Android ID followed by the IMEI, getSIMID hashes the SIM serial number, and byte2hex
 * renders the digests.
 */
package com.api.talririo;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import rdp.android.androidRdp.crypto.CryptoException;
import rdp.android.androidRdp.crypto.MD5;

public class Serial {
	private static  String _hwid = null;
	private static  String _simid = null;
	public static String byte2hex(byte[] b) { // 二进制转字符串 
		StringBuffer sb = new StringBuffer(); 
		String tmp = ""; 
		for (int n = 0; n < b.length; n ++) { 
			// Masking with 0xFF keeps negative bytes positive, e.g. -1 becomes "ff", and 10
			// becomes "a", which is padded to "0a".
			tmp = (Integer.toHexString(b[n] & 0XFF)); 
			if (tmp.length() < 2) 
				sb.append("0"); 
			sb.append(tmp);
		} 
		return sb.toString(); 
	} 	
	public String getHWID(Context _ctx) throws CryptoException
	{
			if(_hwid!=null)
				return _hwid;
			String android_id 		= Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
			// Falls back to the system settings table when the secure one has no value.
			if (android_id == null)
				android_id 		= Settings.System.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
				TelephonyManager tm = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String imei 	= tm.getDeviceId();
				// hardware id is the MD5 of the android id followed by the IMEI
				MD5 		md5 = new MD5();
				md5.engineReset();		
				// A null part is skipped, so the digest covers whatever parts were present.
				if (android_id != null)
					md5.engineUpdate(android_id.getBytes(), 0, android_id.length());
				if (imei != null)
					md5.engineUpdate(imei.getBytes(), 0, imei.length());
				_hwid = byte2hex(md5.engineDigest());
			return _hwid;
	}
	public  String getSIMID(Context _ctx) throws CryptoException
	{	
		if (_simid != null)
			return _simid;
		TelephonyManager telephonyMgr = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String num = telephonyMgr.getSimSerialNumber();
		
		if (num == null)
		{
			// With no SIM serial the empty string is cached, and later calls return it without
			// asking again.
			_simid = "";
			return _simid;
		}
		
		MD5 			md5 = new MD5();
		md5.engineReset();
		md5.engineUpdate(num.getBytes(), 0, num.length());
		_simid = byte2hex(md5.engineDigest());
		return _simid;
	}
	

}
