package rdp.android.androidRdp.keymapping;

/**
 * A key map that can't be read or has a line it doesn't understand.
 */
public class KeyMapException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyMapException(String msg) {
		super(msg);
	}
}
