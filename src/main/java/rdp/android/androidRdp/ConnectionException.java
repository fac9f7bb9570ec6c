/*
 * Checked exception for connection failures that carries only a message.
 */
package rdp.android.androidRdp;

class ConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message)
	{
		super(message);
	}
}
