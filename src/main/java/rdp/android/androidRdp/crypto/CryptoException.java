package rdp.android.androidRdp.crypto;

/**
 * CryptoException is a general exception which is thrown for every
 * abnormal condition that occurs while using one of the cipher implementations.
 */
public class CryptoException extends java.lang.Exception {
  /**
   * A fixed serial version keeps serialized instances readable after this class is recompiled.
   */
  private static final long serialVersionUID = 1L;
public CryptoException() {
      super();
    }
    
  public CryptoException(String msg) {
      super(msg);
    }
  }
