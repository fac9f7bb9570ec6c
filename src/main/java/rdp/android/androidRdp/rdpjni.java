/*
 * Declares only static native methods with no Java bodies, so each call goes straight to native
 * code and throws UnsatisfiedLinkError unless a loaded library supplies the matching symbol. The
 * class keeps no Java-side state. Any state between calls, such as the int handles and pool ids
 * that callers pass back in, is held natively.
 */
package rdp.android.androidRdp;

public class rdpjni{
    public static native int init();
    public static native int loop();
    public static native byte[] certVerify(String ip, int port, String _cert_issued_to, String _cert_issued_by, String serial);
    public static native int readHeader(int handle, String host,String path);
    /**
     * length is passed separately from the array. Nothing on the Java side checks it against
     * data.length, so callers must keep the two consistent.
     */
    public static native int readData(int handle,byte[] data,int length);
    public static native int httpConnect(String hostname ,int port,String path);
    public static native void httpDisconnect(int handle);
    public static native int destroy();
    public static native void inputUnicode(int time, int unicode);
    public static native void input(int time, int type, int flags, int param1, int param2);
    /**
     * poolid is a plain int, of the same type that sslPoolConnect returns and sslPoolFree takes.
     * No Java type ties these calls together.
     */
    public static native int connect(int poolid);
    public static native void cyimeInput(byte[] text);
    public static native void cyimeHandWriting(int x,int y,float pressure,int action);
    public static native boolean cyimeOK();
    public static native void cyimeSelectWndProcess(int id);
    public static native void cyimeSelectWnd(int id);
    public static native void cyimeCloseWnd(int id);
    public static native void cyimeCloseWndProcess(int id);
    public static native void cyimeSendDelProcess(int id);
    public static native void cyimeOpenIbox();
    public static native void cyimePlist();
    public static native void cyimeGetPlist();
    public static native void cyimeSelectProcess(int id);
    public static native void cyimeDelALLProcess();
    public static native void cyimeNetTest(byte[] data);
    /**
     * httpsGet and httpsGetEX both take the connect timeout, then the read/write timeout, in
     * seconds.
     */
    public static native byte[] httpsGet(String hostname,int port,String path,int connectTimeout,int rwTimeout);
    public static native int getsnddata(byte[] out);
    public static native byte[] httpsGetEX(String hostname,int port,String path,int connectTimeout,int rwTimeout);
    public static native int sslPoolConnect(String host, int port, boolean isServer, boolean isNeedWait);
    public static native void sslPoolFree(int poolid);
}
