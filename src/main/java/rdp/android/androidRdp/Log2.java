/*
 * Gates Android logging by one static level: v, i, d and w write only when level is at or below
 * their own constant, while e always writes. level starts at 0, so everything is logged until
 * setLevel is called or a Log2 is constructed; construction resets level to D, which then
 * suppresses v and i output.
 */
package rdp.android.androidRdp;

import android.util.Log;

public class Log2 {
    private static int level;
    protected static final int V = 0;
    protected static final int I = 1;
    protected static final int D = 2;
    protected static final int W = 3;
    protected static final int E = 4;
    Log2(){
        level = D;
    }
    public static void setLevel(int levelNew){
        level = levelNew;
    }

    public static void v(String tag, String text) {
        if(level <= V)
            Log.i(tag, text);
    }

    public static  void i(String tag, String text) {
        if(level <= I)
            Log.i(tag, text);
    }

    public static  void d(String tag, String text) {
        if(level <= D)
            Log.d(tag, text);
    }

    public static  void w(String tag, String text) {
        if(level <= W)
            Log.w(tag, text);
    }

    public static  void e(String tag, String text) {
        Log.e(tag, text);
    }
}
