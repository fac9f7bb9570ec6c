/*
 * Writes a byte array to the debug log as a hex dump: a caller-supplied heading, then rows of up
 * to sixteen bytes, each prefixed by its offset.
 */
package rdp.android.androidRdp;

import android.util.Log;

public class HexDump
{
	private static final String TAG = "HexDump";
	
	public HexDump()
	{
		
	}

	public void encode(byte[] bs, String string)
	{
		Log.d(TAG, string);
		
		// offset: xxxxxxxx: xx xx ... xx xx
		for (int offset = 0; offset < bs.length; )
		{
			String linebuffer = Integer.toHexString(offset);
			// Left-pads the hex offset to eight digits, e.g. offset 32 gives "20" and then
			// "00000020: ".
			switch (linebuffer.length())
			{
				case 1:
					linebuffer = "0000000" + linebuffer;
					break;
				case 2:
					linebuffer = "000000" + linebuffer;
					break;
				case 3:
					linebuffer = "00000" + linebuffer;
					break;
				case 4:
					linebuffer = "0000" + linebuffer;
					break;
				case 5:
					linebuffer = "000" + linebuffer;
					break;
				case 6:
					linebuffer = "00" + linebuffer;
					break;
				case 7:
					linebuffer = "0" + linebuffer;
					break;
				case 8:
					break;
				default:
					return;
			}
			
			linebuffer += ": ";
			for (int j = 0; (j < 16) && (offset < bs.length); j++, offset++)
			{
				// Masking with 255 maps signed bytes into 0..255, so the string has one or two
				// digits and needs at most one leading zero.
				String tmp = Integer.toHexString(bs[offset] & 255);
				switch (tmp.length())
				{
					case 1:
						tmp = "0" + tmp;
						break;
					case 2:
						break;
					default:
						Log.d(TAG, linebuffer);
						return;
				}
				linebuffer += tmp + " ";
			}
			Log.d(TAG, linebuffer);
		}
	}

}
