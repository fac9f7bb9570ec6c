package rdp.android.androidRdp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

/**
 * Bitmap data backed by a single {@link Bitmap}, drawn through a {@link Matrix}.
 * No special scrolling strategy is applied here.
 */
public class WrappedImage extends AbstractBitmapData {
	/**
	 * Anchor for the whole class: a second constructor wraps an existing bitmap and matrix.
	 */
	private static final String TAG = "WrappedImage";
	private Matrix		matrix;
	private Point		pCursor;
	private Rect		clipRect;
	private Point		pStart,pStop;
	private boolean		drawLineEnabled = false;
	boolean     		setClip = false;
	/**
	 * Create a WrappedImage instance.
	 * @param canvas canvas this image is used upon
	 * @param width width of the image (in pixels)
	 * @param height height of the image (in pixels)
	 * @param config type of the image
	 */
	public WrappedImage(RdesktopCanvas canvas, int width, int height, Bitmap.Config config)
	{
		super(canvas);
		
		displaywidth  = canvas.screen_width;
		displayheight = canvas.screen_height;
		clipRect = new Rect();
		clipRect.left   = 0;
		clipRect.top    = 0;
		clipRect.right  = displaywidth-1;
		clipRect.bottom = displayheight-1;
		
		pStart = new Point();
		pStop  = new Point();
		pCursor = new Point();
		pCursor.x = 0;
		pCursor.y = 0;
		rpRect = new Rect();
		Log2.i(TAG, "displaywidth:"+displaywidth+" displayheight:"+displayheight);
		mbitmap = Bitmap.createBitmap(width, height, config);
	}
	
	/**
	 * Create a WrappedImage instance around an existing bitmap.
	 */
	public WrappedImage(RdesktopCanvas canvas, Bitmap bitmap , Matrix matrix)
	{
		super(canvas);
		
		displaywidth  = canvas.screen_width;
		displayheight = canvas.screen_height;
		clipRect = new Rect();
		clipRect.left   = 0;
		clipRect.top    = 0;
		clipRect.right  = displaywidth-1;
		clipRect.bottom = displayheight-1;
		
		pStart = new Point();
		pStop  = new Point();
		pCursor = new Point();
		pCursor.x = 0;
		pCursor.y = 0;
		rpRect = new Rect();
		mbitmap = bitmap;
		bitmapwidth = getWidth();
		bitmapheight = getHeight();
		this.matrix = matrix;
	}
	/**
	 * After this runs, the cursor, line and repaint methods throw NullPointerException; draw()
	 * catches and ignores it.
	 */
	public void onDestroy(){
		pStart = null;
		pStop = null;
		pCursor = null;
		rpRect = null;
		clipRect = null;
	}
	/**
	 * 获取bitmap的宽度
	 */
	public int getWidth()
	{
		return mbitmap.getWidth();
	}
	
	/**
	 * 获取bitmap的高度
	 */
	public int getHeight()
	{
		return mbitmap.getHeight();
	}
	
	/**
	 * 获取bitmap
	 */
	public Bitmap getBufferedImage()
	{
		return mbitmap;
	}

	/**
	 * Only records the endpoints. The line is drawn once on the next draw, always with
	 * _defaultPaint, so the paint argument is ignored.
	 */
	public void drawLine(int xmin, int ymin, int xmax, int ymax,
			Paint paint) {
		pStart.x = xmin;
		pStart.y = ymin;
		pStop.x  = xmax;
		pStop.y  = ymax;
		drawLineEnabled = true;
	}
	/**
	 * Return a {@link Drawable} capable of displaying this implementations bitmap data.
	 * @return {@link WrappedBitmapDrawable} for this implementation
	 */
	@Override
	WrappedBitmapDrawable createDrawable()
	{
		return new WrappedBitmapDrawable(this);
	}
	
	/**
	 * get pixel offset for the coordinate (x,y)<br>
	 * return: offset into the pixel array for coordinate (x,y)<br>
	 * i.e. pixel[ y * framebufferwidth + x] is the pixel at position (x,y)<br>
	 * @param x position along X-axis
	 * @param y position along Y-axis
	 * @return offset into the pixel array for coordinate (x,y)
	 */
	@Override
	int offset(int x, int y)
	{
		// Row-major index. For example, with framebufferwidth 800, pixel (3,2) is at 2*800+3 =
		// 1603.
		return framebufferwidth * y + x;
	}
	
    @Override
    void scrollChanged(int scrollx, int scrolly)
    {
    }
    
    @Override
    void mouseMoved(int xmovement, int ymovement)
    {
    	int width,height;
    	// When the orientation differs from the original, the display axes are swapped before
    	// clamping.
    	if( Constants.orginal_landscape != Constants.landscape){
    		width  = displayheight;
    		height = displaywidth;
    	}else{
    		width  = displaywidth;
    		height = displayheight;
    	}
    	// Keeps the cursor within [0, width-1]. For example, with width 800, x 795 moved by +10
    	// ends at 799, not 805.
    	if( pCursor.x + xmovement <= 0 )
    		pCursor.x = 0;
    	else if( pCursor.x + xmovement >= width-1 )
    		pCursor.x = width-1;
    	else
    		pCursor.x += xmovement;
    	if( pCursor.y + ymovement <= 0 )
    		pCursor.y = 0;
    	else if( pCursor.y + ymovement >= height-1 )
    		pCursor.y = height-1;
    	else
    		pCursor.y += ymovement;
    }

    @Override
    void syncScroll()
    {
    }
    
    @Override
    void updateBitmap(int x, int y, int width, int height)
    {
    }

    @Override
    boolean validDraw(int x, int y, int width, int height)
    {
        // Every region is accepted; no bounds check is done here.
        return true;
    }
    @Override
    void writeFullUpdateRequest(boolean incremental) throws IOException
    {
    }
    public Point getCursorPosition(){
    	// Returns the live Point, not a copy, so changes made by the caller move the cursor.
    	return pCursor;
    }
    public void siwtchCursor(){
    	int temp;
    	// Swaps the axes: (100,30) becomes (30,100).
    	temp = pCursor.x; pCursor.x = pCursor.y; pCursor.y = temp;
    }
    public void setCursorPosition(int x,int y){
    	pCursor.x = x;
    	pCursor.y = y;
    }
    public void setRepaintRect(int left,int top,int right,int bottom){
    	rpRect.left   = left;
    	rpRect.top    = top;
    	rpRect.right  = right;
    	rpRect.bottom = bottom;
    }
    /**
     * {@link BitmapDrawable} capable of displaying the bitmap data of {@link WrappedImage}.
     */
    class WrappedBitmapDrawable extends AbstractBitmapDrawable
    {
    	/**
    	 * Create a new {@link BitmapDrawable} for the given {@link WrappedImage}.
    	 * @param data {@link AbstractBitmapData} to display
    	 */
	    WrappedBitmapDrawable(AbstractBitmapData data)
	    {
	    	super(data);
	    }
	    
		/**
		 * Draw the bitmap onto the given canvas, offset by the cursor position.
		 * @param canvas canvas to draw on
		 */
		@Override
		public void draw(Canvas canvas)
		{
			try{
				int   xoffcursor,yoffcursor;
				// Takes a consistent snapshot of x and y under the image lock. The image is drawn
				// 10 pixels up and left of the cursor.
				synchronized(WrappedImage.this){
					xoffcursor = pCursor.x-10;
					yoffcursor = pCursor.y-10;
				}
				draw(canvas,matrix,xoffcursor,yoffcursor);
				// The flag is cleared after one use, so each drawLine call produces a single frame
				// with the line.
				if(drawLineEnabled){
					canvas.drawLine(pStart.x, pStart.y, pStop.x, pStop.y, _defaultPaint);
					drawLineEnabled = false;
				}
				if(setClip){
					setClip = false;
					// The clip is set after drawing, so it affects only later drawing on this same
					// canvas.
					canvas.clipRect(clipRect);
				}
			}catch(Exception e){
			}
		}
		/**
		 * Same as draw(), but failures are printed instead of silently dropped.
		 */
		public void drawCanvas(Canvas canvas)
		{
			
			try{
			    int   xoffcursor,yoffcursor;
			    synchronized(WrappedImage.this){
			    	xoffcursor = pCursor.x-10;
			    	yoffcursor = pCursor.y-10;
			    }
			    draw(canvas,matrix,xoffcursor,yoffcursor);
			    if(drawLineEnabled){
			    	canvas.drawLine(pStart.x, pStart.y, pStop.x, pStop.y, _defaultPaint);
			    	drawLineEnabled = false;
			    }
			    if(setClip){
			    	setClip = false;
			    	canvas.clipRect(clipRect);
			    }
			}catch(Exception e){
				e.printStackTrace();
			}
			return;
		}
    }
}
