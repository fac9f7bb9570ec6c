package rdp.android.androidRdp;

/**
 * App info for fast reference
 */
public class AppInfo {
	/**
	 * Application ID
	 */
	int appID;
	
	/**
	 * Untyped per-application payload, stored as set.
	 */
	Object appObjectData;
	
	/**
	 * Application name
	 */
	String appName;
	
}
