package com.api.talririo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Switches the mobile data access point between the VPDN one (newAPN, with the vpdnuser and
 * vpdnpass settings) and the one in use before, through the APN settings provider.
 */
public class ApnInterface {
	private static final String TAG = "ApnInterface";
	private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/** The VPDN access point's name, which the network reports as its extra info. */
	public static String newAPN = "vpdn";
	/** _id of the access point preferred before changeToNew; null when not switched. */
	public static String oldAPN = null;

	/** _id of the VPDN access point, added when missing; -1 when the APN settings can't be used. */
	public static int checkAPN(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		try {
			Cursor c = cr.query(APN_URI, new String[] { "_id" }, "apn = ?",
					new String[] { newAPN }, null);
			if (c != null) {
				try {
					if (c.moveToFirst())
						return c.getInt(0);
				} finally {
					c.close();
				}
			}
			ContentValues v = new ContentValues();
			v.put("name", newAPN);
			v.put("apn", newAPN);
			v.put("type", "default");
			String numeric = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
					.getSimOperator();
			if (numeric != null && numeric.length() > 3) {
				v.put("numeric", numeric);
				v.put("mcc", numeric.substring(0, 3));
				v.put("mnc", numeric.substring(3));
			}
			putNamePass(v,
					PreferenceManager.getDefaultSharedPreferences(ctx).getString(LoginConfig.VPDNUSER, ""),
					PreferenceManager.getDefaultSharedPreferences(ctx).getString(LoginConfig.VPDNPASS, ""));
			Uri row = cr.insert(APN_URI, v);
			if (row != null)
				return Integer.parseInt(row.getLastPathSegment());
		} catch (Exception e) {
			Log.i(TAG, "APN settings not usable: " + e);
		}
		return -1;
	}

	/** Makes the VPDN access point the preferred one, remembering the one before. */
	public static void changeToNew(Context ctx) {
		int id = checkAPN(ctx);
		if (id <= 0)
			return;
		try {
			if (oldAPN == null) {
				Cursor c = ctx.getContentResolver().query(PREFERRED_APN_URI, new String[] { "_id" },
						null, null, null);
				if (c != null) {
					try {
						if (c.moveToFirst())
							oldAPN = c.getString(0);
					} finally {
						c.close();
					}
				}
			}
			setPreferred(ctx, String.valueOf(id));
		} catch (Exception e) {
			Log.i(TAG, "APN not changed: " + e);
		}
	}

	/** Makes the access point from before changeToNew the preferred one again. */
	public static void changeToOld(Context ctx) {
		if (oldAPN == null)
			return;
		try {
			setPreferred(ctx, oldAPN);
			oldAPN = null;
		} catch (Exception e) {
			Log.i(TAG, "APN not restored: " + e);
		}
	}

	/** Sets the VPDN account of the VPDN access point. */
	public static void ChangeNamePass(Context ctx, String user, String pass) {
		try {
			ContentValues v = new ContentValues();
			putNamePass(v, user, pass);
			ctx.getContentResolver().update(APN_URI, v, "apn = ?", new String[] { newAPN });
		} catch (Exception e) {
			Log.i(TAG, "APN account not changed: " + e);
		}
	}

	private static void setPreferred(Context ctx, String id) {
		ContentValues v = new ContentValues();
		v.put("apn_id", id);
		ctx.getContentResolver().update(PREFERRED_APN_URI, v, null, null);
	}

	// "null" is LoginConfig's mark for a value never set.
	private static void putNamePass(ContentValues v, String user, String pass) {
		v.put("user", "null".equals(user) ? "" : user);
		v.put("password", "null".equals(pass) ? "" : pass);
	}
}
