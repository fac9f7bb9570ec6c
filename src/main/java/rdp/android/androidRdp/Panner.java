package rdp.android.androidRdp;

import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Moves the remote screen at a velocity (pixels per 50 ms) that an updater changes at each step,
 * stepping every 50 ms on the given handler until the updater says stop. MouseMover moves the
 * remote pointer the same way.
 */
public class Panner implements Runnable {

	/** Changes the velocity after each step; false stops the movement. */
	interface VelocityUpdater {
		boolean updateVelocity(PointF velocity, long elapsedMs);
	}

	androidRdp activity;
	Handler handler;
	long lastSent;
	PointF velocity = new PointF();
	VelocityUpdater updater;

	public Panner(androidRdp activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	void start(float xVelocity, float yVelocity, VelocityUpdater updater) {
		stop();
		velocity.set(xVelocity, yVelocity);
		this.updater = updater;
		lastSent = SystemClock.uptimeMillis();
		handler.postDelayed(this, 50L);
	}

	public void run() {
		if (activity == null || activity.rdpCanvas == null || updater == null)
			return;
		long now = SystemClock.uptimeMillis();
		long ms = now - lastSent;
		lastSent = now;
		double steps = (double) ms / 50D;
		activity.rdpCanvas.pan((int) (velocity.x * steps), (int) (velocity.y * steps), true);
		if (updater.updateVelocity(velocity, ms)) {
			handler.postDelayed(this, 50L);
		} else {
			stop();
		}
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	void onDestroy() {
		stop();
		activity = null;
		updater = null;
	}
}
