/*
 * Paints a bitmap data object's framebuffer onto a canvas, together with the local cursor, an
 * optional circular magnifier around it, and markers for the last tap. All drawing happens in
 * draw, which does nothing unless data is set and Options.flush is on, and which reads shared
 * state from Options, Common._rdpActivity and the data's RdesktopCanvas. The paints are built once
 * in static initializers and shared by all instances.
 */
package rdp.android.androidRdp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.DrawableContainer;

@SuppressWarnings("unused")
public class AbstractBitmapDrawable extends DrawableContainer {
	AbstractBitmapData data;

	static final Paint _defaultPaint = new Paint();

	static final Paint _whitePaint = new Paint();
	static {
		_whitePaint.setColor(0xFFFFFFFF);
	}

	static final Paint _blackPaint = new Paint();
	static {
		_blackPaint.setColor(0xFF000000);
	}

	static {
		_defaultPaint.setAntiAlias(true);
		_defaultPaint.setFilterBitmap(true);
	}
	static final Paint _strokePaint = new Paint();
	static {
		_strokePaint.setStyle(Paint.Style.STROKE);
		_strokePaint.setColor(Color.GRAY);
	}
	static final Paint _cursorPaint = new Paint();
	static {
		_cursorPaint.setStyle(Paint.Style.STROKE);
		_cursorPaint.setStrokeWidth(2.0f);
		_cursorPaint.setColor(Color.rgb(0x71, 0x71, 0x71));
		_cursorPaint.setAntiAlias(true);
	}
	
	static final Paint _cursorPaint1 = new Paint();
	static {
		_cursorPaint1.setStyle(Paint.Style.STROKE);
		_cursorPaint1.setStrokeWidth(2.0f);
		_cursorPaint1.setColor(Color.rgb(0xea, 0xea, 0x00));
		_cursorPaint1.setAntiAlias(true);
	}
	
	/**
	 * Same color as _cursorPaint1 but left in the default fill style, so circles drawn with it
	 * come out as solid dots.
	 */
	static final Paint _cursorPaint2 = new Paint();
	static {
		_cursorPaint2.setColor(Color.rgb(0xea, 0xea, 0x00));
		_cursorPaint2.setAntiAlias(true);
	}

	AbstractBitmapDrawable(AbstractBitmapData data) {
		this.data = data;
	}

	public int getOpacity() {
		return android.graphics.PixelFormat.OPAQUE;
	}

	public void onDestroy() {
		data = null;
	}

	public boolean isStateful() {
		return false;
	}

	/**
	 * @param canvas
	 * @param xform
	 * @param cursorX
	 * @param cursorY: 光标位置
	 */
	void draw(Canvas canvas, Matrix xform, int cursorX, int cursorY) {
		// onDestroy nulls data, after which draw returns without painting.
		if (data == null) {
			return;
		}

		if (Options.flush) {
			// draw bitmap
			canvas.drawBitmap(data.mbitmap, xform, _defaultPaint);
			// draw cursor
			if (data.rdpCanvas.getUseLocalCursor() && Options.cursor && !Common._rdpActivity.scroll) {	             
				if (data.mbitmapCursor == null) {
					Log2.i("AbstractBitmapDrawable","........cursor null........");
				}
				// The cursor is drawn 6 pixels right and 8 down from the given point; the
				// magnifier below is centred on this shifted point.
				cursorX += 6;
				cursorY += 8;
				
				if (Options.showMagnifier) {
					canvas.save();
					Point point = data.rdpCanvas.getBackgroundPosition();
					// Moves the origin so the clip circle is centred on the cursor, then shifts so
					// the bitmap point under the cursor lands on the circle centre after
					// enlargement. Example: cursor (300,200), background at (100,0), scale 2 gives
					// bitmap point (100,100), enlarged to (150,150), so the shift is 60 - 150 =
					// -90 on each axis.
					canvas.translate(cursorX - AbstractBitmapData.RADIUS, cursorY - AbstractBitmapData.RADIUS);
					canvas.clipPath(data.mPath);
					canvas.translate(AbstractBitmapData.RADIUS
							- ((cursorX - point.x) / data.rdpCanvas.getScale())
							* AbstractBitmapData.FACTOR, AbstractBitmapData.RADIUS
							- ((cursorY - point.y) / data.rdpCanvas.getScale())
							* AbstractBitmapData.FACTOR);
					canvas.drawBitmap(data.mbitmap, data.magnifierMatrix,
							_defaultPaint);
					canvas.restore();
					canvas.drawCircle(cursorX, cursorY, AbstractBitmapData.RADIUS, _strokePaint);
				}
				if (data.mbitmapCursor != null)
					canvas.drawBitmap(data.mbitmapCursor, cursorX,  cursorY, _defaultPaint);				
			}
			else
			{
				if(Options.showtarget)//用两个圆来标记点击点
				{
					// Rings of radius 20 and 18 scaled by Tick, e.g. Tick 10 gives radii 10 and 9.
					float scale = (float)AbstractBitmapData.Tick/AbstractBitmapData.TickConst;
					canvas.drawCircle(Options.targetPos.x, Options.targetPos.y, 20 * scale, _cursorPaint);
					canvas.drawCircle(Options.targetPos.x, Options.targetPos.y, 18 * scale, _cursorPaint1);
				}
				
				if(Options.showPoint)//用圆点标记点击点
				{
					Point tpoint = new Point();

					// Maps the last click from bitmap coordinates to screen coordinates: scale,
					// then add the background offset.
					tpoint.x = (int)(Common._rdpActivity.lastClickPoint.x * data.rdpCanvas.scale + data.rdpCanvas.pBackGround.x);
					tpoint.y =  (int)(Common._rdpActivity.lastClickPoint.y * data.rdpCanvas.scale+ data.rdpCanvas.pBackGround.y);
					int screen_width = Common._rdpActivity.getWindowManager().getDefaultDisplay().getWidth();
					int screen_height = Common._rdpActivity.getWindowManager().getDefaultDisplay().getHeight();
					// The dot is drawn only when the mapped point lies strictly inside the screen.
					if(tpoint.x>0 && tpoint.y > 0 && tpoint.x < screen_width && tpoint.y < screen_height)
					{
						canvas.drawCircle(tpoint.x, tpoint.y, 5, _cursorPaint2);
					}
				}
			}
		}		
	}

	void setCursorRect(int x, int y) {
	}

	void drawCursor(Canvas canvas) {	
	}

	/**
	 * Reports the square framebuffer size from data, so data must still be set.
	 */
	public int getIntrinsicHeight() {
		return data.framebufferheight;
	}

	public int getIntrinsicWidth() {
		return data.framebufferwidth;
	}
}
