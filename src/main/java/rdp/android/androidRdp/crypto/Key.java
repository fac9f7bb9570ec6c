package rdp.android.androidRdp.crypto;

import java.io.Serializable;

/**
 * <p/>
 * A key object is an opaque cryptographic key, typically for use by a cipher.
 */
public interface Key extends Serializable {
  /**
   * Serial version identifier.
   */
  public static final long serialVersionUID = 6603384152749567654L;
  
  /**
   * Return the name for the algorithm with which this key is associated. 
   * 
   * @return The algorithm name associated with this key instance.
   */
  public String getAlgorithm();
  
  /**
   * Return the format of this key. 
   * 
   * @return The format of this key instance, as a string.
   */
  public String getFormat();
  
  /**
   * Return the encoded form of this key. 
   * 
   * @return The encoded form of this key instance, as an array of bytes.
   */
  public byte[] getEncoded();
  
}
