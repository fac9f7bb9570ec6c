package rdp.android.androidRdp;

/**
 * All methods are native and implemented in a loaded native library. Calling any of them before
 * that library is loaded throws UnsatisfiedLinkError.
 */
public class rdpjni{
    public static native int init();
    public static native int loop();
    public static native byte[] certVerify(String ip, int port, String _cert_issued_to, String _cert_issued_by, String serial);
    public static native int readHeader(int port, String name,String value);
    public static native int readData(int port,byte[] data,int length);
    public static native int httpConnect(String hostname ,int port,String header);
    public static native void httpDisconnect(int port);
    public static native int destroy();
    public static native void inputUnicode(int character, int flags);
    public static native void input(int event, int flags, int x, int y, int z);
    public static native int connect(int fullscreen);
    public static native void cyimeInput(byte[] sp);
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
     * Note the argument order isServer, showBAR here, which is reversed in httpsGetEX. Swapping
     * the two ints compiles but passes the wrong values.
     */
    public static native byte[] httpsGet(String hostname,int port,String path,int isServer,int showBAR);
    public static native int getsnddata(byte[] out);
    public static native byte[] httpsGetEX(String hostname,int port,String path,int showBAR,int isServer);
    public static native int sslPoolConnect(String host, int port, boolean isServer, boolean isNeedWait);
    public static native void sslPoolFree(int poolid);
}
