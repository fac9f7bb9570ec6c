/*
 * Holds the remote-desktop framebuffer bitmap, the cursor bitmap and the magnifier geometry, and
 * draws them onto a SurfaceView through a lazily created drawable. Each drawing method obtains the
 * drawable from the abstract createDrawable on first use, locks the surface canvas, lets the
 * drawable paint and then posts the canvas. Subclasses supply the protocol side: bitmap updates,
 * scrolling, mouse moves, offsets and update requests. The SurfaceHolder and SurfaceView from the
 * last full updateView call live in static fields shared by all instances.
 */
package rdp.android.androidRdp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("unused")
abstract class AbstractBitmapData {
	RdesktopCanvas rdpCanvas;
	int framebufferwidth;

	int framebufferheight;

	int bitmapwidth;

	int bitmapheight;
	
	public int displaywidth;
	
	public int displayheight;

	boolean waitingForInput;

	Bitmap mbitmap;	
	
	public static SurfaceHolder holder=null; 
	public static SurfaceView surfaceview = null;
	
	public static final int TickConst = 20;
	
	/**
	 * Tick over TickConst scales the tap-marker circles in AbstractBitmapDrawable; at 20 the scale
	 * is 1.0, at 10 it is 0.5.
	 */
	public static int Tick = TickConst;

	Bitmap mbitmapCursor;
	List<Bitmap> cursorlist;
	Bitmap mtarget;
	Rect rpRect;
	int cursorShow = 0;
	Matrix targetMatrix = null;
	public boolean freshThread = false;	

	/**
	 * Circle of radius RADIUS centred at (RADIUS, RADIUS); the drawable clips to it for the
	 * magnifier, whose matrix enlarges by FACTOR.
	 */
	Path mPath = new Path();

	static final int RADIUS = 60;

	Matrix magnifierMatrix = new Matrix();

	static final float FACTOR = 1.5f;

	AbstractBitmapData(RdesktopCanvas parent) {
		rdpCanvas = parent;
		if (rdpCanvas != null) {
			// The framebuffer is a square sized to the longer screen side, e.g. a 800x480 screen
			// gives 800x800.
			int size = rdpCanvas.screen_width > rdpCanvas.screen_height ? rdpCanvas.screen_width
					: rdpCanvas.screen_height;
			framebufferheight = size;
			framebufferwidth =  size;
		}
		mPath.addCircle(RADIUS, RADIUS, RADIUS, Path.Direction.CW);
		magnifierMatrix.setScale(FACTOR, FACTOR);
	}

	synchronized void doneWaiting() {
		waitingForInput = false;
	}

	final void invalidateMousePosition() {
		// Cursor position is only passed on when the canvas draws its own local cursor.
		if (rdpCanvas.getUseLocalCursor()) {
			if (drawable == null) {
				drawable = createDrawable();
			}
			drawable.setCursorRect(rdpCanvas.mouseX, rdpCanvas.mouseY);
		}
	}
	/**
	 * Tries 0.75, 0.5, 0.25, then 0 and returns the first scale at which the bitmap is narrower or
	 * shorter than the display, e.g. a 1600x1200 bitmap on 1280x800 gives 0.75 because 1200 <
	 * 1280.
	 */
	float getMinimumScale() {
		int displayWidth = rdpCanvas.screen_width;
		int displayHeight = rdpCanvas.screen_height;
		double i;
		for (i = 0.75f; i >= 0f; i -= 0.25f) {
			if (((bitmapwidth * i) < displayWidth)
					|| ((bitmapheight * i) < displayHeight))
				return (float) i;
		}
		return (float) i;
	}
	
	void updateView(SurfaceView v) {
		boolean dump = false;
		if (drawable == null) {
			drawable = createDrawable();
		}
		surfaceview = v;
		holder = v.getHolder();
		// Posts three full frames, each with its own lock and post; a pass whose lock returns null
		// just skips drawing.
		for (int i = 0; i < 3; i++) {
			Canvas canvas = holder.lockCanvas(null);
			if (canvas != null) {
				canvas.drawColor(Color.DKGRAY);
				drawable.drawCanvas(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
		}
		if (dump)
			dumpBitmap();
	} 

	/**
	 * 负责cursor动画。
	 * @param v
	 */
	void cursorAnimation(SurfaceView v){
		boolean dump = false;
		if (drawable == null) {
			drawable = createDrawable();
		}
		
		SurfaceHolder jholder = v.getHolder();
		Canvas canvas = jholder.lockCanvas(null);
		if (canvas != null) {
			canvas.drawColor(Color.DKGRAY);
			drawable.drawCanvas(canvas);
			jholder.unlockCanvasAndPost(canvas);
		}
		if (dump)
			dumpBitmap();
	}
	

	void updateCursorLocation(SurfaceView v) {
		boolean dump = false;
		
		if (drawable == null) {
			drawable = createDrawable();
		}
		
		SurfaceHolder jholder = v.getHolder();
		Canvas canvas = jholder.lockCanvas(null);
		if (canvas != null) 
		{
			// Draws only a small dot at the target position over the locked canvas, without
			// clearing it first.
			canvas.drawCircle(Options.targetPos.x, Options.targetPos.y, 5, AbstractBitmapDrawable._cursorPaint2);	
			jholder.unlockCanvasAndPost(canvas);
		}
		
		if (dump)
			dumpBitmap();
	}
	
	
	/**
	 * Does nothing unless changedSurface is true; a null rpRect locks the whole surface.
	 */
	void updateView(SurfaceView v, boolean changedSurface) {
		if (changedSurface) {
			if (drawable == null) {
				drawable = createDrawable();
			}
			SurfaceHolder holder = v.getHolder();
			Canvas canvas = holder.lockCanvas(rpRect);
			if (canvas != null) {
				canvas.drawColor(Color.DKGRAY);
				drawable.drawCanvas(canvas);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	} 

	/**
	 * Checks for null and for already recycled bitmaps so that a repeated call does not recycle
	 * twice.
	 */
	void dispose() {
		if (drawable != null) {
			drawable.onDestroy();
			drawable = null;
		}
		if (mbitmap != null && !mbitmap.isRecycled()) {
			mbitmap.recycle();
		}
		if (mbitmapCursor != null && !mbitmapCursor.isRecycled()) {
			mbitmapCursor.recycle();
		}
	}

	void dumpBitmap() {
		File f = new File("/sdcard/rdp.png");
		try {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			drawable.data.mbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			drawable.data.mbitmap.getConfig();
			drawable.data.mbitmap.hasAlpha();
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//
	// rdesktop stuff that should be implemented in different ways on different
	// platforms
	//

	abstract void updateBitmap(int x, int y, int width, int height);

	abstract void scrollChanged(int x, int y);

	abstract WrappedImage.WrappedBitmapDrawable createDrawable();

	private WrappedImage.WrappedBitmapDrawable drawable;	

	/**
	 * Returns a bitmap made from the drawable's whole framebuffer, or null if creating it throws.
	 */
	public Bitmap appListBitmap(String label) {
		Bitmap cloneImg = null;			
		try {		
			cloneImg = Bitmap.createBitmap(drawable.data.mbitmap, 0, 0, drawable.data.mbitmap
					.getWidth(), drawable.data.mbitmap.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return cloneImg;
	}
	
	abstract void mouseMoved(int xx, int yy);

	abstract void syncScroll();

	abstract int offset(int x, int y);
	
	abstract void writeFullUpdateRequest(boolean all) throws IOException;
	
	abstract boolean validDraw(int x, int y, int cx, int cy);
}
