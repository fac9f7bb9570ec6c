package rdp.android.androidRdp.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 message digest (RFC 1321): reset, feed bytes, then take the 16-byte digest, which also
 * starts a new one.
 */
public class MD5 {

	private final MessageDigest md;

	public MD5() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void engineReset() {
		md.reset();
	}

	public void engineUpdate(byte[] in, int off, int len) {
		md.update(in, off, len);
	}

	public byte[] engineDigest() {
		return md.digest();
	}
}
