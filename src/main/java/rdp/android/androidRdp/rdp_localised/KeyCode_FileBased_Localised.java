package rdp.android.androidRdp.rdp_localised;

import android.view.KeyEvent;

import rdp.android.androidRdp.keymapping.KeyCode_FileBased;
import rdp.android.androidRdp.keymapping.KeyMapException;

import java.io.InputStream;

/**
 * The key map of a keyboard layout: a key event that types a character of the map's "char"
 * lines is sent as that character's key (with Shift where the layout needs it), whatever key the
 * device has it on; any other key goes by its key code.
 */
public class KeyCode_FileBased_Localised extends KeyCode_FileBased {

	public KeyCode_FileBased_Localised(InputStream in) throws KeyMapException {
		super(in);
	}

	public KeyCode_FileBased_Localised(String path) throws KeyMapException {
		super(path);
	}

	@Override
	public String getKeyStrokes(KeyEvent e) {
		int c = e.getUnicodeChar();
		if (c > 0 && c <= 0xFFFF && chars.containsKey((char) c))
			return strokes(chars.get((char) c), e);
		return super.getKeyStrokes(e);
	}
}
