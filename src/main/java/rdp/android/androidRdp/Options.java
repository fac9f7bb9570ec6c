package rdp.android.androidRdp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.api.talririo.Config;

/**
 * Settings of the remote desktop session, shared through static fields: the app's launchers
 * (IconList, MeetingWebView, WebCatch, RemoteFileList) write the site's values, androidRdp reads
 * the user's preferences into the rest, and the native library reads them when it connects.
 */
public class Options {

	/* the remote desktop, as the site gives it */
	public static String hostname = "";
	public static int port = 3389;
	public static String username = "";
	public static String password = "";
	public static String domain = "";
	public static String command = "";
	public static String directory = "";
	public static String desc = "";
	public static String usbcmd1 = "";
	public static String usbcmd2 = "";
	public static String usbcmd3 = "";
	public static int width = 1024;
	public static int height = 768;
	public static boolean fullscreen = false;
	public static boolean verticaldisplayflag = false;
	public static boolean autoLogin = false;
	public static boolean force_setting = false;
	public static boolean persistent_bitmap_caching = true;
	public static int winappid = 0;
	public static int accessible = 0;
	public static int ssoid = 0;
	public static int ssorec = 0;
	public static int keylayout = 0x409;

	/* the gateway */
	public static String serverAddr = "";
	public static String session = "";
	public static String name = "";
	public static String sqdHost = "";
	public static String sqdPort = "";
	public static boolean isUnport = false;
	public static boolean use_ssl = false;
	public static String download_url = "";
	public static boolean large_download_url = false;

	/* meetings */
	public static String meetingAction = "";
	public static int meetingID = 0;
	public static int meetingSession = 0;
	public static boolean joinMeeting = false;
	public static boolean startMeeting = false;

	/* the user's preferences (Config), read by readSharedOption */
	public static int resolution = 0;
	public static boolean cursor = false;
	public static boolean scroll = false;
	public static int longpress = 0;
	public static int doubleclick = 0;
	public static boolean vibrate = false;
	public static boolean voice = false;
	public static boolean autokbd = false;
	public static boolean autokbd_push = false;
	public static int toolBarHide = 0;
	public static int toolBarStyle = 0;
	public static int righttoolBarStyle = 1;

	/* state of the running session */
	public static androidRdp rdp = null;
	public static boolean flush = false;
	public static boolean blockWrite = false;
	public static boolean dragMove = false;
	public static int LastAction = 0;
	public static boolean showMagnifier = false;
	public static boolean showtarget = false;
	public static boolean showPoint = false;
	public static Point targetPos = new Point();

	/**
	 * Reads the settings that Config stores in the default preferences, with the defaults of
	 * Config.checkDefaultConf. List preferences hold strings ("0", "1", ...). Movement mode "1"
	 * is the cursor mode; "0" the touch mode that moves the screen. The site's bitmap caching
	 * stays on only while the user's setting allows it.
	 */
	public static void readSharedOption(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		resolution = readInt(sp, Config.RESOLUTION, 0);
		cursor = sp.getString(Config.MOVESCREEN, "0").equals("1");
		scroll = sp.getBoolean(Config.SCROLLMODE, false);
		longpress = readInt(sp, Config.LONGPRESS, 0);
		doubleclick = readInt(sp, Config.DOUBLECLICK, 0);
		vibrate = sp.getBoolean(Config.VIBRATE, false);
		voice = sp.getBoolean(Config.VOICE, false);
		autokbd = sp.getBoolean(Config.AUTOKBD, false);
		autokbd_push = sp.getBoolean(Config.AUTOKBD_PUSH, false);
		toolBarHide = readInt(sp, Config.TOOLBAR, 0);
		toolBarStyle = readInt(sp, Config.TOOLBAR_STYLE, 0);
		righttoolBarStyle = readInt(sp, Config.RIGHT_TOOLBAR_STYLE, 1);
		persistent_bitmap_caching = persistent_bitmap_caching && sp.getBoolean(Config.PSTBMCACHE, true);
		Constants.encryption = sp.getBoolean(Config.ENCRYPT, true);
	}

	private static int readInt(SharedPreferences sp, String key, int def) {
		try {
			return Integer.parseInt(sp.getString(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
