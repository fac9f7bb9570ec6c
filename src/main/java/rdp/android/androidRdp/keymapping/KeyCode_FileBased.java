package rdp.android.androidRdp.keymapping;

import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * A key map read from a text file (assets/keymaps/en-us), one entry a line:
 * <pre>
 * map  &lt;id&gt;                      keyboard layout id (getMapCode), e.g. 0x409
 * key  &lt;keycode&gt; &lt;scancode&gt; [shift]  Android key code (KeyEvent.KEYCODE_*)
 * char &lt;c&gt; &lt;scancode&gt; [shift]        character that the key event types
 * </pre>
 * Numbers are decimal or 0x hex. Scancodes are of set 1; bit 0x80 marks an extended key
 * (0xE0 prefix), e.g. 0xC8 is Up. &lt;c&gt; is one character or U+hhhh. "shift" wraps the key
 * in Shift (0x2A) unless a Shift key of the map is down. Empty lines and lines starting with #
 * are skipped; a # after an entry's first two fields starts a comment.
 * <p>
 * getKeyStrokes gives the strokes for a key event as (scancode, flag) character pairs, flag 1 a
 * press, 0 a release, as Input.sendKeyPresses reads them. This class maps key codes only;
 * KeyCode_FileBased_Localised types characters of the layout first.
 */
public class KeyCode_FileBased {

	public static final int SHIFT = 0x100;
	static final int SCANCODE_SHIFT = 0x2A;
	static final int SCANCODE_RSHIFT = 0x36;

	private int mapCode = 0;
	/** a Shift key of the map is down at the session */
	private boolean shiftHeld = false;
	/** key code to scancode | SHIFT */
	protected final HashMap<Integer, Integer> keys = new HashMap<Integer, Integer>();
	/** character to scancode | SHIFT */
	protected final HashMap<Character, Integer> chars = new HashMap<Character, Integer>();

	public KeyCode_FileBased(InputStream in) throws KeyMapException {
		read(in);
	}

	public KeyCode_FileBased(String path) throws KeyMapException {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			read(in);
		} catch (IOException e) {
			throw new KeyMapException("key map " + path + ": " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public int getMapCode() {
		return mapCode;
	}

	public String getKeyStrokes(KeyEvent e) {
		return strokes(keys.get(e.getKeyCode()), e);
	}

	/** The strokes of one map entry (null: none) for the press or release that e is. */
	protected String strokes(Integer entry, KeyEvent e) {
		if (entry == null)
			return "";
		StringBuilder sb = new StringBuilder();
		int scancode = entry & 0xFF;
		if (scancode == SCANCODE_SHIFT || scancode == SCANCODE_RSHIFT)
			shiftHeld = e.getAction() != KeyEvent.ACTION_UP;
		boolean shift = (entry & SHIFT) != 0 && !shiftHeld;
		if (e.getAction() != KeyEvent.ACTION_UP) {
			if (shift)
				sb.append((char) SCANCODE_SHIFT).append((char) 1);
			sb.append((char) scancode).append((char) 1);
		} else {
			sb.append((char) scancode).append((char) 0);
			if (shift)
				sb.append((char) SCANCODE_SHIFT).append((char) 0);
		}
		return sb.toString();
	}

	private void read(InputStream in) throws KeyMapException {
		int lineNo = 0;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+");
				// a comment may end the line after the entry's first two fields
				for (int i = 2; i < f.length; i++) {
					if (f[i].startsWith("#")) {
						f = java.util.Arrays.copyOf(f, i);
						break;
					}
				}
				if (f[0].equals("map") && f.length == 2) {
					mapCode = Integer.decode(f[1]);
				} else if ((f[0].equals("key") || f[0].equals("char")) && (f.length == 3 || f.length == 4)) {
					int entry = Integer.decode(f[2]);
					if (entry < 1 || entry > 0xFF)
						throw new KeyMapException("line " + lineNo + ": bad scancode " + f[2]);
					if (f.length == 4) {
						if (!f[3].equals("shift"))
							throw new KeyMapException("line " + lineNo + ": " + f[3]);
						entry |= SHIFT;
					}
					if (f[0].equals("key"))
						keys.put(Integer.decode(f[1]), entry);
					else
						chars.put(character(f[1], lineNo), entry);
				} else {
					throw new KeyMapException("line " + lineNo + ": " + line);
				}
			}
		} catch (NumberFormatException e) {
			throw new KeyMapException("line " + lineNo + ": " + e.getMessage());
		} catch (IOException e) {
			throw new KeyMapException(e.getMessage());
		}
	}

	private static char character(String s, int lineNo) throws KeyMapException {
		if (s.length() == 1)
			return s.charAt(0);
		if (s.startsWith("U+"))
			return (char) Integer.parseInt(s.substring(2), 16);
		throw new KeyMapException("line " + lineNo + ": bad character " + s);
	}
}
