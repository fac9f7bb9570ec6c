/*
 * Process-wide settings held as static fields: some are compile-time constants, others mutable
 * flags that any class may change at runtime.
 */
package rdp.android.androidRdp;

public class Constants
{
	public static final boolean desktop_save = true;

	public static boolean encryption = true;
	public static boolean licence = true;

	public static boolean landscape = true;
	
	public static boolean orginal_landscape = false;
	public static boolean subFlush = false;
	
  public static final boolean SystemExit =false;
     
    /**
     * Single-bit masks meant to be OR-ed together; 0x80000000 is negative as a Java int.
     */
    public static final int CHANNEL_OPTION_INITIALIZED = 0x80000000;
    public static final int CHANNEL_OPTION_ENCRYPT_RDP = 0x40000000;
    public static final int CHANNEL_OPTION_COMPRESS_RDP = 0x00800000;
    public static final int CHANNEL_OPTION_SHOW_PROTOCOL = 0x00200000;


}
