/*
 * Checked exception the connection thread throws when every connect attempt fails.
 */
package rdp.android.androidRdp;

public class RdesktopException extends Exception {

	private static final long serialVersionUID = 1L;

	public RdesktopException() {
		super();
	}

	public RdesktopException(String s) {
		super(s);
	}
}
