/*
 * Moves the remote pointer by a velocity on a 50 ms repost loop. Each run measures the
 * milliseconds since lastSent, advances lastSent by that amount and scales velocity by elapsed/50;
 * after 100 ms with velocity.x of 3, the new x is the canvas's mouseX + 6.
 */
package rdp.android.androidRdp;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

class MouseMover extends Panner {
    public MouseMover(androidRdp activity, Handler handler) {
        super(activity, handler);
    }

    @Override
    public void run() {
        long currentTime = SystemClock.uptimeMillis();
        long milis = currentTime - lastSent;
        lastSent += milis;
        double steps = (double)milis / 50D;
        Input input = activity.input;
        RdesktopCanvas rdpCanvas = activity.rdpCanvas;
        int x = (int)(rdpCanvas.mouseX + velocity.x * steps);
        int y = (int)(rdpCanvas.mouseY + velocity.y * steps);

        // processPointerEvent returns true, so the loop keeps reposting while
        // updater.updateVelocity returns true and calls stop once it returns false.
        boolean ok = input.processPointerEvent(x, y, Input.MOUSE_MOVED, 0, false, false, false);
        if(ok) {
            if(updater.updateVelocity(velocity, milis)) {
                handler.postDelayed(this, 50L);
            } else {
                stop();
            }
        } else {
            stop();
        }
    }
}
