package rdp.android.androidRdp;

/**
 * Process-wide static references to the running activity and the RDP thread. exit does nothing.
 */
public class Common
{
	//
	// For Android version
	//
	
	/* The main Activity */
	static public androidRdp _rdpActivity;
	
	static public Thread rdpThread;
	
	public static void exit() {}
}
