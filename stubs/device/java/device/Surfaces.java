// Device stand-in (stubs/device), standing for the phone's surfaces: the buffer behind each SurfaceView that its holder draws into and posts.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands for the phone's surface behind a SurfaceView, the view's size: its holder's lockCanvas
 * gives a Canvas over a copy of what was last posted (clipped to the rect when one is given), one
 * thread at a time, and unlockCanvasAndPost shows it. Robolectric's holder answers lockCanvas with
 * null. Once a picture is posted the view leaves a hole in its window, as on a phone, and the
 * screen (Screen.shot) shows the surface under the window's views.
 */
@Implements(SurfaceView.class)
public class Surfaces extends ShadowSurfaceView {
	private volatile Bitmap shown;

	/**
	 * Robolectric's getHolder answers its own holder: this one takes its place. (An @Implementation
	 * of getHolder here would be called for VideoViews too, whose shadow is Robolectric's.)
	 */
	public Surfaces() {
		ReflectionHelpers.setField(ShadowSurfaceView.class, this, "fakeSurfaceHolder", new Holder());
	}

	/** The picture last posted, null before the first. */
	public Bitmap shown() {
		return shown;
	}

	private class Holder extends FakeSurfaceHolder {
		private final ReentrantLock lock = new ReentrantLock();
		private Bitmap drawing;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			int w = realView.getWidth(), h = realView.getHeight();
			if (w == 0 || h == 0)
				return null;
			lock.lock();
			Bitmap b = shown;
			drawing = b != null && b.getWidth() == w && b.getHeight() == h ? b.copy(Bitmap.Config.ARGB_8888, true)
					: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(drawing);
			if (dirty != null)
				c.clipRect(dirty);
			return c;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			shown = drawing;
			drawing = null;
			// the view's first frame is done: from now on it leaves its hole in the window
			ReflectionHelpers.setField(realView, "mDrawFinished", true);
			lock.unlock();
		}
	}
}
