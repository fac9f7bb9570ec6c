/*
 * Shows the remote desktop image in a SurfaceView and runs the RDP session behind it. initialize
 * sizes the view, creates the matrix and backstore and picks a default zoom; it must run before
 * any pan, zoom or repaint, since those use matrix and backstore. initializeRdpCanvas shows a
 * cancellable progress dialog, creates a Handler that turns repaint and cursor messages into
 * backstore calls, and starts a worker thread that connects through rdpjni and blocks in its loop
 * until the session ends. Pan and zoom change the matrix, then recompute pBackGround and the
 * scaled size; touch2Image reverses that to map screen points into image pixels. onDestroy stops
 * the native session, the thread, queued messages and the click timer.
 */
package rdp.android.androidRdp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.api.talririo.R;

import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RdesktopCanvas extends SurfaceView{

	private final static String TAG = "RdesktopCanvas";

	private final static int MIX_TRANSPARENT = 0;
	private final static int MIX_OPAQUE = 1;

	private final static int ROP2_OR = 14;

	public final static int ROP2_COPY = 12;

	private final static int ROP2_XOR = 6;
	private final static int ROP2_NXOR = 9;
	private final static int ROP2_AND = 8;

	private static boolean isInfoEnabled = false;
	private static boolean useLocalCursor = false;

	public static final int IME_FLAG_NO_FULLSCREEN = 0x80000000;

	public static final int IME_FLAG_NO_FULLSCREEN_HIGH = 0x02000000;

	private static final int TEXT2_VERTICAL = 0x04;
	private static final int TEXT2_IMPLICIT_X = 0x20;

	/**
	 * Message codes for handler: a queued rectangle, a full redraw, the start of a click
	 * countdown, and one cursor animation step.
	 */
	private static final int BmpUpdateRect = 1;
	private static final int BmpUpdateFull = 2;
	private static final int BmpUpdateCursor = 3;
	private static final int BmpUpdateCursorAmination = 4;

	/**
	 * Values of EventType, which decide whether a finished countdown reports a single or a double
	 * click.
	 */
	private final int SingleClick = 1;
	private final int DoubleClick = 2;

	/**
	 * to handle point event when first event triggered
	 */
	MotionEvent e;
	static boolean loggedon;
	static boolean readytosend;
	public Handler handler;

	private final float minScale = 0.8f;
	private final float maxScale = 4.0f;
	/**
	 * Horizontal scale factor read back from matrix after each zoom; touch2ImageX and touch2ImageY
	 * divide by it.
	 */
	public float scale;
	/**
	 * modify it in order to limit the imageview moving range.
	 */
	public Point pBackGround = new Point();

	private Point transPoint = new Point();
	/**
	 * In a certain scale, the Screen is not full of the backGround,there are
	 * margins exist. this rect is for touch event to judge the pointer position
	 * with margins eliminated
	 */
	private Rect pointerRect = new Rect();

	boolean afterMenu;
	/**
	 * we should always use the matrix represent the coordinates system
	 * transformation. Because matrix transformation can consider both scaling
	 * and translation into account
	 */
	private Matrix matrix;
	private Matrix savedMatrix;

	int EventType = 0;

	public float scaledWidth;
	public float scaledHeight;

	/**
	 * Offset of the last screen pan.
	 */
	int absoluteXPosition = 0;
	int absoluteYPosition = 0;

	int mouseX;
	int mouseY;

	public String sKeys = null;

	public int width = 0;
	public int height = 0;

	public int screen_width = 0;
	public int screen_height = 0;

	private int top = 0;
	private int left = 0;
	private int right = 0;
	private int bottom = 0;

	ProgressDialog pd;

	// The following 2 boolean vars are used to manage the life cycle of the
	// whole connection.
	// rdp calling thread and Handler thread need these 2 vars.
	private boolean maintainConnection = true;
	/**
	 * maintainConnection is cleared by closeConnection and read by the worker thread between
	 * connect attempts and by the handler before each message.
	 */
	private boolean repaintsEnabled = true;

	private boolean mUpdateRect = false;
	Bundle mBundle = new Bundle();;

	WrappedImage backstore;

	Thread t = null;

	boolean debugFlush = false;

	private boolean ready = false;

	boolean[] deactivated = new boolean[1];
	int[] ext_disc_reason = new int[1];

	/**
	 * One Timer serves every click countdown; task1 holds the countdown currently scheduled on it,
	 * or null before the first click.
	 */
	public final Timer timer = new Timer();
	public TimerTask task1 = null;

	public RdesktopCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(RdesktopCanvas c, Bitmap bitmap, int dispWidth, int dispHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		this.width = width;
		this.height = height;

		// right and bottom are the last valid pixel indexes, so a 1024-pixel-wide image gives
		// right = 1023.
		right = width - 1;
		bottom = height - 1;

		screen_width = dispWidth;
		screen_height = dispHeight;

		initMatrix();

		scaledWidth = width;
		scaledHeight = height;

		pBackGround.set(0, 0);

		// The cursor may move freely inside this rectangle, inset 100 pixels from each screen
		// edge; crossing its edge makes pan move the view instead.
		pointerRect.set(100, 100, screen_width - 100, screen_height - 100);


		backstore = new WrappedImage(c,bitmap,matrix);

		if (backstore != null) {
			mouseX = 0;
			mouseY = 0;
		}

		loggedon = false;
		readytosend = false;
		useLocalCursor = false;
		ready = true;

		// The default zoom resets the matrix, so the translation set by initMatrix does not last
		// past this call.
		calcDefaultZoom();
	}

	/**
	 * Runs a root shell that starts usbipd as a daemon only when ps output does not match it; any
	 * failure is logged and not rethrown.
	 */
	public void checkUSBIPD() {
		try {
			Process process = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("ps |grep usbipd||usbipd -D\n");

			os.writeBytes("exit\n");

			os.flush();

			process.waitFor();

		}
		catch (Exception e) {

			Log2.e(TAG, "Unexpected error - Here is what I know: "

					+ e.getMessage());

		}
	}




	public void initializeRdpCanvas() {

		// Cancelling the dialog closes the connection and exits the activity; the worker thread
		// sees the cleared flag between connect attempts.
		pd = ProgressDialog.show(getContext(), getResources().getString(R.string.connect_title), getResources().getString(R.string.connect_hint), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				try {
					Toast.makeText(getContext(), getResources().getString(R.string.connection_canceled), Toast.LENGTH_LONG).show();
					closeConnection();
					Common._rdpActivity.exit(0, true);
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// Runs on the thread that called initializeRdpCanvas; messages arriving after
		// closeConnection are passed to the superclass without drawing.
		handler = new Handler() {

			public void handleMessage(Message message) {
				if (maintainConnection) {
					switch (message.what) {

						case BmpUpdateFull: {
							backstore.updateView(RdesktopCanvas.this);
							break;
						}

						case BmpUpdateRect: {
							// The rectangle is first set on backstore, then a partial update draws
							// only that area.
							backstore.setRepaintRect(message.getData().getInt("l"), message.getData().getInt("t"), message.getData().getInt("r"), message.getData().getInt("b"));
							backstore.updateView(RdesktopCanvas.this, true);
							break;
						}

						case BmpUpdateCursor: {
							// The first click creates and schedules a countdown task that fires
							// every 20 ms. Each run lowers the shared Tick; while it stays above 1
							// it posts an animation step, otherwise it maps the click to image
							// coordinates, reports it to the activity, hides the target, stops
							// itself and restores Tick.
							if (task1 == null) {
								try {
									task1 = new TimerTask() {
										public void run() {
											AbstractBitmapData.Tick--;
											if (AbstractBitmapData.Tick > 1) {
												Message message = new Message();
												message.what = BmpUpdateCursorAmination;
												handler.sendMessage(message);
											}
											else {
												if (Common._rdpActivity != null) {
													Point p;

													// With the cursor off, the click goes to the stored
													// target position; with it on, touch2Image uses the
													// on-screen cursor and ignores the event.
													if (Options.cursor == false) {
														p = new Point(
																touch2ImageX(Options.targetPos.x),
																touch2ImageY(Options.targetPos.y));
													}
													else {
														p = touch2Image(e);
													}
													if (EventType == SingleClick) {

														Common._rdpActivity.OnSingleClickEvent(p, e);
													}
													else {
														Common._rdpActivity.OnDoubleClickEvent(p, e);
													}
												}
												Options.showtarget = false;
												Options.showPoint = true;

												cancel();

												AbstractBitmapData.Tick = AbstractBitmapData.TickConst;
												backstore.updateCursorLocation(RdesktopCanvas.this);
											}
										}
									};
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								timer.schedule(task1, 20, 20);
							}
							else {
								try {
									// A click during a running countdown cancels that task and
									// resets Tick, so the animation restarts and only the latest
									// click gets reported.
									task1.cancel();

									AbstractBitmapData.Tick = AbstractBitmapData.TickConst;
									task1 = new TimerTask() {
										public void run() {
											try {
												if (AbstractBitmapData.Tick-- > 1) {
													Message message = new Message();
													message.what = BmpUpdateCursorAmination;
													handler.sendMessage(message);
												}
												else {
													if (Common._rdpActivity != null) {
														Point p;
														if (Options.cursor == false) {
															p = new Point(
																	touch2ImageX(Options.targetPos.x),
																	touch2ImageY(Options.targetPos.y));
														}
														else {
															p = touch2Image(e);
														}

														if (EventType == SingleClick) {

															Common._rdpActivity.OnSingleClickEvent(p, e);
														}
														else {
															Common._rdpActivity.OnDoubleClickEvent(p, e);
														}
													}
													Options.showtarget = false;
													Options.showPoint = true;

													cancel();
													AbstractBitmapData.Tick = AbstractBitmapData.TickConst;
													backstore.updateCursorLocation(RdesktopCanvas.this);
												}
											}
											catch (Exception e) {
												e.printStackTrace();
											}

										}
									};
									timer.schedule(task1, 20, 20);

								}
								catch (Exception e) {
									e.printStackTrace();
								}

							}

							break;
						}

						case BmpUpdateCursorAmination: {
							backstore.cursorAnimation(RdesktopCanvas.this);
							break;
						}

					}
				}
				super.handleMessage(message);
			}
		};

		t = new Thread() {

			public void run() {

				try {
					if (Common.rdpThread != null) {
						// Waiting for any earlier session thread keeps two native sessions from
						// overlapping; this thread then registers itself as the current one.
						Common.rdpThread.join();
					}
					Common.rdpThread = this;

					rdpjni.init();

					int i = 0;
					// Up to three attempts, each with a new context from the pool; connect returns
					// 1 on success. If closeConnection runs meanwhile, the loop stops and the
					// thread quits quietly.
					while (i < 3 && maintainConnection) {
						int ctx = com.api.talririo.Constants.sslPool.getConnect();
						int ret = rdpjni.connect(ctx);
						if (1 == ret) {
							break;
						}
						i++;
					}
					if (!maintainConnection) {
						rdpjni.destroy();
						return;
					}

					// i reaches 3 only when all three attempts failed, which raises the error
					// handled below.
					if (i == 3) {
						rdpjni.destroy();
						throw new RdesktopException(getResources().getString(R.string.connect_failed));

					}
					// The dialog is hidden through the handler so the UI change happens on the
					// handler's thread.
					handler.post(new Runnable() {
						public void run() {
							if (pd.isShowing()) {
								pd.hide();
							}
						}
					});

					// Blocks for the whole session; its return value is passed to the activity's
					// exit once the session ends.
					int quitResponse = rdpjni.loop();

					Common.rdpThread = null;
					if (Common._rdpActivity != null) {
						Common._rdpActivity.exit(quitResponse, true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					Log2.e(TAG, "quit:" + isDisconnecting() + "got exception:" + e.getMessage());
					if (Common._rdpActivity != null) {
						Common._rdpActivity.error(getContext(), e, true);

					}
				}
				catch (Throwable e) {
					// Errors after closeConnection are dropped silently. OutOfMemoryError gets no
					// dialog; a message containing "authentication" picks the authentication text,
					// any other error the generic one.
					if (maintainConnection) {
						Log2.e(TAG, e.toString());
						e.printStackTrace();

						if (pd.isShowing()) {
							pd.dismiss();
						}

						if (!(e instanceof OutOfMemoryError)) {
							String error = "CAB connection failed!";
							if (e.getMessage() != null && e.getMessage().indexOf("authentication") > -1) {
								error = "CAB authentication failed!";
							}
							final String error_ = error;
							handler.post(new Runnable() {
								public void run() {
									Utils.showFatalErrorMessage(getContext(), error_);
								}
							});
						}
					}
				}

			}
		};

		t.start();
	}

	public void closeConnection() {
		maintainConnection = false;
	}

	public boolean isDisconnecting() {
		return !maintainConnection;
	}

	public boolean getUseLocalCursor() {
		return useLocalCursor;
	}

	public boolean setUseLocalCursor(boolean cursor) {
		useLocalCursor = cursor;
		return cursor;
	}

	private boolean isInfoEnabled() {
		return isInfoEnabled;
	}

	/**
	 * Queued full and rectangle repaints are removed first, so a burst of calls leaves one full
	 * redraw, which covers any pending rectangle.
	 */
	public void rePaint() {
		if (repaintsEnabled) {

			Message m = new Message();
			m.what = BmpUpdateFull;
			handler.removeMessages(BmpUpdateFull);
			handler.removeMessages(BmpUpdateRect);
			handler.sendMessage(m);

		}
	}

	/**
	 * Stores the event and click type for the countdown and replaces any queued cursor or repaint
	 * message with a single cursor message.
	 */
	public void rePaintAfterClick(MotionEvent e) {
		this.e = e;
		EventType = SingleClick;
		if (repaintsEnabled) {

			Message m = new Message();
			m.what = BmpUpdateCursor;
			handler.removeMessages(BmpUpdateCursor);
			handler.removeMessages(BmpUpdateFull);
			handler.removeMessages(BmpUpdateRect);
			handler.sendMessage(m);

		}
	}

	public void rePaintAfterDClick(MotionEvent e) {
		this.e = e;
		EventType = DoubleClick;
		if (repaintsEnabled) {

			Message m = new Message();
			m.what = BmpUpdateCursor;
			handler.removeMessages(BmpUpdateCursor);
			handler.removeMessages(BmpUpdateFull);
			handler.removeMessages(BmpUpdateRect);
			handler.sendMessage(m);

		}
	}

	/**
	 * The four edges are passed in a new Bundle per message under the keys the handler reads.
	 */
	public void rePaint(int l, int t, int r, int b) {
		// Unlike the full repaint, rectangles are not merged: each call queues its own message.
		if (repaintsEnabled) {

			Message m = new Message();
			m.what = BmpUpdateRect;
			Bundle mBundle = new Bundle();
			mBundle.putInt("l", l);
			mBundle.putInt("t", t);
			mBundle.putInt("r", r);
			mBundle.putInt("b", b);
			m.setData(mBundle);
			handler.sendMessage(m);

		}
	}

	public void disableRepaints() {
		repaintsEnabled = false;
	}

	public void enableRepaints() {
		repaintsEnabled = true;
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		backstore.scrollChanged(absoluteXPosition, absoluteYPosition);
	}

	/**
	 * Moves either the view or the cursor by the drag delta. The view moves when forced or the
	 * cursor is off; in cursor mode it moves only when the cursor would cross pointerRect and more
	 * image lies beyond that side. Otherwise the cursor moves, clamped to the screen. Always
	 * returns true and requests a full repaint whenever the delta is nonzero.
	 */
	boolean pan(int dX, int dY, boolean forceMoveScreen) {
		boolean panSceen;

		if(forceMoveScreen) {
			panSceen = true;
		}else if(Options.cursor == false) {
			panSceen = true;
		}else {
			panSceen = false;
		}
		if (dX != 0 || dY != 0) {
			if (!forceMoveScreen) {
				if (Options.cursor) {
					Point pCursor = backstore.getCursorPosition();
					if (pCursor.x + dX < pointerRect.left && pBackGround.x < 0 && dX < 0)
						panSceen = true;
					if (pCursor.x + dX > pointerRect.right && scaledWidth - screen_width + pBackGround.x > 1 && dX > 0)
						panSceen = true;
					if (pCursor.y + dY < pointerRect.top && pBackGround.y < 0 && dY < 0)
						panSceen = true;
					if (pCursor.y + dY > pointerRect.bottom && scaledHeight - screen_height + pBackGround.y > 1
							&& dY > 0)
						panSceen = true;

					if (!panSceen) {
						// Making sure mouse not moving out of bounds
						if (pCursor.x + dX <= 0)
							pCursor.x = 0;
						else if (pCursor.x + dX >= screen_width - 1)
							pCursor.x = screen_width - 1;
						else
							pCursor.x += dX;

						if (pCursor.y + dY <= 0)
							pCursor.y = 0;
						else if (pCursor.y + dY >= screen_height - 1)
							pCursor.y = screen_height - 1;
						else
							pCursor.y += dY;
					}
					else {
						// A cursor push past the edge moves the image the opposite way, so
						// dragging right shows more of the image's right side.
						dX = -dX;
						dY = -dY;
					}
				}
			}
			if (panSceen) {

				// Stops the image's right edge at the screen's right edge: with scaledWidth 2000,
				// screen_width 1000, pBackGround.x -900 and dX -200, the sum is -100, so dX
				// becomes -100 and the right edges meet.
				if (scaledWidth - screen_width + pBackGround.x + dX < 0) {
					dX = -((int) scaledWidth - screen_width + pBackGround.x);
				}
				// Vertically the bottom may rise until it is a third of the screen height from the
				// top, leaving room below the image.
				if (scaledHeight - screen_height / 3 + pBackGround.y + dY < 0) {
					dY = -((int) scaledHeight - screen_height / 3 + pBackGround.y);
				}
				// The left and top edges may not move past the screen's left and top, so
				// pBackGround stays at or below zero.
				if (pBackGround.x + dX > 0) {
					dX = -pBackGround.x;
				}
				if (pBackGround.y + dY > 0) {
					dY = -pBackGround.y;
				}
				// These hold only the last applied delta, which onScrollChanged and
				// scrollToAbsolute pass on to backstore.
				absoluteXPosition = dX;
				absoluteYPosition = dY;

				matrix.postTranslate(dX, dY);
				resolveLeftTop();
			}
			rePaint();
		}
		return true;
	}

	void scrollToAbsolute(int dx, int dy) {
		backstore.mouseMoved(dx, dy);
	}

	void scrollToAbsolute() {
		backstore.scrollChanged(absoluteXPosition, absoluteYPosition);
	}

	public void movePointer(int x, int y) {

		backstore.mouseMoved(x, y);

	}

	public int getCenteredXOffset() {
		return 0;
	}

	public int getCenteredYOffset() {
		return 0;
	}


	public void lostFocus() {

	}

	public void gainedFocus() {

	}

	public void triggerReadyToSend() {

	}

	public Point getCursorPosition() {
		return backstore.getCursorPosition();
	}

	public Point getBackgroundPosition() {
		return pBackGround;
	}

	public void onDestroy() {

		rdpjni.destroy();
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			pd = null;

		}
		if (t != null) {
			t.interrupt();
			t = null;
		}
		// These are removed, and the click countdown's timer stopped, before backstore is cleared,
		// because handling them uses backstore. The countdown starts from 20 again next time.
		handler.removeMessages(BmpUpdateFull);
		handler.removeMessages(BmpUpdateRect);
		handler.removeMessages(BmpUpdateCursor);
		handler.removeMessages(BmpUpdateCursorAmination);
		timer.cancel();
		AbstractBitmapData.Tick = AbstractBitmapData.TickConst;

		if (backstore != null) {
			backstore.onDestroy();
			backstore.dispose();
			backstore = null;
		}
	}

	public void resetBackGroud() {

		matrix.reset();
		savedMatrix.reset();

		scale = 1;
		pBackGround.x = pBackGround.y = 0;
		scaledWidth = width;
		scaledHeight = height;
		rePaint();

	}

	/**
	 * In portrait the image's width and height are swapped to put the cursor at the centre.
	 */
	public void resetPointer() {
		int x, y;
		if (Constants.landscape) {
			x = width / 2;
			y = height / 2;
		}
		else {
			x = height / 2;
			y = width / 2;
		}
		backstore.setCursorPosition(x, y);

		mouseX = x;
		mouseY = y;
	}

	/**
	 * Swaps every stored screen-sized value for the rotation. pointerRect keeps its 100-pixel left
	 * and top inset, and swapping right and bottom gives the same inset on the new right and
	 * bottom.
	 */
	public void onConfigurationChanged() {

		int tmpi;
		tmpi = screen_width;
		screen_width = screen_height;
		screen_height = tmpi;

		tmpi = pBackGround.x;
		pBackGround.x = pBackGround.y;
		pBackGround.y = tmpi;

		tmpi = pointerRect.right;
		pointerRect.right = pointerRect.bottom;
		pointerRect.bottom = tmpi;

		backstore.siwtchCursor();
		calcDefaultZoom();
		rePaint();

	}


	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		// Keep the soft keyboard out of fullscreen mode
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			outAttrs.imeOptions |= IME_FLAG_NO_FULLSCREEN;
		}
		else {
			outAttrs.imeOptions |= IME_FLAG_NO_FULLSCREEN_HIGH;
		}

		return new RdpInputConnection(this, false);
	}

	public void initMatrix() {
		scale = 1f;
		matrix = new Matrix();
		savedMatrix = new Matrix();
		matrix.setTranslate(scale, scale);

	}

	public void saveMatrix() {
		savedMatrix.set(matrix);
	}

	/**
	 * Moves the image to the top-left when it leaves a gap at the left or top edge; a view panned
	 * into the image on both axes stays. If it is smaller than a whole-image fit, it is zoomed up
	 * to that fit.
	 */
	public void moveToLeftTop() {
		if (pBackGround.x > 0 || pBackGround.y > 0)
			matrix.postTranslate(-pBackGround.x, -pBackGround.y);
		resolveLeftTop();
		float safeScale = 1;
		// The smaller ratio fits the whole image: a 1280 by 800 screen and a 1024 by 768 image
		// give 1.25 and about 1.04, so safeScale is about 1.04.
		float scaleWidth = (float) screen_width / width;
		float scaleHeight = (float) screen_height / height;

		if (scaleWidth > scaleHeight)
			safeScale = scaleHeight;
		else
			safeScale = scaleWidth;
		if (scale < safeScale) {
			zoom(safeScale, new Point(0, 0), true);
		}
		rePaint();
	}

	/**
	 * Maps the image's own bounds through matrix; the mapped top-left becomes pBackGround.
	 */
	private void resolveLeftTop() {
		RectF tmp = new RectF(0, 0, width, height);
		matrix.mapRect(tmp);
		pBackGround.set((int) tmp.left, (int) tmp.top);
	}

	/**
	 * scaleFactor is relative to the matrix stored by saveMatrix, so repeated calls during one
	 * gesture do not compound. A zoom out is refused only once scale is already below minScale,
	 * and a zoom in only once it is above maxScale, so one step can overshoot either limit. With
	 * noRestriction, scaleFactor becomes the absolute scale about the origin and p is ignored.
	 */
	public void zoom(float scaleFactor, Point p, boolean noRestriction) {
		try {
			if (noRestriction == false) {
				if (scale < minScale && scaleFactor < 1 || scale > maxScale && scaleFactor > 1)
					return;
				matrix.set(savedMatrix);
				matrix.postScale(scaleFactor, scaleFactor, p.x, p.y);
			}
			else {
				matrix.reset();
				matrix.setScale(scaleFactor, scaleFactor);
			}
			float[] value = new float[9];
			matrix.getValues(value);
			// Index 0 is the horizontal scale; the matrix is only scaled and translated, so it is
			// the whole zoom.
			scale = value[0];

			scaledWidth = Options.width * scale;
			scaledHeight = Options.height * scale;
			resolveLeftTop();

			rePaint();
			// The zoom buttons follow the new scale; any exception in this method is only printed.
			if (zoomInEnabled() == false)
				Common._rdpActivity.zoomer.setIsZoomInEnabled(false);
			else
				Common._rdpActivity.zoomer.setIsZoomInEnabled(true);

			if (zoomOutEnabled() == false)
				Common._rdpActivity.zoomer.setIsZoomOutEnabled(false);
			else
				Common._rdpActivity.zoomer.setIsZoomOutEnabled(true);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes the larger ratio, so the image covers the whole screen and one side may be cropped: a
	 * 1280 by 800 screen and a 1024 by 768 image give a scale of 1.25.
	 */
	public void calcDefaultZoom() {
		float safeScale = 1;
		float scaleWidth = (float) screen_width / width;
		float scaleHeight = (float) screen_height / height;

		if (scaleWidth > scaleHeight)
			safeScale = scaleWidth;
		else
			safeScale = scaleHeight;

		zoom(safeScale, new Point(0, 0), true);
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;

	}


	/**
	 * Turns a screen point into image pixels: with pBackGround.x -300 and scale 2, a touch at x
	 * 500 maps to (500 + 300) / 2 = 400. The returned Point is shared and overwritten on every
	 * call.
	 */
	public Point touch2Image(MotionEvent e) {
		int x = 0;
		int y = 0;

		if (Options.cursor) {
			x = (int) ((getCursorPosition().x - pBackGround.x) / scale);
			y = (int) ((getCursorPosition().y - pBackGround.y) / scale);
		}
		else {
			x = (int) ((e.getX() - pBackGround.x) / scale);
			y = (int) ((e.getY() - pBackGround.y) / scale);
		}

		transPoint.set(x, y);
		return transPoint;
	}

	public int touch2ImageX(float x) {
		return (int) ((x - pBackGround.x) / scale);
	}

	public int touch2ImageY(float y) {
		return (int) ((y - pBackGround.y) / scale);
	}

	public boolean zoomInEnabled() {
		if (scale >= maxScale)
			return false;
		else
			return true;
	}

	public boolean zoomOutEnabled() {
		if (scale <= minScale)
			return false;
		else
			return true;
	}

	public void zoomIn() {

	}

	public void zoomOut() {

	}

	/**
	 * Above scale 1 it returns to the unscaled, untranslated image and, in cursor mode, recentres
	 * the cursor; otherwise it zooms 1.5 times around p relative to the stored matrix.
	 */
	public void toggleZoom(Point p) {

		if (scale > 1) {
			matrix.reset();
			savedMatrix.reset();
			scale = 1;
			scaledWidth = width;
			scaledHeight = height;
			resolveLeftTop();
			rePaint();
			if (Options.cursor)
				resetPointer();
		}
		else {
			this.zoom(1.5f, p, false);
		}

	}

	/**
	 * True when x is at or right of pointerRect's right edge, 100 pixels from the screen's right
	 * after initialize.
	 */
	public boolean inRightZone(int x) {

		if (x >= pointerRect.right)

			return true;

		else

			return false;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Below scale 1 a positive offset means a gap at that edge; when pan moves the view, its clamp
	 * turns the delta into minus the offset, bringing that edge back to zero.
	 */
	public void checkLeftTop() {
		if (scale < 1) {
			if (pBackGround.x > 0) {
				pan(pBackGround.x,0,false);
			}
			if(pBackGround.y > 0){
				pan(0,pBackGround.y,false);
			}
		}
	}


	public void dispatchWindowFocusChanged(boolean hasFocus) {

		try {
			// Losing focus hides the soft keyboard; only if one was actually hidden does the
			// activity refit the screen. The event is passed to the superclass in every case.
			if (!hasFocus && Common._rdpActivity != null) {
				InputMethodManager imm = (InputMethodManager) Common._rdpActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

				boolean ishide = imm.hideSoftInputFromWindow(Common._rdpActivity.rdpCanvas.getWindowToken(), 0);

				if (ishide) {
					Common._rdpActivity.fitScreen();
				}

			}
		}
		catch (Exception e) {

			e.printStackTrace();
		}
		super.dispatchWindowFocusChanged(hasFocus);
	}
}
