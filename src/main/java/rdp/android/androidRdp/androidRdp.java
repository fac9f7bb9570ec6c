/*
 * Runs the remote-desktop session screen. It sizes a square canvas, loads the keymap, and builds
 * the toolbars, popups and list dialogs. It turns touches, keys and menu picks into pointer and
 * scancode events sent through Input and rdpjni. Native code calls the jni* methods, and several
 * of them post view work to the shared handler; input starts only after jniOncreateBitmap runs
 * setModes, which creates the gesture handler that the key and touch methods delegate to. Touch
 * behaviour follows shared flags (moveScreen, scroll, handwriting_on, dragging, longPressed and
 * static Options fields), which the toolbar, the side popup and twofingerReset change together.
 */
package rdp.android.androidRdp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.api.talririo.MeetingWebView;
import com.api.talririo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import rdp.android.androidRdp.keymapping.KeyCode_FileBased;
import rdp.android.androidRdp.rdp_localised.KeyCode_FileBased_Localised;
import rdp.android.androidRdp.sound.SoundPlayer;

/**
 * Static fields such as contents, kbdOn, stateMonitor and mapFile belong to the class rather than
 * one instance, so they outlive each session screen.
 */
public class androidRdp extends Activity {
	 /**
	  * Uptime-clock moment, set in showTargetIcon, at which the target marker is hidden; it lies
	  * TargetIcon_HIDE_DELAY_MS after the tap.
	  */
	 long hideTargetIconAfterMs;
	private static final String TAG = "androidRDP";
	 public static final int VC_DATA_SIGN_DOWN = 7;
	 public static final int VC_DATA_SIGN_MOVE = 8;
	 public static final int VC_DATA_SIGN_UP = 9;
	 private boolean gestureDetect;
	ArrayAdapter<String> adapter;

	ImageView quickzoom;
	ImageView pin;
	RdesktopCanvas rdpCanvas = null;
	WindowsKey wk;
	Input input;
	ZoomControls zoomer;
	Panner panner;
	AbstractInputHandler inputHandler;
	/**
	 * Axis locked for the current scroll gesture. It is SCROLL_NONE after each ACTION_DOWN, then
	 * SCROLL_HORIZONTAL or SCROLL_VERTICAL once detectScrollMode sees the finger move more than 10
	 * pixels.
	 */
	int scroll_mode;
	static final String TOUCH_MODE = "TOUCH_MODE";

	static final int SCROLL_NONE = -1;
	static final int SCROLL_HORIZONTAL = 0;
	static final int SCROLL_VERTICAL = 1;

	/**
	 * Results of detectScrollMode. In touchAction, up and down become wheel events, and left and
	 * right become meta-key arrow presses.
	 */
	static final int SCROLL_UP = 0;
	static final int SCROLL_DOWN = 1;
	static final int SCROLL_LEFT = 2;
	static final int SCROLL_RIGHT = 3;

	/**
	 * The zoom controls hide this long after the latest showZoomer call; HideZoomRunnable checks
	 * the same span, so an older posted hide does nothing.
	 */
	static final long ZOOM_HIDE_DELAY_MS = 2500;
	public Dialog dlgAppWins;
	static final long TargetIcon_HIDE_DELAY_MS = 500;
	long hideZoomAfterMs;
	ImageView imghide;
	ImageView imgshow;
	LinearLayout ltbar;
	public static Map<String, Object> handletoappbk = new HashMap<String, Object>();
	MyTimerTaskNetTest ttask_net = null;


	static final String keyMapPath = "keymaps/";
	static String mapFile = "en-us";

	static boolean sendKeyOccur = false;
	/**
	 * Rows shown by the process and window lists. Each map holds a "CONTENT" title and an "ID"
	 * number that is sent back to native code; the list is static and is refilled by jniShowPlist
	 * and jniShowPWndlist.
	 */
	public static List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	Handler handler = new Handler();
	/**
	 * Finger spacing at ACTION_POINTER_DOWN and the latest spacing during the pinch; their ratio
	 * is the zoom factor.
	 */
	float oldDst;
	float newDst;
	boolean zooming = false;
	boolean fingers2MoveScreen = false;
	boolean fingers2OnDown = false;
	boolean ispinned = false;
	boolean moveScreen = false;
	boolean scroll = false;
	boolean firstScroll = false;
	/**
	 * Where the current touch came down. startX and startY stay fixed for the whole gesture and
	 * serve the edge swipe, while startTouchX and startTouchY are moved forward after each pan
	 * step so pan gets only the new movement.
	 */
	private float startX;
	private float startY;
	/**
	 * Position at the last emitted scroll step. detectScrollMode compares the finger against it,
	 * so movement builds up until it passes 20 pixels.
	 */
	private float lastX;
	private float lastY;
	boolean handwriting_on = false;
	MediaPlayer mp = null;
	boolean dragging = false;
	boolean longPressed = false;
	long latestshowzoomertime = 0;
	 Handler animHandler=null;
	Runnable animCursor=null;
	public boolean quit = false;
	private float startTouchX;
	private float startTouchY;
	private float p2Y;
	private float p2X;
	
	/**
	 * Midpoint between the first two fingers at ACTION_POINTER_DOWN, used as the zoom centre.
	 */
	private Point mid;
	/**
	 * Cleared in onPause and set again in onStart, onResume and onRestart, so it is false while
	 * the screen is paused or stopped.
	 */
	static boolean stateMonitor = true;
	static boolean lastQuitUnexpected = false;
	/**
	 * Bit values for mode. init sets or clears mode_drag from Options.longpress and keeps the
	 * mode_scroll bit set in onCreate, so with longpress 1, mode is 2 | 4 = 6.
	 */
	static int mode_default = 0;
	static int mode_cursor = 1;
	static int mode_scroll = 2;
	static int mode_drag = 4;
	public static boolean kbdOn = false;
	int mode;
	public Toast busyToast = null;
	public PopupWindow windowKeyspop = null;
	/**
	 * Remote-image point of the last tap or double tap. kbrdHandle and jniShowKbd pan to it so the
	 * keyboard does not cover it; it is null until the first tap.
	 */
	public Point lastClickPoint = null;
	/**
	 * Last real focus point reported by jniShowKbd.
	 */
	public Point lastFocusPoint = new Point();
	private KeyboardView keyboardView;
	/**
	 * Which layout the in-app stock keyboard shows; changeKeyboardView flips between the two
	 * values.
	 */
	private int KEYMODE_NUM = 1;
	private int KEYMODE_ABC = 2;
	private int KEYMODE = KEYMODE_NUM;
	/**
	 * Action codes for touchAction; touchPan picks one for each touch event.
	 */
	public static final int TA_SHOWRIGHTPOP = 0;
	public static final int TA_HANDWRITING = 1;
	public static final int TA_DRAGPRESSED = 2;
	public static final int TA_DRAGMOVE = 3;
	public static final int TA_DRAGRELEASED = 4;
	public static final int TA_ZOOM = 5;
	public static final int TA_SCOLL = 6;
	public static final int TA_MOVEPOINT = 7;
	public static final int TA_LONGPRESSMENU = 8;
	 ImageView iv_netsign;
	long net_sendTime=0;

	private DisplayMetrics dm;
	private Gallery gallery;
	private ImageAdapter imageadapter;

	SoundPlayer sndPlayer = null;

	/**
	 * Disconnect reason codes that textDisconnectReason turns into text; the licensing group
	 * starts at 256.
	 */
	public static final int exDiscReasonNoInfo = 0;
	public static final int exDiscReasonAPIInitiatedDisconnect = 1;
	public static final int exDiscReasonAPIInitiatedLogoff = 2;
	public static final int exDiscReasonServerIdleTimeout = 3;
	public static final int exDiscReasonServerLogonTimeout = 4;
	public static final int exDiscReasonReplacedByOtherConnection = 5;
	public static final int exDiscReasonOutOfMemory = 6;
	public static final int exDiscReasonServerDeniedConnection = 7;
	public static final int exDiscReasonServerDeniedConnectionFips = 8;
	public static final int exDiscReasonLicenseInternal = 256;
	public static final int exDiscReasonLicenseNoLicenseServer = 257;
	public static final int exDiscReasonLicenseNoLicense = 258;
	public static final int exDiscReasonLicenseErrClientMsg = 259;
	public static final int exDiscReasonLicenseHwidDoesntMatchLicense = 260;
	public static final int exDiscReasonLicenseErrClientLicense = 261;
	public static final int exDiscReasonLicenseCantFinishProtocol = 262;
	public static final int exDiscReasonLicenseClientEndedProtocol = 263;
	public static final int exDiscReasonLicenseErrClientEncryption = 264;
	public static final int exDiscReasonLicenseCantUpgradeLicense = 265;
	public static final int exDiscReasonLicenseNoRemoteConnections = 266;
	
	/**
	 * a string array of right pop.
	 */
	private String title[] = null;
	/**
	 * Icon for each row of the side popup, in the same order as title. Slots 2 to 5 switch between
	 * a plain drawable and an "on" drawable as the magnifier, handwriting, sound and auto-keyboard
	 * states change.
	 */
	private int resourceId[] = null;
	PopupWindow mPopupWindow;
	private LinearLayout mLayout;
	private GridView mGridView;
	private boolean showRightPopup;
	/**
	 * Options.cursor as it was before the magnifier or handwriting forced it; it is restored when
	 * either is turned off.
	 */
	private boolean lastCursor;
	Dialog dlgProcessList;
	HorizontialListView pHorListView = null;
	ListView pListView = null;
	public MySimpleAdapter simperAdapter;
	Toast toolbartip;
	public ImageView mImageView;
	public LinearLayout mLinearImage;
	Button m_pcancel;
	Button m_pcloseall;
	/**
	 * Kept as single instances so that removeCallbacks can cancel exactly the runnables posted
	 * earlier.
	 */
	HideZoomRunnable hideZoomInstance = new HideZoomRunnable();
	HideTargetIconRunnable hideTargetIconInstance = new HideTargetIconRunnable();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {

			// Records the starting orientation before anything else; a display narrower than it is
			// tall counts as portrait.
			if (getWindowManager().getDefaultDisplay().getWidth() < getWindowManager().getDefaultDisplay().getHeight()) {
				Constants.orginal_landscape = false;
				Constants.landscape = false;
			} else {
				Constants.orginal_landscape = true;
				Constants.landscape = true;
			}

			super.onCreate(savedInstanceState);
			// mode starts as the scroll bit only; init then adds or clears the drag bit.
			mode = mode_scroll;
			Log2.setLevel(Log2.D);

			stateMonitor = true;

			if (stateMonitor == false) {
				Log2.i(TAG, "androidRdp quit unexpected last time......");
				lastQuitUnexpected = true;
				stateMonitor = true;
				finish();
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.androidrdp);
				init();
				zoomer = (ZoomControls) findViewById(R.id.zoomer);
				quickzoom = (ImageView) findViewById(R.id.ic_quickzoom);
				pin = (ImageView) findViewById(R.id.ic_pin);

				rdpCanvas = (RdesktopCanvas) findViewById(R.id.rdp_canvas);

				if (rdpCanvas != null) {
					// Make the canvas a square as large as the longer screen side.
					ViewGroup.LayoutParams params = rdpCanvas.getLayoutParams();
					int screenwidth = getWindowManager().getDefaultDisplay().getWidth();
					if (screenwidth < getWindowManager().getDefaultDisplay().getHeight()) {
						screenwidth = getWindowManager().getDefaultDisplay().getHeight();
					}
					params.height = screenwidth;
					params.width = screenwidth;
					rdpCanvas.setLayoutParams(params);
				}
				this.pListView = new ListView(this);
				Common._rdpActivity = this;

				// The keymap comes from the asset at keymaps/ plus mapFile. A missing asset makes
				// AssetManager.open throw, and the catch below reports that as a fatal error.
				KeyCode_FileBased keyMap = null;
				try {
					AssetManager am = getAssets();

					if (am != null) {
						InputStream istr = am.open(keyMapPath + mapFile, AssetManager.ACCESS_STREAMING);
						Log2.i(TAG, "istr = " + istr);
						if (istr == null) {
							Log2.i(TAG, "Loading keymap from filename");
							keyMap = new KeyCode_FileBased_Localised(keyMapPath + mapFile);
						} else {
							Log2.i(TAG, "Loading keymap from InputStream");
							keyMap = new KeyCode_FileBased_Localised(istr);
						}
						if (istr != null)
							istr.close();
						Options.keylayout = keyMap.getMapCode();
					}
				} catch (Exception kmEx) {
					// Give the user a more useful warning if an keymap-related error has
					// occurred.
					String msg[] = { kmEx.getClass() + ": " + kmEx.getMessage() };
					kmEx.printStackTrace();
					Utils.showFatalErrorMessage(rdpCanvas.getContext(), msg);
				}
				// Input is built only when a keymap loaded; WindowsKey and the key handlers all
				// share this one Input object.
				if (keyMap != null)
					input = new Input(rdpCanvas, keyMap);
				wk = new WindowsKey(this, input);
				input.registerWindowsKey(wk);

				rdpCanvas.initializeRdpCanvas();
				zoomer.hide();
				
				// Each zoom button scales the view by 1.1 or 0.8 about the point (0, 0).
				// showZoomer restarts the hide timer so the controls stay up while they are in
				// use.
				zoomer.setOnZoomInClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showZoomer(true, false);
						rdpCanvas.saveMatrix();
						rdpCanvas.zoom((float) 1.1, new Point(0, 0), false);
					}
				});
				zoomer.setOnZoomOutClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showZoomer(true, false);
						rdpCanvas.saveMatrix();
						rdpCanvas.zoom((float) 0.8, new Point(0, 0), false);
					}
				});

				// init touch event
				panner = new Panner(this, rdpCanvas.handler);

				imghide = (ImageView) findViewById(R.id.ic_hidebar);
				imgshow = (ImageView) findViewById(R.id.ic_showbar);
				ltbar = (LinearLayout) findViewById(R.id.top_menu);

				// One click listener serves every toolbar icon and switches on the view id. Any
				// exception is printed, so a failed action does not end the activity.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							switch (arg0.getId()) {
							case R.id.ic_pin:
								// The pin toggles between moving the screen and scroll mode, which
								// are always kept opposite; in cursor mode it has no effect.
								if (Options.cursor) {
									// do nothing in cursor mode.
								} else {
									handwriting_on = false;
									moveScreen = !moveScreen;
									scroll = !moveScreen;
									if (moveScreen) {
										toolbartip = Toast.makeText(androidRdp.this, R.string.androidRdp_move_screen,
												Toast.LENGTH_SHORT);
									} else {
										toolbartip = Toast.makeText(androidRdp.this, R.string.androidRdp_locked_screen,
												Toast.LENGTH_SHORT);
									}
									toolbartip.setGravity(Gravity.CENTER, 30, 60);
									toolbartip.show();
									uiUpdate();
								}
								break;
							case R.id.ic_quickzoom:

								fitScreen();
								break;
							// With toolBarStyle 0 the show icon reveals the top bar; any other
							// style opens the grid popup menu instead.
							case R.id.ic_showbar:
								if (Options.toolBarStyle == 0) {
									ltbar.setVisibility(View.VISIBLE);
									imgshow.setVisibility(View.INVISIBLE);
									uiUpdate();
								} else {
									initPopupMenu();
								}
								break;
							case R.id.ic_hidebar:
								ltbar.setVisibility(View.INVISIBLE);
								// The show icon returns only when toolBarHide is 0; otherwise the
								// bar can be reopened from the options menu.
								if (Options.toolBarHide == 0) {
									imgshow.setVisibility(View.VISIBLE);
								}
								uiUpdate();
								break;
							case R.id.ic_kbrd:
								// Toggling the keyboard also switches to move-screen mode and
								// turns scroll mode off.
								kbrdHandle();
								moveScreen = true;
								scroll = false;
								uiUpdate();
								break;

							// Cursor toggle, skipped entirely in meeting mode. Turning the cursor
							// on also ends the magnifier and scrolling, and moveScreen is always
							// set to the inverse of cursor.
							case R.id.ic_cursor:
								Options.LastAction = 3;
								handwriting_on = false;
								if (Options.joinMeeting == true) {
									break;
								} else {
									scroll = false;
									Options.showMagnifier = false;
									Options.cursor = !Options.cursor;
									moveScreen = !Options.cursor;
									uiUpdate();

									if (Options.cursor) {
										toolbartip = Toast.makeText(androidRdp.this, R.string.androidRdp_switch_cursor,
												Toast.LENGTH_SHORT);
										// 没有加载到光标时重新加载鼠标指针
										if (rdpCanvas.backstore.mbitmapCursor == null) {
											rdpCanvas.setUseLocalCursor(true);

											rdpCanvas.backstore.mbitmapCursor = BitmapFactory.decodeResource(Common._rdpActivity
													.getResources(), R.drawable.arrow);
										}
										rdpCanvas.resetPointer();
									} else {
										toolbartip = Toast.makeText(androidRdp.this, R.string.androidRdp_switch_touch,
												Toast.LENGTH_SHORT);
									}
									toolbartip.setGravity(Gravity.CENTER | Gravity.TOP, 30, 60);
									toolbartip.show();

									rdpCanvas.rePaint();
								}
								break;
							case R.id.ic_plist:
								showApplist();
								break;
							case R.id.ic_handwriting:
								// The toolbar handwriting icon flips only the flag. Unlike the
								// side popup entry, it leaves moveScreen, scroll and the cursor
								// mode as they are.
								handwriting_on = !handwriting_on;
								if (handwriting_on) {
									Toast
											.makeText(androidRdp.this, R.string.androidRdp_enter_handwriting,
													Toast.LENGTH_SHORT).show();
								} else {
									Toast
											.makeText(androidRdp.this, R.string.androidRdp_exit_handwriting,
													Toast.LENGTH_SHORT).show();
								}
								break;
							case R.id.ic_close:
								closeRdpHandle();
								break;
							default:
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				imghide.setOnClickListener(listener);
				imgshow.setOnClickListener(listener);
				quickzoom.setOnClickListener(listener);
				((ImageView) findViewById(R.id.ic_kbrd)).setOnClickListener(listener);
				((ImageView) findViewById(R.id.ic_close)).setOnClickListener(listener);
				((ImageView) findViewById(R.id.ic_plist)).setOnClickListener(listener);
				((ImageView) findViewById(R.id.ic_cursor)).setOnClickListener(listener);
				((ImageView) findViewById(R.id.ic_handwriting)).setOnClickListener(listener);
				pin.setOnClickListener(listener);
				((ImageView) findViewById(R.id.ic_kbrd)).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showKbrdPicker();
						return false;
					}
				});

				// set toolbar style
				if (Options.toolBarStyle == 0) {
					// Style 0 starts with the top bar visible; other styles show only the show
					// icon.
					ltbar.setVisibility(View.VISIBLE);
				} else {
					imgshow.setVisibility(View.VISIBLE);

				}
			}
			// mp is the click sound that touchAction plays on each action; it exists only while
			// the voice option is on.
			if (Options.voice == true) {
				mp = MediaPlayer.create(androidRdp.this, R.raw.click);
			}
			// initApplitWindow and initPopupWindow both assign dlgProcessList, so the AlertDialog
			// built by initPopupWindow, which holds pListView, is the one kept.
			initApplitWindow();
			initPopupWindow();
			initAppWindows();
			mid = new Point();

			initStockKeyboard();
			uiUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Picks one of six signal icons for td. Values below 0.1 give net_1; then come the bands [0.1,
	 * 1), [1, 2.5), [2.5, 4) and [4, 5); 5 or more gives net_6. For example, 3.0 falls in the
	 * fourth band and shows net_4.
	 */
	private void change_img_nettest(float td){
		if(td<0.1){
			iv_netsign.setImageDrawable(getResources().getDrawable(R.drawable.net_1));
		}else if(td>=0.1&&td<1){
			iv_netsign.setImageDrawable(getResources().getDrawable(R.drawable.net_2));
		}else if(td>=1&&td<2.5){
			iv_netsign.setImageDrawable(getResources().getDrawable(R.drawable.net_3));
		}else if(td>=2.5&&td<4){
			iv_netsign.setImageDrawable(getResources().getDrawable(R.drawable.net_4));
		}else if(td>=4&&td<5){
			iv_netsign.setImageDrawable(getResources().getDrawable(R.drawable.net_5));
		}else{
			iv_netsign.setImageDrawable(getResources().getDrawable(R.drawable.net_6));
		}	
	}
	
	/**
	 * Sets up the in-app keyboard on the number layout with key previews off; of the listener
	 * methods, only onKey does anything.
	 */
	private void initStockKeyboard() {
		keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
		keyboardView.setKeyboard(new Keyboard(this, R.xml.numberkeyboard));
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(false);
		
		keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {

			@Override
			public void swipeUp() {
			}

			@Override
			public void swipeRight() {
			}

			@Override
			public void swipeLeft() {
			}

			@Override
			public void swipeDown() {
			}

			@Override
			public void onText(CharSequence text) {
			}

			@Override
			public void onRelease(int primaryCode) {
			}

			@Override
			public void onPress(int primaryCode) {
			}

			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				// Cancel hides the keyboard and mode change swaps layouts; neither sends anything
				// to the remote side.
				if (primaryCode == Keyboard.KEYCODE_CANCEL) {
					hideKeyboard();
				} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
					changeKeyboardView();
				} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
					// backspace press and release
					rdpjni.input(Input.getTime(), Input.RDP_INPUT_SCANCODE, 0, 14, 0);
					// Each key here is sent as a press followed at once by a release.
					rdpjni.input(Input.getTime(), Input.RDP_INPUT_SCANCODE, Input.RDP_KEYRELEASE, 14, 0);
				} else if (primaryCode == -101) {
					// enter press and release
					rdpjni.input(Input.getTime(), Input.RDP_INPUT_SCANCODE, 0, 28, 0);
					rdpjni.input(Input.getTime(), Input.RDP_INPUT_SCANCODE, Input.RDP_KEYRELEASE, 28, 0);
				}
				else if (primaryCode == -10000)
					rdpjni.cyimeInput("600".getBytes());
				else if (primaryCode == -30000)
					rdpjni.cyimeInput("300".getBytes());
				else if (primaryCode == -50000)
					rdpjni.cyimeInput("00".getBytes());
				else {
					// Any other key code is sent as a one-character string in the platform default
					// charset. The codes -10000, -30000 and -50000 above instead send the strings
					// "600", "300" and "00" in one call each.
					rdpjni.cyimeInput(Character.toString((char) primaryCode).getBytes());
				}
			}
		});
	}

	/**
	 * Create dialog window
	 */
	private void initApplitWindow() {
		// Builds a dialog from R.layout.dialog with a horizontal list. After initPopupWindow
		// replaces dlgProcessList, only pHorListView keeps a reference into it.
		View DialogView = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.MyDialog);
		AlertDialog.Builder mybuild = new AlertDialog.Builder(ctw);
		mybuild.setView(DialogView);
		dlgProcessList = mybuild.create();
		pHorListView = ((HorizontialListView) DialogView.findViewById(R.id.horlistview));
	}
	/**
	 * Process-list dialog around pListView. "Close all" dismisses it and asks native code to end
	 * every process; "cancel" dismisses it and gives focus back to the canvas.
	 */
	private void initPopupWindow() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(pListView);
		dialog.setTitle(R.string.androidRdp_applist);
		dialog.setPositiveButton(R.string.androidRdp_close_all, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dlgProcessList.dismiss();
				rdpjni.cyimeDelALLProcess();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dlgProcessList.dismiss();

				rdpCanvas.setFocusableInTouchMode(true);
				rdpCanvas.setFocusable(true);
				rdpCanvas.requestFocus();
				rdpCanvas.requestFocusFromTouch();
				
			}
		});

		dlgProcessList = dialog.create();
	}
	
	/**
	 * Rebinds pListView to a fresh adapter over the shared contents list, so call it after
	 * contents changes. A row tap sends that row's "ID" value, not its position, and then closes
	 * the dialog.
	 */
	public void UpdateListview() {
		simperAdapter = new MySimpleAdapter(Common._rdpActivity, contents, R.xml.plist, new String[] { "CONTENT", "ID" },
				new int[] { R.id.pname, R.id.pdelete });

		pListView.setAdapter(simperAdapter);
		pListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		pListView.setClickable(true);
		pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "pos:" + position + ",id:" + id + " clicked");
				rdpjni.cyimeSelectProcess((Integer) contents.get(position).get("ID"));
				// The dismissal is posted rather than done inline, so it runs after the click
				// handling returns.
				handler.post(new Runnable() {
					public void run() {
				 	handlePopupWindow(0);
					}
				});
			}

		});
	}
	/**
	 * Small dispatcher used from posted runnables. 0 closes the process list, 1 shows it unless it
	 * is already showing, and 2 opens CustomDialogActivity; other values do nothing.
	 */
	private void handlePopupWindow(int act) {
		switch (act) {
		case 0:
			dlgProcessList.dismiss();
			break;
		case 1:
			if (!dlgProcessList.isShowing()) {
				dlgProcessList.show();
			}
			break;
		case 2:
			Intent intent = new Intent(this, CustomDialogActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Initializing the popup window sidebar
	 */
	public void initRightPopupMenu(){
			// Builds the side popup fresh on every call: a one-column grid whose icons reflect the
			// current magnifier, handwriting, sound and auto-keyboard states.
			mLayout = new LinearLayout(this);
			mLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
			mGridView = new GridView(this);
			mGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mGridView.setSelector(R.drawable.tb_btn_pressed);
			mGridView.setNumColumns(1);
			mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			mGridView.setPadding(3, 12, 3, 5);
			mGridView.setGravity(Gravity.CENTER);
			mGridView.setVerticalScrollBarEnabled(false);
			
			// The icon array is created once and kept, so state changes written into it persist
			// between popups; the titles are rebuilt on each call.
			if (resourceId == null) {
				resourceId = new int[8];
				resourceId[0]=R.drawable.side_forwardtabel2;
				resourceId[1]=R.drawable.side_nexttabel2;
				resourceId[2]=R.drawable.side_magnifier;
				resourceId[3]=R.drawable.side_handinput;
				resourceId[4]=R.drawable.side_sound;
				resourceId[5]=R.drawable.side_autokeyboard;
				resourceId[6]=R.drawable.winkbrd;
				resourceId[7]=R.drawable.side_closewindow2;
			}
			title = new String[] {
									getResources().getString(R.string.androidRdp_last_label), 
									getResources().getString(R.string.androidRdp_next_label),
									getResources().getString(R.string.androidRdp_Magnifier), 
									getResources().getString(R.string.androidRdp_handwriting),
									getResources().getString(R.string.androidRdp_click_voice),
									getResources().getString(R.string.androidRdp_automatic_keyboard),
									getResources().getString(R.string.androidRdp_function_key),
									getResources().getString(R.string.androidRdp_close_Window)};
		if(Options.showMagnifier){
			resourceId[2]=R.drawable.side_magnifier2;
		}else{
			resourceId[2]=R.drawable.side_magnifier;
		}
		if(handwriting_on){
			resourceId[3]=R.drawable.side_handinput2;
		}else{
			resourceId[3]=R.drawable.side_handinput;
		}
		if(Options.voice){
			resourceId[4]=R.drawable.side_sound2;
		}
		else{
			resourceId[4]=R.drawable.side_sound;
		}
		
		if(Options.autokbd){
			resourceId[5] = R.drawable.side_autokeyboard2;
		}else{
			resourceId[5] = R.drawable.side_autokeyboard;
		}
			rpAdapter = getRightMenuAdapter(title, resourceId);
			mGridView.setAdapter(rpAdapter);
			rpAdapter.notifyDataSetChanged();
			
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					
					// arg2 is the row position and follows the order of title and resourceId.
					switch (arg2) {
						case 0:
							input.sendCTRLShitTab();
							break;
						case 1:
							input.sendCTRLTab();
							break;
						case 2:
							// handwriting off when magnifier is toggled
							if (handwriting_on == true) {
								handwriting_on = false;
								moveScreen = !handwriting_on;
								scroll = !moveScreen;
								resourceId[3]=R.drawable.side_handinput;
								Options.cursor = lastCursor;
								uiUpdate();
								rdpCanvas.rePaint();
							}
							
							// The magnifier forces cursor mode while it is on and saves the
							// earlier cursor setting in lastCursor for later; scroll mode is
							// always left off.
							Options.LastAction = 1;
							scroll = false;
							Options.showMagnifier = !Options.showMagnifier;
							if(Options.showMagnifier){
								resourceId[2]=R.drawable.side_magnifier2;
								lastCursor = Options.cursor;
								Options.cursor = true;
							}else{
								resourceId[2]=R.drawable.side_magnifier;
								Options.cursor = lastCursor;
							}
							moveScreen = !Options.cursor;
							uiUpdate();
							
							if (rdpCanvas.backstore.mbitmapCursor == null) {
								rdpCanvas.setUseLocalCursor(true);

								rdpCanvas.backstore.mbitmapCursor = BitmapFactory.decodeResource(Common._rdpActivity
										.getResources(), R.drawable.arrow);
							}
							rdpCanvas.rePaint();
							
							break;
						case 3:
							
							// magnifier off when handwriting turned on 
							if( Options.showMagnifier == true){
								Options.showMagnifier = false;
								resourceId[2] = R.drawable.side_magnifier;
								Options.cursor = lastCursor;
								uiUpdate();
								rdpCanvas.rePaint();
							}
							// Handwriting forces touch mode (cursor off) and turns move-screen
							// off. scroll is set to the inverse of moveScreen, so it is on while
							// handwriting is on.
							handwriting_on = !handwriting_on;
							moveScreen = !handwriting_on;
							scroll = !moveScreen;
							if(handwriting_on){
								resourceId[3]=R.drawable.side_handinput2;
								lastCursor = Options.cursor;
								Options.cursor = false;
								Toast.makeText(androidRdp.this, R.string.androidRdp_enter_handwriting,Toast.LENGTH_SHORT).show();
							}else{
								resourceId[3]=R.drawable.side_handinput;
								Options.cursor = lastCursor;
								Toast.makeText(androidRdp.this, R.string.androidRdp_exit_handwriting,Toast.LENGTH_SHORT).show();
							}
							uiUpdate();
							rdpCanvas.rePaint();
							break;
							
						case 4:
							// The sound choice is saved under "voice" in the main activity's
							// default preferences, and the click player is created or released to
							// match.
							Options.voice = !Options.voice;
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(com.api.talririo.Constants.mainActivity);
							SharedPreferences.Editor member = sp.edit();
							member.putBoolean("voice", Options.voice);
							member.commit();
							if (Options.voice) {
								mp = MediaPlayer.create(Common._rdpActivity, R.raw.click);
								resourceId[4]=R.drawable.side_sound2;
							} else {
								mp.release();
								mp = null;
								resourceId[4]=R.drawable.side_sound;
							}
							break;
						case 5:
							// Saved under "autokbd"; jniShowKbd and jniHideKbd act only while it
							// is on.
							Options.autokbd = !Options.autokbd;
							SharedPreferences autokbd = PreferenceManager.getDefaultSharedPreferences(com.api.talririo.Constants.mainActivity);
							SharedPreferences.Editor autokbd_edit = autokbd.edit();
							autokbd_edit.putBoolean("autokbd", Options.autokbd);
							autokbd_edit.commit();
							if (Options.autokbd) {
								resourceId[5]=R.drawable.side_autokeyboard2;
							} else {
								resourceId[5]=R.drawable.side_autokeyboard;
							}
							break;
					
						case 6:
							handleWindowsKeys();
							break;
						case 7:
							// Alt+F4 closes the active remote window
							input.sendMetaKeyScancode(Input.getTime(), 0, 56);
							input.sendScancode(Input.getTime(), 0, 62);
							// The 0x00C000 flag makes the second call of each pair the key
							// release, as in the arrow sends in touchAction.
							input.sendScancode(Input.getTime(), 0x00C000, 62);
							input.sendMetaKeyScancode(Input.getTime(), 0x00C000, 56);
							break;
						default:
							break;
					
					}
					
					// After any row, the tapped row's icon is reloaded from resourceId so a
					// toggled state shows next time; then the popup closes.
					rpAdapter = (RightPopupAdapter) mGridView.getAdapter();
					ImageView image = (ImageView) rpAdapter.getChildView(arg2).findViewById(R.id.item_image);
					image.setImageResource(resourceId[arg2]);
					
					rpAdapter.notifyDataSetChanged();

					popup.dismiss();
				}
			});
			
			mLayout.addView(mGridView);
			// Create a top -level container (LinearLayout) on the Grid -level view (GridView)
			popup = new PopupWindow(mLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupmenu_bg));
			popup.setAnimationStyle(R.style.mypopwindow_anim_style);
			
			// The width is fixed at 140 pixels. The height is the shorter screen side less 30,
			// e.g. 690 on a 1280×720 display.
			popup.setWidth(140);
			int width=getWindowManager().getDefaultDisplay().getWidth();
			int height=getWindowManager().getDefaultDisplay().getHeight();
			if (width>height){
				popup.setHeight(height-30);
			}else{
				popup.setHeight(width-30);
			}
			
			// set focus
			popup.setFocusable(true);
			// The canvas is told it has lost window focus while the focusable popup is up.
			rdpCanvas.dispatchWindowFocusChanged(false);
			// update focus
			popup.update();
			if( !"vendor".equals("zjyg")){
				// Style 0 offsets the popup from the centre by the screen width plus 20 toward the
				// right. Other styles offset it the same amount to the left and use the left-side
				// animation.
				if(Options.righttoolBarStyle == 0){
					popup.showAtLocation(rdpCanvas, Gravity.CENTER, width+20, 0); 
				}
				else{
					popup.setAnimationStyle(R.style.left_mypopwindow_anim_style);
					popup.showAtLocation(rdpCanvas, Gravity.CENTER, -width-20, 0); 
				}

			}
}
	
	/*
	 * 	include rpAdater setup.
	 */
	private RightPopupAdapter rpAdapter;
	/**
	 * Pairs names and icons by index into rows keyed "itemImage" and "itemText". The icon array
	 * must be at least as long as the name array, or the loop throws.
	 */
	public RightPopupAdapter getRightMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		
		RightPopupAdapter simperAdapter = new RightPopupAdapter(this, data,
				R.layout.popupwindow_menu_item, new String[] { "itemImage",
						"itemText" }, new int[] { R.id.item_image,
						R.id.item_text });
		return simperAdapter;
	}

	/**
	 * Grid popup menu for non-zero toolbar styles: three columns and seven entries, centred, 400
	 * pixels wide, and rebuilt on every call.
	 */
	public void initPopupMenu() {
		mLayout = new LinearLayout(this);
		mLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
		mGridView = new GridView(this);
		mGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGridView.setSelector(R.drawable.tb_btn_pressed);
		mGridView.setNumColumns(3);// 设置分为3列
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setPadding(3, 12, 3, 5);
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setAdapter(getMenuAdapter(new String[] { 
															getResources().getString(R.string.androidRdp_cursor_mode), 
															getResources().getString(R.string.androidRdp_touch_mode),
															getResources().getString(R.string.androidRdp_system_keyboard),
															getResources().getString(R.string.androidRdp_applist2),
															getResources().getString(R.string.androidRdp_zoom), 
															getResources().getString(R.string.androidRdp_stock_keyboard),
															getResources().getString(R.string.quit)}, 
											new int[] { 
															R.drawable.popmenu_pointer_mode,
															R.drawable.move_screen, 
															R.drawable.popmenu_kbrd, 
															R.drawable.popmenu_plist,
															R.drawable.popmenu_showzoomer, 
															R.drawable.popmenu_kbrd,
															R.drawable.popmenu_quitrdp }));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions follow the name array above: cursor mode, touch mode, system keyboard,
				// process list, zoom, stock keyboard and quit.
				switch (arg2) {
				case 0:
					scroll = false;
					Options.showMagnifier = false;
					Options.cursor = true;
					moveScreen = !Options.cursor;

					if (rdpCanvas.backstore.mbitmapCursor == null) {
						rdpCanvas.setUseLocalCursor(true);

						rdpCanvas.backstore.mbitmapCursor = BitmapFactory.decodeResource(Common._rdpActivity
								.getResources(), R.drawable.arrow);
					}
					rdpCanvas.rePaint();
					break;
				// Touch mode sets the flags only; unlike case 0, it neither repaints nor calls
				// uiUpdate.
				case 1:
					scroll = false;
					Options.showMagnifier = false;
					Options.cursor = false;
					moveScreen = !Options.cursor;
					break;
				case 2:
					kbrdHandle();
					moveScreen = true;
					scroll = false;
					uiUpdate();
					break;
				case 3:
					// Requests the process list from native code and rebinds the list view to the
					// current contents.
					rdpjni.cyimePlist();

					UpdateListview();
					break;
				case 4:
					showZoomer(true, false);
					break;
				case 5:
					showKeyboard();
					break;
				case 6:
					Common._rdpActivity.closeRdpHandle();

					break;
				}
				popup.dismiss();
			}

		});
		mLayout.addView(mGridView);
		popup = new PopupWindow(mLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupmenu_bg));
		popup.setWidth(400);
		// set focus
		popup.setFocusable(true);
		rdpCanvas.dispatchWindowFocusChanged(false);
		// update focus
		popup.update();
		popup.showAtLocation(rdpCanvas, Gravity.CENTER, 0, 0); // 设置layout-相对于父控件的位置
	}
	private PopupWindow popup;

	/**
	 * Asks native code for the process list and passes the id string "0" to the backing store's
	 * appListBitmap. It then rebinds the list view to contents as it stands now.
	 */
	public void showApplist() {
		String appid = "0";
		rdpjni.cyimePlist();
		rdpCanvas.backstore.appListBitmap(appid);

		UpdateListview();
	}

	/**
	 * Builds rows the same way as getRightMenuAdapter but returns a plain SimpleAdapter.
	 */
	public SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data, R.layout.popupwindow_menu_item, new String[] {
				"itemImage", "itemText" }, new int[] { R.id.item_image, R.id.item_text });
		return simperAdapter;
	}

	/**
	 * Toggle the soft keyboard: hide it if shown, otherwise show it.
	 */
	private void kbrdHandle() {
		// LastAction 2 is the same value that jniShowKbd sets when it shows the keyboard.
		Options.LastAction = 2;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		rdpCanvas.requestFocus();
		rdpCanvas.requestFocusFromTouch();
		// hideSoftInputFromWindow returns true only if a keyboard was actually hidden, which makes
		// this a toggle. If it was hidden, the screen is refitted. If not, the keyboard is shown,
		// forced if the plain request fails, and the view pans so the last tapped point stays
		// above it.
		boolean isHide = imm.hideSoftInputFromWindow(Common._rdpActivity.rdpCanvas.getWindowToken(), 0); // hide
		if (isHide == true) {
			fitScreen();
		} else {
			boolean isShow = imm.showSoftInput(Common._rdpActivity.rdpCanvas, 0);
			if (isShow == false)
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			if (lastClickPoint != null)
				panForKbd(lastClickPoint.x, lastClickPoint.y);
		}
	}

	/**
	 * Opens the system input-method chooser; it is bound to a long press on the keyboard icon.
	 */
	private void showKbrdPicker() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showInputMethodPicker();
	}

	/**
	 * Initialized
	 */
	private void init() {
		// Resets the gesture flags and reads the saved options before any view uses them; onCreate
		// calls this right after setContentView.
		dragging = false;
		longPressed = false;
		quit = false;

		Options.readSharedOption(this);

		moveScreen = !Options.cursor;
		scroll = Options.scroll;

		if (Options.longpress == 1) {
			mode |= mode_drag;
		} else {
			mode &= ~mode_drag;
		}
		Options.dragMove = false;
		firstScroll = false;
		Options.blockWrite = true;

		Options.serverAddr = com.api.talririo.Constants.serverAddr;
		Options.rdp = this;
		// Note for non-meeting-mode.
		if (Options.joinMeeting == true || Options.password.length() == 0) {
			// Flushing is on from the start in meeting mode or with an empty password. Otherwise
			// it stays off until jniStartFlush, which setModes schedules 10 seconds after the
			// bitmap arrives.
			Options.flush = true;
		} else {
			Options.flush = false;
		}

		// Resolution 0, and resolution 1 with fullscreen on, take the display size forced to
		// landscape. Resolution 1 without fullscreen keeps the stored size, and 2 and 3 are fixed.
		// For example, a 720×1280 portrait display gives width 1280 and height 720.
		switch (Options.resolution) {
		case 0:
		case 1: // full
			if (Options.resolution == 1 && Options.fullscreen == false)
				break;
			Options.width = getWindowManager().getDefaultDisplay().getWidth();
			Options.height = getWindowManager().getDefaultDisplay().getHeight();
			if (Options.width < Options.height)
			{
				int tmp = Options.width;
				Options.width = Options.height;
				Options.height = tmp;
			}

			// At device resolution, touch mode starts in scroll mode rather than move-screen.
			if (Options.cursor == false) {
				moveScreen = false;
				scroll = true;
			}
			break;
		case 2:
			Options.width = 800;
			Options.height = 600;
			break;
		case 3:
			Options.width = 1024;
			Options.height = 768;
			break;
		}
		Log2.d("screen", "" + Options.width);
		Log2.d("screen", "" + Options.height);

		// check the display directive
		if(Options.verticaldisplayflag)
		{
			// The vertical display flag swaps the result, so 1280×720 becomes 720×1280; it also
			// applies to the fixed sizes, turning 800×600 into 600×800.
			int tmp = Options.width;
			Options.width = Options.height;
			Options.height = tmp;
		}
		
		Options.showtarget = false;
	}

	/**
	 * Update UI according to the application status.
	 */
	private void uiUpdate() {
		// Refreshes the pin and cursor icons from scroll and Options.cursor, with ispinned
		// mirroring scroll; in scroll mode the quick-zoom icon is hidden.
		ImageView m = (ImageView) findViewById(R.id.ic_pin);
		m.setImageResource(R.drawable.pin);
		m.setImageResource(R.drawable.unpin);
		if (scroll == true) {
			m.setImageResource(R.drawable.pin);
			quickzoom.setVisibility(View.INVISIBLE);
			ispinned = true;
		} else {
			m.setImageResource(R.drawable.unpin);
			ispinned = false;
		}

		// The cursor icon shows the mode a tap would switch to: the pointer image in touch mode
		// and the move-screen image in cursor mode.
		m = (ImageView) findViewById(R.id.ic_cursor);
		if (Options.cursor == false) {
			m.setImageResource(R.drawable.pointer_mode);
		} else {
			m.setImageResource(R.drawable.move_screen);
		}
	}

	/**
	 * close Rdp thread.
	 */
	private void closeRdpThread(){
		// Teardown runs on its own thread because it waits, polling every 100 ms, for the sound
		// thread to stop. Audio is closed before rdpjni.destroy; then the canvas thread is
		// interrupted and its connection closed.
		final Thread closeThread = new Thread() {
			public void run() {
				try {
					if (sndPlayer != null) {
						sndPlayer.closeAudioTrack();
						while (sndPlayer.threadrunning) 
							sleep(100);
						sndPlayer = null;
					}
					rdpjni.destroy();
					rdpCanvas.t.interrupt();
					rdpCanvas.closeConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		};
		closeThread.start();
	}
	
	/**
	 * close Rdp connection.
	 */
	private void closeRdpHandle(){
		// Asks for confirmation first; only "yes" starts the teardown thread.
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				closeRdpThread();
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		};
		Utils.showYesNoPrompt(rdpCanvas.getContext(), getResources().getString(R.string.disconnect_title),
				getResources().getString(R.string.disconnect_hint), yesListener, noListener);
	}
	
	/**
	 * Same native teardown as closeRdpThread, but run inline with no prompt and no audio shutdown;
	 * jniMeetingCreateFaild uses it.
	 */
	private void closeRdpHandle_meeting(){
		rdpjni.destroy();
		rdpCanvas.t.interrupt();
		rdpCanvas.closeConnection();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// Repaints are enabled again when the activity comes back, and the screen is redrawn at
		// once.
		Log2.e(TAG, "repaint enable");
		rdpCanvas.enableRepaints();

		rdpCanvas.rePaint();
		stateMonitor = true;
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// background tells the rest of the app whether this screen is in front; onPause sets it
		// back to true.
		stateMonitor = true;
		com.api.talririo.Constants.background = false;
		super.onResume();
	}

	@Override
	protected void onStart() {
		stateMonitor = true;
		super.onStart();
	}

	@Override
	protected void onPause() {

		try {
			// stateMonitor and background mark the pause, and a finishing activity is torn down
			// here through iQuit.
			stateMonitor = false;
			com.api.talririo.Constants.background = true;
			super.onPause();
			if (this.isFinishing()) {
				iQuit();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	protected void iQuit() {
		try {

			// quit is set first so every key, touch and menu handler returns early while the rest
			// of the teardown runs. The canvas is dropped in free only after its connection is
			// closed and its onDestroy has run.
			quit = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rdpCanvas.getWindowToken(), 0); // hide soft keyboard
			rdpCanvas.t.interrupt();
			super.onDestroy();
			if (this.isFinishing()) {
				stateMonitor = true;
			}
			rdpCanvas.closeConnection();
			Common._rdpActivity = null;
			rdpCanvas.onDestroy();
			free();
			if (mp != null)
				mp.release();
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// If a started meeting has a non-zero id, a delete request carrying the session and
		// status=1 is sent over HTTPS, using port 443 when the URL names none. Errors are printed
		// and do not stop destruction.
		Options.large_download_url = false;
		if (com.api.talririo.Constants.meetingListActivity != null)
		{
			// If the meeting list page is open, it is told to reload through its JavaScript
			// reflesh function.
			com.api.talririo.Constants.meetingListActivity.web.loadUrl("javascript:reflesh()");
		}

		{
			if (Options.startMeeting && Options.meetingID != 0) {
				try {
					String delurl = com.api.talririo.Constants.serverAddr + "/meeting_del.sac?id=" + Options.meetingID + "&session="
							+ com.api.talririo.Constants.session;
					delurl += "&status=1";
					URL url = new URL(delurl);
					String host = url.getHost();
					int port = url.getPort();
					String param = url.getFile();
					if (port == -1)
						port = 443;
					rdpjni.httpsGet(host, port, param, 10, 6);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onDestroy();
		}
		System.gc();
	}

	/**
	 * Drops the references that this activity and WindowsKey hold on each other and on the input
	 * objects, and stops the panner.
	 */
	private void free() {
		if (wk != null) {
			wk._canvasActivity = null;
			wk.input = null;
			wk = null;
		}
		rdpCanvas = null;
		input = null;
		inputHandler = null;
		zoomer = null;
		if (panner != null) {
			panner.onDestroy();
			panner = null;
		}

	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		boolean ret;

		// The default input method decides the path. With the two named IMEs, every multi-key
		// event is processed; with any other IME that is active, all keys except Enter and Delete
		// are consumed here without being sent.
		String ss = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		if ((ss.compareTo("com.motorola.inputmethod.entry/.MotoIMEEntry") == 0)
				|| (ss.compareTo("com.android.inputmethod.latin/.LatinIME") == 0)) {
			if (quit) {
				ret = false;
			} else if (handleDpadKey(keyCode))
				ret = true;
			else if ((ret = input.processLocalMultiKeyEvent(keyCode, repeatCount, event)) == false) {
				ret = super.onKeyMultiple(keyCode, repeatCount, event);
			}

		} else { // other than Motorola Droid series.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive() && !((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DEL)))
				ret = true;
			else {
				if (quit) {
					ret = false;
				} else if (handleDpadKey(keyCode))
					ret = true;
				else if ((ret = input.processLocalMultiKeyEvent(keyCode, repeatCount, event)) == false) {
					ret = super.onKeyMultiple(keyCode, repeatCount, event);
				}
			}
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		// The order matters. Quit or an unready canvas swallows everything; then come D-pad keys,
		// Menu to the platform, Back with a possible disconnect prompt, volume keys changing local
		// music volume, and system-flagged keys being consumed. The rest go to the gesture handler
		// under the same IME rule as onKeyMultiple.
		if (quit || (!rdpCanvas.isReady())) {
			return true;
		}

		if (handleDpadKey(keyCode))
			return true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, evt);
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back prompts to disconnect only when rdpjni.cyimeOK reports true, and the key is
			// passed to the input handler either way.
			if (rdpjni.cyimeOK() == true)
				closeRdpHandle();
			return inputHandler.onKeyDown(keyCode, evt);
		}

		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI);
			return true;
		}

		else if ((evt.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) == KeyEvent.FLAG_FROM_SYSTEM) {
			return true;
		}

		boolean ret;
		String ss = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		if (ss.compareTo("com.motorola.inputmethod.entry/.MotoIMEEntry") == 0) {
			ret = inputHandler.onKeyDown(keyCode, evt);
		} else if (ss.compareTo("com.android.inputmethod.latin/.LatinIME") == 0) {
			ret = inputHandler.onKeyDown(keyCode, evt);
		}
		// other than Motorola series.
		else {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive() && !((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DEL))) {
				ret = true;
			} else {
				ret = inputHandler.onKeyDown(keyCode, evt);
			}
		}
		return ret;
	}

	/**
	 * Up and down send one wheel step at the last touch start point, with the final argument
	 * choosing the direction. Left, right, centre and key code 102 are consumed with no action;
	 * the method returns true for exactly these six keys.
	 */
	public boolean handleDpadKey(int keyCode) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			// wheel up
			input.processPointerEvent((int) startTouchX, (int) startTouchY, Input.MOUSE_SCROLLED, 0,false,false,true);
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// wheel down
			input.processPointerEvent((int) startTouchX, (int) startTouchY, Input.MOUSE_SCROLLED, 0, false,false,false);
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			handled = true;
			break;
		case 102: // Motorola Droid middle key
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
		if (quit || (!rdpCanvas.isReady())) {
			return true;
		}

		// Menu releases go to the platform to match onKeyDown; all other releases go to the
		// gesture handler.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyUp(keyCode, evt);
		} else
			return inputHandler.onKeyUp(keyCode, evt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (quit || (!rdpCanvas.isReady())) {
			return true;
		}
		// Before setModes creates inputHandler, touches fall back to platform handling.
		if (inputHandler != null) {
			return inputHandler.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the current orientation flag changes; orginal_landscape keeps the value set in
		// onCreate.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Constants.landscape = true;
		} else {
			Constants.landscape = false;
		}

		// The canvas adjusts only once it is ready.
		if (rdpCanvas.isReady()) {
			rdpCanvas.onConfigurationChanged();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before the canvas is ready, no menu items are added.
		if (quit || (!rdpCanvas.isReady())) {
			return true;
		}
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.rdpcanvasactivitymenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (quit || (!rdpCanvas.isReady())) {
			return super.onOptionsItemSelected(item);
		}
		// afterMenu on Input is set for any item picked while the session is live.
		input.afterMenu = true;
		switch (item.getItemId()) {
		case R.id.itemToolBar:
			if (Options.toolBarStyle == 0) {
				ltbar.setVisibility(View.VISIBLE);
				imgshow.setVisibility(View.INVISIBLE);
			} else {
				initPopupMenu();
			}
			break;
		// Zoom returns at once; the other items also pass through to the platform handler.
		case R.id.itemZoom:
			showZoomer(true, false);
			return true;

		case R.id.itemWinKbrd:
			handleWindowsKeys();
			break;

		case R.id.itemClose:
			closeRdpHandle();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pans by the distance from startTouchX and startTouchY. Callers then move that start point to
	 * the current position, so each call pans only the new movement: a finger going from x 100 to
	 * x 130 pans 30 pixels.
	 */
	private boolean pan(MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		int dX = (int) (curX - startTouchX);
		int dY = (int) (curY - startTouchY);

		return rdpCanvas.pan(dX, dY, false);
	}

	private void panForKbd(int x, int y) {
		// x,y should be real view point , because zoom will affect its size.
		Point onScreenP = remote2local(x, y);

		// bottomY works out to the on-screen y minus a tenth of scaledHeight. With scaledHeight
		// 1000 and the point at screen y 700, that is 1000 - (300 + 100) = 600, so the view pans
		// by -600, and cursor mode scrolls the same amount.
		int bottomY = (int) (rdpCanvas.scaledHeight);
		bottomY -= (rdpCanvas.scaledHeight - onScreenP.y) + rdpCanvas.scaledHeight / 10.0f;
		rdpCanvas.pan(0, -bottomY, true);
		if (Options.cursor) {
			rdpCanvas.scrollToAbsolute(0, -bottomY);
		}
	}

	/**
	 * Shared key fallbacks: keys that Input handles locally are consumed, and the others go to the
	 * platform.
	 */
	boolean defaultKeyDownHandler(int keyCode, KeyEvent evt) {
		if (input.processLocalKeyEvent(keyCode, evt))
			return true;
		return super.onKeyDown(keyCode, evt);
	}

	boolean defaultKeyUpHandler(int keyCode, KeyEvent evt) {
		if (input.processLocalKeyEvent(keyCode, evt))
			return true;
		return super.onKeyUp(keyCode, evt);
	}

	/**
	 * Distance between the first two pointers; fingers at (0, 0) and (300, 400) give 500. It needs
	 * at least two pointers down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Carries out one touch action. Every call first maps the event to the remote image, saves the
	 * view matrix, and plays the click sound and haptic feedback when enabled. Only TA_ZOOM can
	 * return false.
	 */
	private boolean touchAction(MotionEvent event, int actionCode) {
		Point pos = rdpCanvas.touch2Image(event);
		rdpCanvas.saveMatrix();
		if (mp != null)
			mp.start();
		if (Options.vibrate)
			rdpCanvas.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (actionCode) {
		case TA_SHOWRIGHTPOP:
			// The side popup opens only after a swipe inward from the edge of more than 5% of the
			// screen width: leftward for the right-side style, rightward for the left-side style.
			// On a 1280-pixel display that means more than 64 pixels.
			float cx = event.getX();
			if (Options.righttoolBarStyle == 0) {
				if ((startX - cx) > (getWindowManager().getDefaultDisplay().getWidth() * 0.05)) {
					initRightPopupMenu();
				}
			}else{
				// right menu shown on the left side.
				if ((cx - startX) > (getWindowManager().getDefaultDisplay().getWidth() * 0.05)) {
					initRightPopupMenu();
				}
			}
			break;
		case TA_HANDWRITING:
			// Handwriting sends the finger's down, move and up as a button press, moves and a
			// release at the mapped point.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				input.processPointerEvent(pos.x, pos.y, Input.MOUSE_PRESSED, event.getMetaState(),false,false,false);
			}
				break;
			case MotionEvent.ACTION_UP:
				input.processPointerEvent(pos.x, pos.y, Input.MOUSE_RELEASED, event
						.getMetaState(),false,false,false);
				break;
			case MotionEvent.ACTION_MOVE:
				input.processPointerEvent(pos.x, pos.y, Input.MOUSE_MOVED, event.getMetaState(),false,false,false);
				break;
			}
			
			Log2.d("handwriting", "Down,X:" + pos.x + " ,Y:" + pos.y + " ,pressure:" + event.getPressure());
			break;
		case TA_DRAGPRESSED:
			// In cursor mode the press is at the current point and the view pans with the finger.
			// In touch mode the press goes to where the finger first came down, mapped to the
			// remote image.
			if (Options.cursor) {
				input.processPointerEvent(pos.x, pos.y, Input.MOUSE_PRESSED, event.getMetaState(),false,false,false);
				pan(event);
				rdpCanvas.touch2Image(event);
				startTouchX = event.getX();
				startTouchY = event.getY();
			} else {
				input.processPointerEvent(rdpCanvas.touch2ImageX(startTouchX), rdpCanvas.touch2ImageY(startTouchY), Input.MOUSE_PRESSED, event.getMetaState(),false,false,false);
			}
			break;
		case TA_DRAGMOVE:
			// In cursor mode the view pans first and the point is re-mapped, because panning
			// changes where the finger lies on the image.
			if (Options.cursor) {
				pan(event);
				pos = rdpCanvas.touch2Image(event); //get position again
				startTouchX = event.getX();
				startTouchY = event.getY();
			}
			input.processPointerEvent(pos.x, pos.y, Input.MOUSE_MOVED, event.getMetaState(),false,false,false);
			break;
		case TA_DRAGRELEASED:	
			// Ends the drag and the long-press state so the next touch starts fresh.
			input.processPointerEvent(pos.x, pos.y, Input.MOUSE_RELEASED, event.getMetaState(),false,false,false);
			
			dragging = false;
			longPressed = false;
			break;
		case TA_ZOOM:
			// Spacing changes under 10 pixels are ignored. Otherwise the view zooms by
			// newDst/oldDst about the two-finger midpoint (300/200 gives 1.5), and zooming is set
			// so the release does not count as a two-finger tap.
			newDst = spacing(event);
			float dis;
			if (newDst > oldDst) {
				dis = newDst - oldDst;
			} else {
				dis = oldDst - newDst;
			}
			if (dis < 10)
				return false;

			rdpCanvas.zoom(newDst / oldDst, mid,false);
			zooming = true;
			break;
		case TA_SCOLL: {
			// The current point becomes startTouchX and startTouchY and is compared with lastX and
			// lastY. Those move only when a step fires, so each run of 20 pixels gives one step.
			startTouchX = event.getX();
			startTouchY = event.getY();
			int scrollMode = detectScrollMode(startTouchX, startTouchY, lastX, lastY);
			switch (scrollMode) {
			case SCROLL_UP:
				lastY = startTouchY; // save last mouse movement
				lastX = startTouchX;

				// The first step of a gesture moves the remote pointer to the finger before the
				// wheel event is sent.
				if (firstScroll) {
					input.processPointerEvent(pos.x, pos.y,
							Input.MOUSE_MOVED, event.getMetaState(),false,false,false);
					firstScroll = false;
				}
				input.processPointerEvent((int) event.getX(), (int) event.getY(), Input.MOUSE_SCROLLED,
						event.getMetaState(),false,false,true);
				break;
			case SCROLL_DOWN:
				lastY = startTouchY;
				lastX = startTouchX;

				if (firstScroll) {
					input.processPointerEvent(pos.x, pos.y,
							Input.MOUSE_MOVED, event.getMetaState(),false,false,false);
					firstScroll = false;
				}
				input.processPointerEvent((int) event.getX(), (int) event.getY(), Input.MOUSE_SCROLLED,
						event.getMetaState(),false,false,false);
				break;
			case SCROLL_LEFT: // meta key + left arrow, twice
				lastY = startTouchY;
				lastX = startTouchX;
			
			// Scancodes 203 and 205 are each sent as a press and then a release, wrapped in a
			// meta-key press and release, and recoverMetaKey runs after each of the two rounds.
			for (int i = 0; i < 2; i++) {
				wk.sendMetaKey(true);
				input.sendScancode(Input.getTime(), 0, 203);
				input.sendScancode(Input.getTime(), 0x00C000, 203);
				wk.sendMetaKey(false);
				wk.recoverMetaKey();
			}
			break;
			case SCROLL_RIGHT: // meta key + right arrow, twice
				lastY = startTouchY;
				lastX = startTouchX;
				
			for (int i = 0; i < 2; i++) {
				wk.sendMetaKey(true);
				input.sendScancode(Input.getTime(), 0, 205);
				input.sendScancode(Input.getTime(), 0x00C000, 205);
				wk.sendMetaKey(false);
				wk.recoverMetaKey();
			}
			break;
			}
			break;
		}

		case TA_MOVEPOINT:
			// A one-finger move pans the view; in cursor mode the remote pointer follows the new
			// mapped point.
			pan(event);
			if (Options.cursor) {
				pos = rdpCanvas.touch2Image(event); // the pointer after the move
				input.processPointerEvent(pos.x, pos.y, Input.MOUSE_MOVED, event.getMetaState(),false,false,false);
			}
			startTouchX = event.getX();
			startTouchY = event.getY();
			break;
		case TA_LONGPRESSMENU:
			// A long press ends in a press and release at the mapped point with the sixth argument
			// set, unlike the plain clicks elsewhere in this file.
			input.processPointerEvent(pos.x, pos.y, Input.MOUSE_PRESSED, event.getMetaState(),false,true,false);
			input.processPointerEvent(pos.x, pos.y, Input.MOUSE_RELEASED, event.getMetaState(),false,true,false);
			longPressed = false;
			
			break;
		}
		return true;
	}

	/**
	 * Routes each raw touch event to touchAction. Down records the start and resets per-gesture
	 * state; move picks zoom, scroll, pan or drag from the flags. Up finishes a drag or long press
	 * and shows the pin, and second-finger down and up start and end a pinch.
	 */
	boolean touchPan(MotionEvent event) {
		rdpCanvas.touch2Image(event);

		// Handle touch events here...
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			gestureDetect = false;
			int screenwidth = getWindowManager().getDefaultDisplay().getWidth();
			
			startX = event.getX();
			startY = event.getY();
			startTouchX = event.getX();
			startTouchY = event.getY();
			lastY = startTouchY; 
			lastX = startTouchX;

			firstScroll = true;
			scroll_mode = SCROLL_NONE;
			
			// A touch that begins in the outer 5% of the screen on the popup's side arms the side
			// popup, e.g. x of 1216 or more on a 1280-wide display for the right-side style.
			if((Options.righttoolBarStyle==0 && startX>=screenwidth*0.95)||(Options.righttoolBarStyle==1 && startX<screenwidth*0.05)){
				showRightPopup = true;
			}else{
				showRightPopup = false;
			}
			if (handwriting_on) {
				touchAction(event, TA_HANDWRITING);
				return true;
			}

			// With dragMove set, every touch is a drag from the moment it lands.
			if (Options.dragMove) { // Drag story
				touchAction(event, TA_DRAGPRESSED);
				return false;
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (handwriting_on) {
				touchAction(event, TA_HANDWRITING);
				return true;
			}

			// While two fingers are down, every move is treated as a pinch.
			if (fingers2OnDown) {
				return touchAction(event, TA_ZOOM);
			}

			// Without a long press or drag mode the move is a scroll or a pan; after a long press
			// it becomes a drag.
			if (!longPressed && !Options.dragMove) {
				if (scroll) {
					touchAction(event, TA_SCOLL);
					return true;
				}
				// ignore small movements until a gesture is detected
				if (!gestureDetect) {
					// The threshold is 5 pixels in cursor mode and 10 in touch mode. Once it is
					// passed, gestureDetect stays set until the next down, so small moves are no
					// longer dropped.
					final float curx = event.getX() - startTouchX;
					final float cury = event.getY() - startTouchY;
					if (FloatMath.sqrt(curx * curx + cury * cury) <= ((Options.cursor) ? 5.0f : 10.0f)) {
						return false;
					}
				}

				gestureDetect = true;

				// A gesture that began in the popup edge band does not pan, which leaves the swipe
				// to the popup.
				if(!showRightPopup)
				touchAction(event, TA_MOVEPOINT);
				break;
			}

			// After a long press, a move of at least 10 pixels on either axis starts a drag with a
			// press followed by a move; smaller moves are ignored.
			showRightPopup = false;
			if (!dragging && !Options.dragMove) {
				if (Math.abs(event.getX() - startTouchX) < 10.0f && Math.abs(event.getY() - startTouchY) < 10.0f) {
					return false;
				}
				dragging = true;
				touchAction(event, TA_DRAGPRESSED);
				touchAction(event, TA_DRAGMOVE);
				return true;
			}
			touchAction(event, TA_DRAGMOVE);
			return true;
			}
		
		case MotionEvent.ACTION_UP: {
			// This runs before the handwriting check, so the edge swipe works in every mode.
			if (showRightPopup) {
				touchAction(event, TA_SHOWRIGHTPOP);
			}

			if (handwriting_on) {
				touchAction(event, TA_HANDWRITING);
				return true;
			}

			// A release with no drag fires the long-press action only if onLongPress set
			// longPressed; a plain tap is left to onSingleTapConfirmed.
			if ((!dragging) && (!Options.dragMove)) {
				if (longPressed) {
					touchAction(event, TA_LONGPRESSMENU);
				}
			} else {
				touchAction(event, TA_DRAGRELEASED);
			}
			// / Make sure screen dock right on the edges.
			showZoomer(true);
			rdpCanvas.checkLeftTop();
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: // two and more fingers.
			// The second finger saves the matrix, clears zooming, and records the starting spacing
			// and midpoint for TA_ZOOM.
			rdpCanvas.saveMatrix();
			fingers2OnDown = true;
			fingers2MoveScreen = false;
			zooming = false;
			oldDst = spacing(event);

			mid.set((int) (event.getX(0) + event.getX(1)) / 2, (int) ((event.getY(0) + event.getY(1)) / 2.0f));

			p2X = event.getX(1);
			p2Y = event.getY(1);

			break;

		case MotionEvent.ACTION_POINTER_UP:
			// a two-finger tap without zooming resets keyboard, cursor and screen fit.
			if (fingers2OnDown && !zooming) {
				twofingerReset();
			}
			fingers2OnDown = false;
			// After a real pinch, the view is docked to the top left.
			if (zooming) {
				rdpCanvas.moveToLeftTop();
				zooming = false;
			}
 
			showZoomer(true);
			fingers2MoveScreen = false;

			break;
		}
		return true;
	}
	
	/**
	 * Returns the UI to a base state. It hides the keyboard, turns the magnifier and handwriting
	 * off, closes the Windows-key panel, fits the screen and turns move-screen on; a local arrow
	 * cursor is loaded if none exists.
	 */
	public void twofingerReset(){
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(rdpCanvas.getWindowToken(), 0); // hide soft keyboard
				// stop magnifier feature.
				if (Options.showMagnifier) {
					// Turning the magnifier off here always lands in touch mode, not in the saved
					// lastCursor.
					Options.showMagnifier = !Options.showMagnifier;
					Options.cursor = false;
				}
				// stop handwriting,scroll state.
				if (handwriting_on ==true) {
					handwriting_on = !handwriting_on;
					moveScreen = !handwriting_on;
					scroll = !moveScreen;
				}
				hideWindowsKeys();
				fitScreen();
				moveScreen = true;
				uiUpdate();
				
				if (rdpCanvas.backstore.mbitmapCursor == null) {
					rdpCanvas.setUseLocalCursor(true);

					rdpCanvas.backstore.mbitmapCursor = BitmapFactory.decodeResource(Common._rdpActivity
							.getResources(), R.drawable.arrow);
				}
				rdpCanvas.rePaint();
	}

	/**
	 * Logs returnCode, clears the shared activity reference and finishes; the activity's own
	 * teardown then follows through onPause and iQuit.
	 */
	public void exit(int returnCode, boolean sysexit) {
		Log2.i(TAG, "Call finish to suicide....,with ret " + returnCode);
		Common._rdpActivity = null;
		finish();
	}

	/**
	 * May be called off the UI thread, so the dialog is posted to the handler, and dismissing it
	 * finishes the activity. If posting itself throws, the activity exits at once.
	 */
	public void error(final Context _context, Exception e, final boolean sysexit) {
		try {
			final String msg = e.getMessage();
			handler.post(new Runnable() {
				public void run() {
					Utils.showMessage(_context, getResources().getString(R.string.error), msg, android.R.drawable.ic_dialog_alert,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									exit(0, sysexit);
								}
							});
				}
			});
		} catch (Exception ex) {
			Log2.w(TAG, "Exception in Rdesktop.error: " + ex.getClass().getName() + ": " + ex.getMessage());
			exit(0, sysexit);
		}
	}

	/**
	 * Maps a disconnect reason to English text. Unlisted values fall to the default: 0x1001
	 * through 0x7FFE, such as 0x1005, read as an internal protocol error, while values such as 9,
	 * 0x1000 or negatives read as unknown.
	 */
	static String textDisconnectReason(int reason) {
		String text;
		switch (reason) {
		case exDiscReasonNoInfo:
			text = "No information available";
			break;

		case exDiscReasonAPIInitiatedDisconnect:
			text = "Server initiated disconnect";
			break;

		case exDiscReasonAPIInitiatedLogoff:
			text = "Server initiated logoff";
			break;

		case exDiscReasonServerIdleTimeout:
			text = "Server idle timeout reached";
			break;

		case exDiscReasonServerLogonTimeout:
			text = "Server logon timeout reached";
			break;

		case exDiscReasonReplacedByOtherConnection:
			text = "Another user connected to the session";
			break;

		case exDiscReasonOutOfMemory:
			text = "The server is out of memory";
			break;

		case exDiscReasonServerDeniedConnection:
			text = "The server denied the connection";
			break;

		case exDiscReasonServerDeniedConnectionFips:
			text = "The server denied the connection for security reason";
			break;

		case exDiscReasonLicenseInternal:
			text = "Internal licensing error";
			break;

		case exDiscReasonLicenseNoLicenseServer:
			text = "No license server available";
			break;

		case exDiscReasonLicenseNoLicense:
			text = "No valid license available";
			break;

		case exDiscReasonLicenseErrClientMsg:
			text = "Invalid licensing message";
			break;

		case exDiscReasonLicenseHwidDoesntMatchLicense:
			text = "Hardware id doesn't match software license";
			break;

		case exDiscReasonLicenseErrClientLicense:
			text = "Client license error";
			break;

		case exDiscReasonLicenseCantFinishProtocol:
			text = "Network error during licensing protocol";
			break;

		case exDiscReasonLicenseClientEndedProtocol:
			text = "Licensing protocol was not completed";
			break;

		case exDiscReasonLicenseErrClientEncryption:
			text = "Incorrect client license enryption";
			break;

		case exDiscReasonLicenseCantUpgradeLicense:
			text = "Can't upgrade license";
			break;

		case exDiscReasonLicenseNoRemoteConnections:
			text = "The server is not licensed to accept remote connections";
			break;

		default:
			if (reason > 0x1000 && reason < 0x7fff) {
				text = "Internal protocol error";
			} else {
				text = "Unknown reason";
			}
		}
		return text;
	}

	/**
	 * Windows key pop window.
	 */
	private void handleWindowsKeys() {
		// Shows the Windows-key panel along the bottom at full width on a transparent background,
		// and WindowsKey wires its buttons through Initialize. Each call builds a new popup and
		// replaces windowKeyspop.
		popView popUpView = new popView(this);
		View view = View.inflate(this, R.layout.windowskeys, null);
		popUpView.addView(view);
		windowKeyspop = new PopupWindow(popUpView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		ColorDrawable dw = new ColorDrawable(0x00000000);
		windowKeyspop.setBackgroundDrawable(dw);

		windowKeyspop.showAtLocation(rdpCanvas, Gravity.BOTTOM, 0, 0);
		windowKeyspop.update();

		wk.Initialize(popUpView);
	}

	/**
	 * Container for the Windows-key panel. A touch that reaches its own onTouchEvent, meaning no
	 * child view consumed it, closes the panel.
	 */
	public class popView extends RelativeLayout {
		public popView(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			hideWindowsKeys();
			return super.onTouchEvent(event);
		}
		
	}

	/**
	 * Does nothing when the panel was never created or is already closed.
	 */
	private void hideWindowsKeys() {
		if (windowKeyspop != null && windowKeyspop.isShowing()) {
			windowKeyspop.dismiss();
		}
	}

	/**
	 * Does nothing unless force is true. It shows the pin always, and the quick-zoom icon only
	 * when the view is scaled or moved away from (0, 0); the zoom buttons stay as they are. Any
	 * pending hide is cancelled and a new one is set for 2500 ms.
	 */
	void showZoomer(boolean force) {
		if ((zoomer != null) && force) {
			handler.removeCallbacks(hideZoomInstance);
			Point back = rdpCanvas.getBackgroundPosition();
			if (rdpCanvas.getScale() != 1.0f || (back.x != 0 || back.y != 0)) {
				quickzoom.setVisibility(View.VISIBLE);
			}
			pin.setVisibility(View.VISIBLE);

			latestshowzoomertime = System.currentTimeMillis();
			handler.postDelayed(hideZoomInstance, ZOOM_HIDE_DELAY_MS);
			uiUpdate();
		}
	}

	/**
	 * Hides the pin and quick-zoom icons at once.
	 */
	void hideZoomer() {
		if (zoomer != null) {
			quickzoom.setVisibility(View.INVISIBLE);
			pin.setVisibility(View.INVISIBLE);
			uiUpdate();
		}
	}

	/**
	 * Variant for the zoom buttons. The buttons appear only when showPin is false, the quick-zoom
	 * icon always appears, and the pin appears only when showPin is true.
	 */
	void showZoomer(boolean force, boolean showPin) {
		if ((zoomer != null) && force) {
			handler.removeCallbacks(hideZoomInstance);
			if (zoomer.getVisibility() != View.VISIBLE && showPin == false)
				zoomer.show();
			quickzoom.setVisibility(View.VISIBLE);
			if (showPin)
				pin.setVisibility(View.VISIBLE);
			else
				pin.setVisibility(View.INVISIBLE);

			latestshowzoomertime = System.currentTimeMillis();
			handler.postDelayed(hideZoomInstance, ZOOM_HIDE_DELAY_MS);
			uiUpdate();
		}
	}

	private class HideZoomRunnable implements Runnable {
		public void run() {
			// Acts only if at least 2490 ms have passed since the latest show, so a hide posted
			// for an earlier show is skipped. It hides the zoom buttons and the quick-zoom icon
			// but leaves the pin.
			if (zoomer != null && (System.currentTimeMillis() - latestshowzoomertime) >= ZOOM_HIDE_DELAY_MS - 10) {
				if (zoomer.isShown())
					zoomer.hide();
				quickzoom.setVisibility(View.INVISIBLE);
				uiUpdate();
			}
		}
	}

	private class HideTargetIconRunnable implements Runnable {
		public void run() {
			// Clears the target marker unless the session is closing or the canvas is gone.
			if (quit == false && rdpCanvas != null && rdpCanvas.isReady()) {
				Options.showtarget = false;
				rdpCanvas.rePaint();
			}
		}
	}

	void initAppWindows() {
		// Builds the window gallery dialog. The adapter is attached only if the files directory
		// holds a file whose name, from its last underscore on, is exactly "_gallery.bmp":
		// "7_gallery.bmp" counts, while "7_gallery.bmp.old" does not.
		View view = LayoutInflater.from(this).inflate(R.layout.gallery, null);
		gallery = (Gallery) view.findViewById(R.id.gallery);
		String path = getFilesDir().getAbsolutePath();
		File root = new File(path);
		File[] files = root.listFiles();
		String tmp;
		for (File f : files) {
			if (!f.isDirectory()) {
				String name = f.getName();
				Log.i("filename = ", name);
				if (name.lastIndexOf("_gallery.bmp") == -1)
					continue;
				else {
					tmp = name.substring(name.lastIndexOf("_"), name.length());
					Log.i("filename = ", tmp);
					if (tmp.equals("_gallery.bmp")) {
						imageadapter = new ImageAdapter(androidRdp.this);
						gallery.setAdapter(imageadapter);
						gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View convertView, int arg2, long id) {
								// Picking an item closes the dialog and hands the item id to
								// native code.
								dlgAppWins.dismiss();
								rdpjni.cyimeSelectWndProcess((int) id);
							}
						});
						break;
					}
				}
			}
		}

		Dialog dialogWin = new Dialog(this, R.style.MyDialog);
		dialogWin.setContentView(view);

		android.view.WindowManager.LayoutParams params = dialogWin.getWindow().getAttributes();
		// The dialog takes half the display height at 0.95 opacity.
		params.height = getWindowManager().getDefaultDisplay().getHeight() / 2;

		params.alpha = 0.95f;
		dialogWin.getWindow().setAttributes(params);
		dlgAppWins = dialogWin;
	}

	/**
	 * Dialog for second layer applications.
	 */
	void showAppWindows() {
		// The thumbnail file for id 0 is removed before the dialog is rebuilt, and each call
		// creates a new dialog.
		String path = getFilesDir().getAbsolutePath();
		path = path + File.separator + "0_gallery.bmp";
		File file = new File(path);
		if (file.exists())
			file.delete();
		initAppWindows();
		dlgAppWins.show();
	}

	private void showTargetIcon(MotionEvent e) {
		// Acts only in touch mode. It marks the touch point and schedules the marker's removal 500
		// ms later on the uptime clock.
		if (!Options.cursor) {
			Options.showtarget = true;
			Options.targetPos.set((int) e.getX(), (int) e.getY());
			rdpCanvas.rePaint();
			hideTargetIconAfterMs = SystemClock.uptimeMillis() + TargetIcon_HIDE_DELAY_MS;
			handler.postAtTime(hideTargetIconInstance, hideTargetIconAfterMs);
		}
	}

	/**
	 * In touch mode, draws the target at the given screen point and leaves the rest to the canvas
	 * repaint; in cursor mode, clicks at once at the mapped event point.
	 */
	private void showTargetIcon(int x,int y,MotionEvent e) {
		if (!Options.cursor) {
			Options.showtarget = true;
			Options.showPoint = false;
			Options.targetPos.set(x, y);
			AbstractBitmapData.Tick = AbstractBitmapData.TickConst;
			rdpCanvas.rePaintAfterClick(e);
		}
		else {
			Point pos;
			if (!Options.cursor) {
				pos = new Point(rdpCanvas.touch2ImageX(Options.targetPos.x),
						rdpCanvas.touch2ImageY(Options.targetPos.y));
			} else {
				pos = rdpCanvas.touch2Image(e);
			}
			
			OnSingleClickEvent(pos, e);
		}
	}

	/**
	 * Double-tap counterpart of showTargetIcon. Touch mode marks the event point and hands off to
	 * rePaintAfterDClick; cursor mode double-clicks at once.
	 */
	private void showIconAniAfterDClick(int x, int y, MotionEvent e) {
		if (!Options.cursor) {
			Options.showtarget = true;
			Options.showPoint = false;
			Options.targetPos.set((int) e.getX(), (int) e.getY());
			AbstractBitmapData.Tick = AbstractBitmapData.TickConst;
			rdpCanvas.rePaintAfterDClick(e);
		}
		else {
			Point pos;
			if (!Options.cursor) {
				pos = new Point(rdpCanvas.touch2ImageX(Options.targetPos.x),
						rdpCanvas.touch2ImageY(Options.targetPos.y));
			} else {
				pos = rdpCanvas.touch2Image(e);
			}
			OnDoubleClickEvent(pos, e);
		}
	}

	/**
	 * Runs once the session bitmap exists. It creates the gesture input handler, loads the target
	 * marker and, in cursor mode, the local arrow cursor, then enables repaints. jniStartFlush is
	 * scheduled 10 seconds later and is skipped if the session has quit by then.
	 */
	void setModes() {
		inputHandler = new GesInputHandler();

		rdpCanvas.backstore.mtarget = BitmapFactory.decodeResource(Common._rdpActivity.getResources(),
				R.drawable.target);

		if (Options.cursor) {
			rdpCanvas.setUseLocalCursor(true);

			rdpCanvas.backstore.mbitmapCursor = BitmapFactory.decodeResource(Common._rdpActivity.getResources(),
					R.drawable.arrow);
		}

		rdpCanvas.enableRepaints();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (!androidRdp.this.quit) {
					jniStartFlush();
				}
			}
		}, 10000);
	}

	public void fitScreen() {
		try {
			// Re-enables both zoom buttons and then resets the canvas background; errors are
			// printed, not thrown.
			zoomer.setIsZoomInEnabled(true);
			zoomer.setIsZoomOutEnabled(true);

			rdpCanvas.resetBackGroud();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a remote-image point to screen coordinates by scaling it and then adding the background
	 * offset. At scale 1.5 with offset (-100, -50), the point (400, 500) becomes (500, 700).
	 */
	private Point remote2local(int x, int y) {
		Point out = new Point();
		out.x = (int)(x * rdpCanvas.getScale());
		out.y = (int)(y * rdpCanvas.getScale());
		out.x += rdpCanvas.getBackgroundPosition().x;
		out.y += rdpCanvas.getBackgroundPosition().y;
		return out;
	}


	/**
	 * Returns one scroll step or SCROLL_NONE. While the axis is unlocked no step fires, and the
	 * lock falls on the larger axis once movement passes 10 pixels. After that, a move past 20
	 * pixels fires: y going from 100 to 75 is 25 upward and gives SCROLL_UP. The method reads the
	 * fields startTouchX and startTouchY, which touchAction has just set to the current point.
	 */
	private int detectScrollMode(float currentX, float currentY, float lastX, float lastY) {
		int mode = SCROLL_NONE;
		switch (scroll_mode) {
			case SCROLL_HORIZONTAL: {
				if ((startTouchX - lastX) > 20.0F) {
					mode = SCROLL_LEFT;
				} else if ((lastX - startTouchX) > 20.0F) {
					mode = SCROLL_RIGHT;
				}
				break;
			}
			case SCROLL_VERTICAL: {
				if ((startTouchY - lastY) > 20.0F) {
					mode = SCROLL_UP;
				} else if ((lastY - startTouchY) > 20.0F) {
					mode = SCROLL_DOWN;
				}
				break;
			}
			default: {
				// lock the scroll direction once the finger moved far enough
				float xmove = Math.abs(startTouchX - lastX);
				float ymove = Math.abs(startTouchY - lastY);
				if (FloatMath.sqrt(xmove * xmove + ymove * ymove) <= 10.0f) {
					
				} else if (xmove > ymove) {
					scroll_mode = SCROLL_HORIZONTAL;
				} else {
					scroll_mode = SCROLL_VERTICAL;
				}
				break;
			}
		}
		return mode;
	}

	/**
	 * Writes data to "<id>_gallery.bmp" in the given directory (id 42 gives 42_gallery.bmp),
	 * replacing any older file. A file that cannot be opened is skipped after printing the error.
	 */
	public void savethumbnails(String AbsolutePath, int id, byte[] data)
	{
		String filename = "" + id;
		filename += "_gallery.bmp";
		File file = new File(AbsolutePath + File.separator + filename);
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(outputStream!=null) {
			try {
				outputStream.write(data);
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void jniFlushBMP()
	{

		try {
			if (rdpCanvas == null)
				Log2.e("androidRDP", "god damned,how this happens?");
			if (rdpCanvas.isReady()) {
				rdpCanvas.rePaint();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void jniFlushBMPRect(int l, int t, int r, int b)
	{
		// Repaints only the rectangle given by its left, top, right and bottom edges.
		rdpCanvas.rePaint(l, t, r, b);
	}

	public void jniDelWndThumbnail(byte[] data)
	{
		try {
			// Rebuilds the window id from every byte of data, lowest byte first, with bytes read
			// as unsigned: {0x2A, 0x01} gives 42 + 256 = 298. It then deletes 298_gallery.bmp if
			// the file exists.
			String AbsolutePath = getFilesDir().getAbsolutePath();
			String strPath = new String(data);
			int id = 0;
			for (int i = 0; i < data.length; i++) {
				int n = (data[i] < 0 ? (data[i] + 256) : data[i]);
				n = n << (i * 8);
				id += n;
			}
			File del_file = new File(AbsolutePath + File.separator + id + "_gallery.bmp");
			if (del_file.exists()) {
				del_file.delete();
				Log.i("thumbnail ", "删除的文件名称=" + id + "_gallery.bmp");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void jniNetstatesRetime(byte[] data){
	}
	
	 /**
	  * Deletes every file in the app files directory, not only thumbnails; an empty directory or a
	  * null listing is left alone.
	  */
	 public void jniIniThumbnails()
	    {
	    try {
	    String absolutepath=getFilesDir().getAbsolutePath();
	    File root = new File(absolutepath);
	    File[] files = root.listFiles();
	    if(files==null||files.length==0)
	    {
	    
	    } else{
	    
	    for (int i = 0; i < files.length; i++) {
	    files[i].delete();
	    }
	    }
	    }catch (Exception e) {
	    e.printStackTrace();
	    }
	    }
	
	 /**
	  * Marks meeting creation as failed, tears the session down without a prompt, and opens the
	  * meeting list page for the current session in a MeetingWebView.
	  */
	 public void jniMeetingCreateFaild()
	    {
			try {
				Log.i("meeting", "meeting create faild");
				com.api.talririo.Constants.is_meeting_create = false;
				closeRdpHandle_meeting();
				Intent intent = new Intent(this, MeetingWebView.class);
				final String newurl = com.api.talririo.Constants.serverAddr + "/language_zh_CN/template/meeting_list.html?session="
						+ com.api.talririo.Constants.session;
				intent.putExtra("url", newurl);
				startActivity(intent);
			}catch (Exception e) {
			    e.printStackTrace();
			}
	    }

	public void jniSaveWndThumbnail(byte[] data)
	{
		try {
			String AbsolutePath = getFilesDir().getAbsolutePath();

			// first 4 bytes: little-endian window id, image data starts at offset 8
			int id = 0;
			for (int i = 0; i < 4; i++) {
				int n = (data[i] < 0 ? (data[i] + 256) : data[i]);
				n = n << (i * 8);
				id += n;
			}
			// The image copy takes data.length - 9 bytes starting at offset 8, so a 100-byte
			// message gives 91 bytes, bytes 8 to 98. A message of 8 bytes or fewer throws here,
			// and the error is only printed.
			byte[] buff = new byte[data.length - 9];

			for (int i = 0; i < data.length - 9; i++) {
				buff[i] = data[i + 8];
			}
			savethumbnails(AbsolutePath, id, buff);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void jniShowPWndlist(byte[] data)
	{
		try {
			// The list is refilled from scratch, and CustomDialogActivity is then started through
			// the handler.
			contents.clear();
			// each entry: 4-byte little-endian handle followed by a newline-terminated GB2312 title
			for (int nLen = 0; nLen + 4 < data.length; nLen++) {
				// Each pass reads four handle bytes, lowest first, and then scans to the next
				// newline. A negative byte counts as the lead byte of a two-byte character, so its
				// partner is skipped and cannot end the title. The loop's own increment steps past
				// the newline; 0A 00 00 00 'a' 'b' '\n' yields handle 10 with title "ab".
				int handle = data[nLen++] & 0xFF;
				handle |= ((data[nLen++] << 8) & 0xFF00);
				handle |= ((data[nLen++] << 16) & 0xFF0000);
				handle |= ((data[nLen++] << 24) & 0xFF000000);
				int nSlip = nLen;
				do {
					if ((data[nLen] >= 0) && (data[nLen] <= 0xFF)) {
						if (data[nLen] == '\n') {
							break;
						}
					} else {
						++nLen;
					}
					++nLen;
				} while (nLen < data.length);
				String str = new String(data, nSlip, nLen - nSlip, "GB2312");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("CONTENT", str);
				map.put("ID", handle);
				androidRdp.contents.add(map);
			}
			handler.post(new Runnable() {
				public void run() {
				 	handlePopupWindow(2);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void jniShowPlist(byte[] data)
	{
		String s = null;
		try {
			// Decodes all but the last byte as UTF-8 and splits on newlines. Each non-empty line
			// becomes a row whose ID is its line index, counting empty lines, so "a\n\nb" yields
			// IDs 0 and 2. While the dialog is showing, incoming lists are dropped so the rows on
			// screen keep matching contents.
			s = new String(data, 0, data.length-1, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		final String[] array = s.split("\n");
		Log2.d(TAG, "receive applist data");
		try {
			if (dlgProcessList.isShowing()) {
				// keep the list that is currently shown.
			} else {
				contents.clear();
				for (int i = 0; i < array.length; i++) {
					if (array[i].length() > 0) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("CONTENT", array[i]);
						map.put("ID", i);
						contents.add(map);
					}
				}
				handler.post(new Runnable() {
					public void run() {
						handlePopupWindow(1);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void jniShowKbd(int x, int y) {
		// Acts only with the auto-keyboard option on. When autokbd_push is set, the point (65535,
		// 65535) pans to the last tapped point if there is one, and any other point is saved and
		// panned to. The keyboard is then shown on the UI thread, which also switches to touch
		// mode with move-screen on.
		if (Options.autokbd) {
			kbdOn = true;
			Options.LastAction = 2;
			if (Options.autokbd_push) {
				if (x == 65535 && y == 65535 && lastClickPoint != null) {
					panForKbd(lastClickPoint.x, lastClickPoint.y);
				} else {
					lastFocusPoint.set(x, y);
					panForKbd(x, y);
				}
			}
			handler.post(new Runnable() {
				public void run() {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						rdpCanvas.requestFocus();
						rdpCanvas.requestFocusFromTouch();
						imm.showSoftInput(rdpCanvas, 0);
						Options.cursor = false;
						Options.showMagnifier = false;
						moveScreen = true;
						scroll = false;
						uiUpdate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	void jniHideKbd() {
		// Counterpart of jniShowKbd: it refits the screen if the view was pushed, and hides the
		// keyboard on the UI thread.
		if (Options.autokbd) {
			kbdOn = false;
			if (Options.autokbd_push) {
				fitScreen();
			}
			handler.post(new Runnable() {
				public void run() {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(rdpCanvas.getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Turns flushing on and repaints once.
	 */
	void jniStartFlush() {
		try {
			Options.flush = true;
			jniFlushBMP();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void jniStartNetPing(){
	}
	
	/**
	 * Each run sends the current time in milliseconds, as decimal text, to native code and keeps
	 * it in net_sendTime. From the second run on, it first sets the signal icon for the value 10,
	 * which lands in the net_6 band.
	 */
	private class MyTimerTaskNetTest extends TimerTask{
		@Override
		public void run() {
			long currentTime=new Date().getTime();
			String strTime=String.valueOf(currentTime);
			if(androidRdp.this.net_sendTime!=0){
				handler.post(new Runnable(){
					public void run(){
					    change_img_nettest(10);
					}
			    });
			}
			androidRdp.this.net_sendTime=currentTime;
			rdpjni.cyimeNetTest(strTime.getBytes());
		}
	}

	/**
	 * Reuses one toast, cancelling the earlier showing before showing it again, so repeated calls
	 * do not stack.
	 */
	void jniShowNetBusy() {
		if (busyToast == null) {
			busyToast = Toast.makeText(Common._rdpActivity, getResources().getString(R.string.androidRdp_netbusy),
					Toast.LENGTH_SHORT);
		} else {
			busyToast.cancel();
			busyToast.setText(getResources().getString(R.string.androidRdp_netbusy));
		}
		busyToast.show();
	}

	/**
	 * Native code hands over the session bitmap. The canvas is set up on the UI thread with the
	 * display size and made visible, and setModes then enables input.
	 */
	void jniOncreateBitmap(final Bitmap bitmap) {
		handler.post(new Runnable() {
			public void run() {
				try {
					rdpCanvas.initialize(rdpCanvas, bitmap, androidRdp.this.getWindowManager().getDefaultDisplay()
							.getWidth(), androidRdp.this.getWindowManager().getDefaultDisplay().getHeight());
					rdpCanvas.setVisibility(android.view.View.VISIBLE);
					setModes();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	void jniLocalKBON() {
		handler.post(new Runnable() {
			public void run() {
				try {
					input.sendCTRLSpace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds an ARGB_8888 cursor bitmap from cursor with rows read 32 ints apart and appends it to
	 * the backing store's list. It returns the new list size as a 1-based index, so the first
	 * cursor gets 1, and returns 0 on failure.
	 */
	int jniUiCreateCursor(int x, int y, int w, int h, int[] cursor, int bpp) {
		Log.i("devlog:androidRdp", "jniUiCreateCursor");
		int nIndex = 0;

		try {
			Bitmap newCursor = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			newCursor.setPixels(cursor, 0, 32, 0, 0, w, h);
			if (rdpCanvas.backstore.cursorlist == null) {
				rdpCanvas.backstore.cursorlist = new ArrayList<Bitmap>();
			}

			rdpCanvas.backstore.cursorlist.add(newCursor);
			nIndex = rdpCanvas.backstore.cursorlist.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nIndex;
	}

	void jniUiSetCursor(int nIndex) {
		// Negative indexes are ignored; any other value is stored as the cursor to show.
		if (nIndex >= 0) {
			try {
				rdpCanvas.backstore.cursorShow = nIndex;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes the stock keyboard visible; hideKeyboard uses INVISIBLE, so the view keeps its layout
	 * space while hidden.
	 */
	private void showKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.GONE || visibility == View.INVISIBLE) {
			keyboardView.setVisibility(View.VISIBLE);
		}
	}

	private void hideKeyboard() {
		int visibility = keyboardView.getVisibility();
		if (visibility == View.VISIBLE) {
			keyboardView.setVisibility(View.INVISIBLE);
		}
	}

	private void changeKeyboardView() {
		// Swaps between the number and letter layouts, creating a new Keyboard each time.
		if (KEYMODE == KEYMODE_NUM) {
			keyboardView.setKeyboard(new Keyboard(this, R.xml.abckeyboard));
			KEYMODE = KEYMODE_ABC;
		} else if (KEYMODE == KEYMODE_ABC) {
			keyboardView.setKeyboard(new Keyboard(this, R.xml.numberkeyboard));
			KEYMODE = KEYMODE_NUM;
		}
	}

	// SoundPlayer
	public void openAudioTrack(int sampleRate, int nChannel, int pcmbit) {

		// Only the first call that opens a player keeps it. Later formats are ignored until
		// closeRdpThread clears sndPlayer.
		if (sndPlayer == null || !sndPlayer.isopen) {
			sndPlayer = new SoundPlayer(sampleRate, nChannel, pcmbit);
		}
	}

	/**
	 * Sends a press and then a release at the given remote point.
	 */
	public void OnSingleClickEvent(Point targetPos, MotionEvent e) // input single click
	{
		input.processPointerEvent(targetPos.x, targetPos.y, Input.MOUSE_PRESSED, e.getMetaState(),false,false,false);
		input.processPointerEvent(targetPos.x, targetPos.y, Input.MOUSE_RELEASED, e
				.getMetaState(),false,false,false);
		if (("vendor".equals("ct")) && (Options.autokbd) && (kbdOn)) {
			this.handler.postDelayed(new Runnable() {
				public void run() {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (kbdOn) {
							rdpCanvas.requestFocus();
							rdpCanvas.requestFocusFromTouch();
							imm.showSoftInput(rdpCanvas, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		}
	}
	public boolean OnDoubleClickEvent(Point targetPos, MotionEvent e) // input double click.
	{
		// With doubleclick 0, sends two press and release pairs at the point and returns the
		// result of the last send; any other value toggles zoom around the touch point instead.
		if (quit || (!rdpCanvas.isReady())) {
			return true;
		}

		Log2.i("androidRDP", "Double tap catcher...");
		boolean result = true;
		if (Options.doubleclick == 0) {
			input.processPointerEvent(targetPos.x, targetPos.y, Input.MOUSE_PRESSED, e.getMetaState(),false,false,false);
			input.processPointerEvent(targetPos.x, targetPos.y, Input.MOUSE_RELEASED, e
					.getMetaState(),false,false,false);
			input.processPointerEvent(targetPos.x, targetPos.y, Input.MOUSE_PRESSED, e.getMetaState(),false,false,false);
			result = input.processPointerEvent(targetPos.x, targetPos.y, Input.MOUSE_RELEASED, e
					.getMetaState(),false,false,false);
		} else {
			rdpCanvas.toggleZoom(new Point((int) e.getX(), (int) e.getY()));
		}
		return result;
	}

	/**
	 * Touch handler installed by setModes. Raw events go through touchPan first and then to the
	 * base class, whose tap and long-press callbacks below send the clicks; keys go to a
	 * DPadMouseKeyHandler on input's handler.
	 */
	class GesInputHandler extends AbstractGestureInputHandler {
		static final float FLING_FACTOR = 20.0f;
		private DPadMouseKeyHandler keyHandler;

		GesInputHandler() {
			super(androidRdp.this);
			keyHandler = new DPadMouseKeyHandler(androidRdp.this, input.handler);
		}

		public String getName() {
			return TOUCH_MODE;
		}

		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			return keyHandler.onKeyDown(keyCode, evt);
		}
		public boolean onKeyUp(int keyCode, KeyEvent evt) {
			return keyHandler.onKeyUp(keyCode, evt);
		}

		/**
		 * Trackball events are consumed and ignored.
		 */
		public boolean onTrackballEvent(MotionEvent evt) {
			return true;
		}

		/**
		 * A new touch stops any panner motion.
		 */
		public boolean onDown(MotionEvent e) {
			panner.stop();
			return true;
		}

		public boolean onTouchEvent(MotionEvent e) {
			boolean ret;
			if (quit || (!rdpCanvas.isReady())) {
				ret = true;
			} else {
				ret = touchPan(e);
				super.onTouchEvent(e);
			}
			return ret;
		}

		public void onLongPress(MotionEvent e) {
			if (quit || (!rdpCanvas.isReady())) {
				return;
			}
			// Saves the press point and sets longPressed, so the next move starts a drag and the
			// release fires the long-press action. It also shows the target in touch mode and
			// gives haptic feedback.
			startTouchX = e.getX();
			startTouchY = e.getY();
			longPressed = true;
			showTargetIcon(e);
			rdpCanvas.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		};
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.i(TAG, "onSingleTapConfirmed...");
			try { 

			if (quit || (!rdpCanvas.isReady())||input==null||rdpCanvas==null)	return true;
			Point pos;
			// In touch mode the click point is where the finger came down; in cursor mode it is
			// the event point. Either way it is saved for keyboard panning.
			if (!Options.cursor) {
				pos = new Point(rdpCanvas.touch2ImageX(startTouchX), rdpCanvas.touch2ImageY(startTouchY));
			} else {
				pos = rdpCanvas.touch2Image(e);
			}
			lastClickPoint = new Point(pos);
			showTargetIcon((int)startTouchX,(int)startTouchY,e);
			return true;
			}catch (Exception exc) {
				exc.printStackTrace();
			}
			return true;
		};

		public boolean onDoubleTap(MotionEvent e) {
			Log.i(TAG, "Double tap catcher...");
			if (quit || (!rdpCanvas.isReady())) {
				return true;
			}

			Log2.i("androidRDP", "Double tap catcher...");
			boolean result = true;
			// With doubleclick 0, the point is saved and showIconAniAfterDClick marks or sends the
			// double click; other values toggle zoom.
			if (Options.doubleclick == 0) {
				if(input==null||rdpCanvas==null) {
					result =true;
				}else{
				Point pos = rdpCanvas.touch2Image(e);
				lastClickPoint = new Point(pos);
				showIconAniAfterDClick(pos.x, pos.y, e);
				}
			} else {
				rdpCanvas.toggleZoom(new Point((int) e.getX(), (int) e.getY()));
			}
			return result;
		}
	}

	/**
	 * List adapter for the process list; each row has a delete button.
	 */
	public class MySimpleAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private List<Map<String, Object>> list;
		private int layoutID; // View file ID
		private String[] flag;
		private int[] ItemIDs;

		public MySimpleAdapter(Context context, List<Map<String, Object>> list, int layoutID, String[] flag, int[] ItemIDs)
		{
			mInflater = LayoutInflater.from(context);
			this.list = list;
			this.layoutID = layoutID;
			this.flag = flag;
			this.ItemIDs = ItemIDs;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the row map.
			return arg0;
		}
		@Override
		public long getItemId(int arg0) {
			// The item id is the row position; the "ID" value stored in the row's map is what is sent.
			return arg0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call. Each id in ItemIDs that is a TextView gets
			// the text stored under the matching key in flag.
			View view = mInflater.inflate(layoutID, null);
			for (int i=0; i<flag.length; i++)
			{
				if (view.findViewById(ItemIDs[i]) instanceof TextView)
				{
					TextView tv = (TextView)view.findViewById(ItemIDs[i]);
					tv.setText((String) list.get(position).get(flag[i]));
				}
			}
			ImageView viewBtn = (ImageView) view.findViewById(R.id.pdelete);
			// The delete icon asks native code to end that row's process by its "ID", then closes
			// and rebuilds the list on the UI thread.
			viewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rdpjni.cyimeSendDelProcess((Integer) list.get(position).get("ID"));
					handler.post(new Runnable() {
						public void run() {
							handlePopupWindow(0);
							UpdateListview();
						}
					});
				}
			});
			return view;
		}
	}
	
}
