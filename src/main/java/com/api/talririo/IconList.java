/*
 * Shows the resource list that a parsed server reply provides as a grid of icons, and launches
 * whichever entry the user picks. A tap on a tile goes to onItemClick, which turns the grid
 * position into a list index and starts a remote desktop session, a video player or the
 * network-folder screen. A long press records the position for the context menu, which offers the
 * same launch action plus SSO and description actions. Before any RDP launch, setOptions copies
 * the chosen item and the VPN session data into the static Options fields that the RDP and web
 * screens read. A background thread can also download the VPN certificate and report the result
 * through the UI handler.
 */
package com.api.talririo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.api.talririo.XmlParser.rdpItem;
import com.talririo.ibox.RemoteFileList;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import rdp.android.androidRdp.Common;
import rdp.android.androidRdp.Log2;
import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.Utils;
import rdp.android.androidRdp.androidRdp;
import rdp.android.androidRdp.rdpjni;

/**
 * Acts as both the tap and long-press listener for the grid, so the two callbacks share
 * selectPosition and the index fields below.
 */
public class IconList extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final String TAG = "IconList";
	private VideoView mVideoView;
	public Button mSettingBtn;
	public Button mExitBtn;
	public Button mChangePassBtn;
	/**
	 * Static, so the last orientation seen by ctCenterGrid carries over to later instances of this
	 * screen.
	 */
	public static int lastOri = Configuration.ORIENTATION_LANDSCAPE;

	public XmlParser callxmlpaser;
	public Handler handler = new Handler();
	/**
	 * Not assigned anywhere in this class; certificate progress uses pd3.
	 */
	ProgressDialog pd; // 进度框控件
	ProgressDialog pd3;

	GridView mGrid;
	SimpleAdapter saImageItems;
	/**
	 * One map per visible tile, holding the keys ItemImage, ItemDesc and ItemText bound by the
	 * adapter.
	 */
	ArrayList<HashMap<String, Object>> lstImageItem;

	Thread vpnCrtDownLoadThread;

	/**
	 * Number of "ip" items skipped in onCreate; adding it to a grid position gives the rdpList
	 * index, which matches only when every ip item comes before the displayed ones.
	 */
	int listIndex;

	/**
	 * Incremented together with listIndex, so the two hold the same count; the network-folder tile
	 * sits at getListCount() - iprccount.
	 */
	int iprccount = 0; // ip资源的数量
	String selectItem = null;
	/*
	 * cert对象，用于判断证书是否存在及下载证书
	 */
	cert certificate_down;
	/**
	 * Grid position of the last long-pressed tile, read later by the context-menu actions.
	 */
	int selectPosition = 0;
	/**
	 * Written by the progress dialog's cancel handler; the download thread does not read these
	 * flags.
	 */
	boolean UserCanceled = false;
	boolean IDisconnected = false;
	/**
	 * Carries the result text from the download thread into the Runnable posted to the UI thread.
	 */
	String DownLoadMSG = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.iconlist);
		mGrid = (GridView) findViewById(R.id.myGrid);

		Constants.icabActivity = this;
		// Cleared so that rdp() will start a new session from this screen.
		Common._rdpActivity = null;

		callxmlpaser = Constants.callxmlpaser;
		// With no parsed list the layout shows but the grid gets no adapter, listeners or buttons.
		if (null != callxmlpaser) {
			certificate_down = new cert();
			listIndex = 0;
			lstImageItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < callxmlpaser.getListCount(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				rdpItem item = callxmlpaser.rdpList.get(i);
				// "ip" entries get no tile and only shift the index offset; "rclink" entries are
				// skipped entirely.
				if (item.type.equals("ip")) {
					listIndex++;
					iprccount++;
				} else {
					if (item.type.equals("rclink")) {
					} else {
						// The "type^index" string passes the rdpList index to IconViewBinder,
						// which parses the number after "^" to find the item's bitmap.
						map.put("ItemImage", item.type + "^" + i);
						String strTmp = item.desc;
						if(strTmp != null)
							strTmp = getItemDesc(strTmp);
						map.put("ItemDesc", strTmp);

						map.put("ItemText", item.name);
						lstImageItem.add(map);
						// Items with no icon path get a built-in bitmap for winapp, or null, which
						// the binder shows as the default winapp image.
						if (item.iconpath == null) {
							if (item.type.equals("winapp")) {
								item.bitmap = BitmapFactory.decodeResource(
										getResources(), R.drawable.icon_rdp);
							} else if (item.type.equals("rclink")) {
								item.bitmap = BitmapFactory.decodeResource(
										getResources(), R.drawable.icon_net);
							} else {
								item.bitmap = null;
							}
						}
					}
				}
			}

			if (true == Constants.isiboxDisplayed && Constants.oem.equals(Constants.OEM_CTCENTER)) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The index here equals the list count, which is past the end of rdpList, so the
				// binder falls back to the network-folder icon for this tile.
				map.put("ItemImage", "ibox" + "^" + callxmlpaser.getListCount());

				map.put("ItemText", "网络文件夹");
				lstImageItem.add(map);
			}

			/*
			 * 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
			 */

			if (TalririoLogin.isSmallScreen == false && Constants.oem.equals(Constants.OEM_CTCENTER)) {
				saImageItems = new SimpleAdapter(this, lstImageItem,
						R.xml.item_style_ctcenter,
						new String[] { "ItemImage", "ItemDesc", "ItemText" },
						new int[] { R.id.ItemImage_ctcenter,
								R.id.ItemDesc_ctcenter, R.id.ItemText_ctcenter });
				mGrid.setNumColumns(5);

			} else {
				saImageItems = new SimpleAdapter(this, lstImageItem,
						R.xml.item_style,
						new String[] { "ItemImage", "ItemDesc", "ItemText" },
						new int[] { R.id.ItemImage, R.id.ItemDesc,
								R.id.ItemText });
			}

			saImageItems.setViewBinder(new IconViewBinder());

			if(Constants.oem.equals(Constants.OEM_CTCENTER)) {
				ctCenterGrid();
			}
			mGrid.setAdapter(saImageItems);
			mGrid.setOnItemClickListener(this);
			mGrid.setOnItemLongClickListener(this);
			mGrid.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Converts the long-pressed grid position into a list index; positions that
					// map past the list, such as the network-folder tile, add no menu entries.
					indexRdp = selectPosition + listIndex;
					if (indexRdp < callxmlpaser.rdpList.size()) {
						rdpItem item = callxmlpaser.rdpList.get(indexRdp);
						menu.add(0, 0, 0, getResources().getString(
								R.string.connect_res));

						// A missing ssoid counts as 0, so the SSO password entry appears only for
						// items with a positive id.
						int ssoid = Integer
								.parseInt(item.ssoid == null ? "0" : item.ssoid);

						if (ssoid > 0) {
							menu.add(0, 1, 1, getResources().getString(
									R.string.modify_sso_pass));
						}

						// The item ids 0, 1 and 2 must match the cases in onContextItemSelected.
						menu.add(0, 2, 2,
								getResources().getString(R.string.desc_detail));
						menu.setHeaderTitle(selectItem);
					}
				}
			});

			if (null != Constants.displaycustomlogo
					&& Constants.displaycustomlogo.equals("1")) {
				new Logo().execute();
			}

			mSettingBtn = (Button) findViewById(R.id.btn_setting);
			mExitBtn = (Button) findViewById(R.id.btn_exit);
			mChangePassBtn = (Button) findViewById(R.id.ChangePassword);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.btn_setting:
						Intent it = new Intent(IconList.this, Config.class);
						startActivity(it);

						break;

					case R.id.ChangePassword:

						// The session cookie goes in the query string so the web page can act for
						// the logged-in user.
						String newurl = Constants.serverAddr
								+ "/changepass.sac?SSLVPN_CLIENT_COOKIE="
								+ Constants.session;
						Intent intent = new Intent(IconList.this,
								newWebView.class);
						intent.putExtra("url", newurl);
						startActivity(intent);
						break;

					case R.id.btn_exit:

						Constants.mainActivity.logoutConfirmDialog();
						break;

					}
				}
			};
			mSettingBtn.setOnClickListener(listener);
			mExitBtn.setOnClickListener(listener);
			mChangePassBtn.setOnClickListener(listener);

			// Starts the certificate download at once when the server says a certificate is
			// available and none is stored yet.
			if (Constants.CRTExistFlag != 0 && certificate_down.certExist(this) == false) {
				vpnCrtDownLoadConnectThread();
			}

		}
	}

	/**
	 * 把长度大于12个slice的字符串截断 中文 2个字节， 英文 1个字节
	 */
	public String getItemDesc(String ItemDesc) {
		// Example: the ASCII text "abcdefghijklmnop" has 16 bytes and 16 chars and becomes
		// "abcdefghijkl...". When the byte and char counts differ, the loop tries prefixes of 6,
		// 8, 10 and more chars and cuts at the first prefix with at least 12 bytes. With
		// three-byte UTF-8 characters, the 6-char prefix already qualifies. Multi-byte text under
		// 6 chars or under 13 bytes is returned unchanged.
		String strTmp = ItemDesc;
		String strTmp0;
		int len = strTmp.getBytes().length;
		int ini_len = strTmp.length();
		if (ini_len != len) {
			if (len >= 13 && ini_len >= 6) {
				for (int count = 6; count < ini_len; count++, count++) {
					strTmp0 = strTmp.substring(0, count);
					if (strTmp0.getBytes().length >= 12) {
						strTmp = strTmp.substring(0, count) + "...";
						break;
					}
				}
			}
		} else {
			if (len >= 13)
				strTmp = strTmp.substring(0, 12) + "...";
		}
		return strTmp;
	}

	/**
	 * 用于修改数据内容，如果你不满意显示的内容形式的话
	 */
	public class IconViewBinder implements SimpleAdapter.ViewBinder {
		/**
		 * Handles only ImageViews and returns false for text views, so SimpleAdapter binds
		 * ItemDesc and ItemText itself.
		 */
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			try {
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					String typeWithIndex = (String) data;
					int index = 0;
					try {
						// Reads the list index after "^"; if parsing fails with an error other
						// than an index error, the outer catch returns false and the adapter's
						// default binding runs.
						index = Integer.parseInt(typeWithIndex
								.substring(typeWithIndex.indexOf("^")
										+ "^".length()));
					} catch (IndexOutOfBoundsException e) {
						/* do nothing */
					}
					// An index at or past the list end can come only from the network-folder tile.
					if (index >= callxmlpaser.rdpList.size()) {
						iv.setImageResource(R.drawable.iboxicon);
					} else {
						rdpItem item = callxmlpaser.rdpList.get(index);
						if (item.bitmap == null) {
							iv.setImageResource(R.drawable.winapp);
						} else {
							iv.setImageBitmap(item.bitmap);
						}
					}
					return true;
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

	}

	@Override
	protected void onDestroy() {
		// Clears the tile maps; callbacks that run after this would find lstImageItem null.
		if (lstImageItem != null) {
			lstImageItem.clear();
			lstImageItem = null;
		}
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Looks up the platform default verifier on every check, so it follows any later change to
	 * that default.
	 */
	final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	/**
	 * Installs the default TLS factory, then opens the connection. If the content length is
	 * unknown (-1), it opens a second connection once more before decoding the stream into a
	 * bitmap. It returns null on any failure, with a toast for unknown hosts.
	 */
	private Bitmap GetHttpsGif(String iconpath) {
		try {
			URL url = new URL(iconpath);
			useDefaultTrust();
			HttpsURLConnection https = (HttpsURLConnection) url
					.openConnection();
			https.setHostnameVerifier(DEFAULT_VERIFIER);
			int length = https.getContentLength();
			if (length == -1) {
				https = (HttpsURLConnection) url.openConnection();
				https.setHostnameVerifier(DEFAULT_VERIFIER);
				length = https.getContentLength();
			}
			InputStream is = https.getInputStream();
			return getBitmapFromNetwork(is, length);
		} catch (UnknownHostException e) {
			Toast.makeText(this, "UnknownHostException:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage());
		}
		return null;
	}

	private static void useDefaultTrust() {

		try {

			SSLContext sc = SSLContext.getInstance("TLS");

			// Null key and trust managers make the context use the platform defaults; setting it
			// as the default factory affects every HttpsURLConnection the process opens later.
			sc.init(null, null, new java.security.SecureRandom());

			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Bitmap getBitmapFromNetwork(InputStream is, int length) {
		Bitmap ret = BitmapFactory.decodeStream(is, null, null);
		if (ret == null)
			Log2.e("IconList", "decode Bitmap failed");
		return ret;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With 2 ip items and 3 apps, the tiles are apps at positions 0 to 2 and the network
		// folder at 3 (5 - 2).
		if (position == callxmlpaser.getListCount() - iprccount) {
			WebIboxStart();
		} else {
			rdpItem item = callxmlpaser.rdpList.get(listIndex + position);
			if (item.type.equals("winapp")) {
				// The index is stored in a field because rdp() and setOptions() read it later,
				// possibly after a low-memory prompt.
				indexRdp = listIndex + position;
				rdpStart();

			} else if (item.type.equals("video")) {
				indexVideo = listIndex + position;
				videoStart();

			} else {
				Log.e("IconList", "ip clicked,do nothing");
			}
		}
		// Runs for every tap, including ip entries that start nothing.
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	/*
	 * 简单的提示框
	 */
	protected void videoAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("请确定是否安装iTalririoVideo");
		builder.setTitle("安装包提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private int indexRdp;
	private int indexVideo;

	private void WebIboxStart() {
		Log.i("RemoteFileList", "webibox");
		Intent intent = new Intent(this, RemoteFileList.class);
		startActivity(intent);
	}

	private void videoStart() {
		video();
	}

	private void video() {
		rdpItem item = callxmlpaser.rdpList.get(indexVideo);
		String path = item.uri;

		Intent it = new Intent();
		// Names the player component directly; if it is not installed, startActivity throws, and
		// the catch opens the built-in rtspActivity with the same URI.
		it.setComponent(new ComponentName("org.videolan.vlc.android",
				"org.videolan.vlc.android.MediaLibraryActivity"));
		it.setAction(Intent.ACTION_VIEW);
		// Turns "&amp;" in the URI into "&". For example, "a=1&amp;b=2" becomes "a=1&b=2".
		it.putExtra("URI", path.replaceAll("amp;", ""));
		Constants.background = true;

		try {
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();

			Intent other = new Intent(this, rtspActivity.class);
			other.putExtra("URI", path.replaceAll("amp;", ""));
			startActivity(other);
		}
	}

	// Context Menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids are those given to menu.add in the grid's context-menu listener.
		switch (item.getItemId()) {
		case 0:
			startApp();
			return true;

		case 1:
			modifySSOpass();
			return true;
		case 2:
			LookAtCabDesc();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public void startApp() {
		// Same dispatch as onItemClick, but driven by the position stored by the last long press.
		rdpItem item = callxmlpaser.rdpList.get(selectPosition + listIndex);

		if (selectPosition == callxmlpaser.getListCount() - iprccount) {
			WebIboxStart();
		} else {
			if (item.type.equals("winapp")) {
				indexRdp = selectPosition + listIndex;
				rdpStart();
			} else if (item.type.equals("video")) {
				indexVideo = selectPosition + listIndex;
				videoStart();
			} else {
				Log.e("IconList", "ip clicked,do nothing");
			}
		}
	}

	public void LookAtCabDesc() {
		// setOptions fills Options.desc from the item; if the copy fails, nothing is shown.
		indexRdp = selectPosition + listIndex;
		if (!setOptions())
			return;
		Utils.showMessage(this, getResources().getString(R.string.desc),
				Options.desc, 0, null);
	}

	public void modifySSOpass() {
		indexRdp = selectPosition + listIndex;
		if (!setOptions())
			return;
		// Options.ssoid comes from the item, with a missing id read as 0, so items without SSO get
		// the toast.
		if (Options.ssoid > 0) {
			String newurl = Constants.serverAddr
					+ "/csbs_sso_pub.sac?action=record&id=" + Options.ssoid
					+ "&SSLVPN_CLIENT_COOKIE=" + Options.session;
			Intent intent = new Intent(this, newWebView.class);
			intent.putExtra("url", newurl);
			startActivity(intent);
		}else{
			Toast.makeText(this, "未关联SSO资源", Toast.LENGTH_LONG).show();;
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Returning false lets the long press go on to open the context menu; returning true
			// consumes it, so no menu appears past the list end or after an error.
			if (position < lstImageItem.size()) {
				selectPosition = position;

				selectItem = (String) lstImageItem.get(position).get("ItemText");
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();

			return true;
		}

		return false;
	}

	/*
	 * 系统内存不足时先确认再连接
	 */
	private void rdpStart() {
		ActivityManager.MemoryInfo info = Utils.getMemoryInfo(this);
		// In low memory only the positive choice of the prompt goes on to rdp().
		if (info.lowMemory) {
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichItem) {
					rdp();
				}
			};
			Utils.showYesNoPrompt(this, "Continue?",
					"Android reports low system memory.\n"
							+ "Continue with RDP connection?", positiveListener,
					null);
		} else {
			rdp();
		}
	}

	/**
	 * set the parameters to the Options.class
	 */
	public boolean setOptions() {
		// Every field is set inside one try. A parse failure partway, such as an empty or
		// non-numeric port, width or height, stops the update there and returns false. Options then
		// keeps the earlier fields from this item and the rest from whatever was set before.
		try {
			// Reads the item at indexRdp, so callers must set that field first.
			rdpItem item = callxmlpaser.rdpList.get(indexRdp);
			Options.username = item.user == null ? "" : item.user;
			String str = item.pass == null ? "" : item.pass;

			Options.password = unescapeString(str);
			Options.hostname = item.ip == null ? "" : item.ip;

			String port = item.port == null ? "" : item.port;

			Options.port = Integer.parseInt(port);

			Options.width = Integer.parseInt(item.width);
			Options.height = Integer.parseInt(item.height);

			Options.command = dirParser(item.program);

			Options.usbcmd1 = dirParser(item.usbcmd1);
			Options.usbcmd2 = dirParser(item.usbcmd2);
			Options.usbcmd3 = dirParser(item.usbcmd3);

			Options.desc = dirParser(item.desc);
			Options.directory = item.workdir == null ? "" : item.workdir;
			// Overwritten below: autoLogin finally depends only on whether the unescaped password
			// is empty.
			Options.autoLogin = item.autologin.equals("1");
			Options.sqdPort = callxmlpaser.mVPNVar.sqdport;

			String ssoid = item.ssoid == null ? "0" : item.ssoid;
			Options.ssoid = Integer.parseInt(ssoid);

			String ssorec = item.ssorec == null ? "0" : item.ssorec;
			Options.ssorec = Integer.parseInt(ssorec);// ssorec为0时,走sso流程

			String accessible = item.accessible == null ? "0" : item.accessible;
			if (item.usecache != null) {
				Options.persistent_bitmap_caching = item.usecache.equals("1");
			}
			if (item.winappid != null) {
				Options.winappid = Integer.parseInt(item.winappid);
			}
			Options.accessible = Integer.parseInt(accessible);
			Options.autoLogin = Options.password.length() == 0 ? false : true;
			Options.fullscreen = item.fullscreen.equals("1");
			if (item.force_setting != null) {
				Options.force_setting = item.force_setting.equals("1");
			} else {
				Options.force_setting = false;
			}
			Options.session = callxmlpaser.mVPNVar.session;

			if (callxmlpaser.mVPNVar.isunport.equals("0")) {
				Options.sqdPort = callxmlpaser.mVPNVar.sqdport;
				Options.isUnport = false;
			} else {
				Options.isUnport = true;
				int sqdPort = 443;
				try {
					URL url = new URL(Constants.serverAddr);
					sqdPort = url.getPort();
					if (-1 == sqdPort) {
						sqdPort = 443;
					}
				} catch (MalformedURLException e) {
				}
				Options.sqdPort = String.valueOf(sqdPort);
			}
			Options.sqdHost = Constants.serverHost;
			// Plain string comparison, so for example "1.2.0" counts as at least "1.1.0" and turns
			// SSL on.
			Options.use_ssl = callxmlpaser.mVPNVar.version.compareTo("1.1.0") >= 0;

			if (item.domain != null) {
				Options.domain = item.domain;
			} else {
				Options.domain = "";
			}
			// Meeting fields are reset on every call so a normal launch never carries meeting
			// state from an earlier one.
			Options.meetingAction = "";
			Options.joinMeeting = false;
			Options.startMeeting = false;

			// When the item has no flag, Options keeps the value from an earlier call.
			if (item.verticaldisplayflag != null)
				Options.verticaldisplayflag = item.verticaldisplayflag
						.equals("1");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void rdp() {
		Intent intent;
		if (!setOptions())
			return;
		// Goes straight to RDP when there is no SSO id (0 or -1) or the SSO record is already
		// present. For example, ssoid 5 with ssorec 0 opens the SSO record page instead.
		if (Options.ssoid == 0 || Options.ssoid == -1 || Options.ssorec != 0) {
			intent = new Intent(this, androidRdp.class);
		} else {
			String newurl = Constants.serverAddr
					+ "/csbs_sso_pub.sac?action=record&id=" + Options.ssoid
					+ "&SSLVPN_CLIENT_COOKIE=" + Options.session;
			intent = new Intent(this, newWebView.class);
			intent.putExtra("url", newurl);
		}

		// Launches only when no RDP screen is registered in Common._rdpActivity.
		if (Common._rdpActivity == null) {
			startActivity(intent);
		}
	}

	/**
	 * &amp; is replaced after &gt; and &lt;, so a doubly escaped value decodes only one level. For
	 * example "&amp;gt;" becomes "&gt;", not ">".
	 */
	private String unescapeString(String str) {
		return str.replace("&gt;", ">").replace("&lt;", "<")
				.replace("&amp;", "&").replace("&quot;", "\"")
				.replace("&apos;", "'");
	}

	private String dirParser(String commandPath) {
		if (commandPath == null)
			return "";
		// The Java literal "\\\\" is two backslashes, so "C:\\\\Win" in source text becomes
		// "C:\\Win"; a doubled separator becomes single, and null becomes "".
		return commandPath.replace("\\\\", "\\");
	}

	public void setRdpOptions(int index) {

		indexRdp = index;
		// The result of setOptions is ignored, so on failure Options may hold a mix of old and new
		// values.
		setOptions();
	}

	/**
	 * True as soon as any item carries a password, even an empty one.
	 */
	public boolean isrdpOpenRemoteFile() {
		for (int i = 0; i < callxmlpaser.getListCount(); i++) {
			rdpItem item = callxmlpaser.rdpList.get(i);
			if (item.pass != null) {
				return true;
			}
		}
		return false;
	}

	public void rdpOpenRemoteFile(String cmd) {
		Log.i("rdpOpenRemoteFile", cmd);
		int i = 0;
		// Picks the first item with a password; if none has one, i ends at getListCount().
		for (; i < callxmlpaser.getListCount(); i++) {
			rdpItem item = callxmlpaser.rdpList.get(i);
			if (item.pass != null) {
				break;
			}
		}
		setRdpOptions(i);
		// Set after setRdpOptions so the given command replaces the item's program.
		Options.command = cmd;
		Intent intent = new Intent(this, androidRdp.class);
		startActivity(intent);
	}

	private void showAbout() {
		String strVersion = null;
		TextView textAbout = new TextView(this);
		textAbout.setMovementMethod(LinkMovementMethod.getInstance());
		// Builds the text "<version label> <versionStr>-<date>" from resources and constants.
		strVersion = getResources().getString(R.string.version);
		strVersion += " ";
		strVersion += Constants.versionStr;
		strVersion += "-" + Constants.date;
		Dialog dlg = new AlertDialog.Builder(this).setTitle(R.string.about)
				.setMessage(strVersion).setView(textAbout)
				.setPositiveButton(R.string.about_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				}).create();
		dlg.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainlistmenu, menu);
		// The wake-up entry shows only when the server supplied an office PC MAC address.
		if (Constants.callxmlpaser.mVPNVar.officepcmac != null
				&& Constants.callxmlpaser.mVPNVar.officepcmac.length() > 0) {
			MenuItem item = menu.findItem(R.id.itemStartOfficePC);
			item.setVisible(true);
		}

		if (Constants.oem.equals(Constants.OEM_ZJYG)) {
			menu.findItem(R.id.itemAbout).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.itemHelp:
			Intent it = new Intent(this, Help.class);
			startActivity(it);
			break;
		case R.id.itemAbout:
			showAbout();
			break;
		case R.id.itemStartOfficePC:

			sendwol();
			break;
		case R.id.menu_downcert:
			if (Constants.CRTExistFlag == 0) {
				Toast.makeText(IconList.this,
						getResources().getString(R.string.no_cert),
						Toast.LENGTH_LONG).show();
			} else {
				vpnCrtDownLoadConnectThread();
			}
			break;
		default:
			// Unknown items return false so the framework can handle them.
			result = false;
		}
		return result;
	}

	public void sendwol() {
		try {
			String wolurl = Constants.serverAddr + "/wol.sac?mac="
					+ Constants.callxmlpaser.mVPNVar.officepcmac;
			Log2.d(TAG, wolurl);
			URL url = new URL(wolurl);

			// Splits the wake URL into host, port and path with query for the native HTTPS call; a
			// URL without a port uses 443.
			String host = url.getHost();
			int port = url.getPort();
			String param = url.getFile();

			if (port == -1)
				port = 443;

			rdpjni.httpsGet(host, port, param, 10, 6);
			// Reached only when the native call returns without throwing.
			Toast.makeText(IconList.this,
					getResources().getString(R.string.poweron_pc_sent),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	// ================ download vpn certificate =====================

	private void vpnCrtDownLoadConnectThread() {
		// Reset before each new download; the cancel handler sets it.
		UserCanceled = false;
		pd3 = ProgressDialog.show(IconList.this,
				getResources().getString(R.string.downloadcrt), "\n"
						+ getResources().getString(R.string.wait), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel work is posted to the UI handler; it shows a toast and interrupts
						// the download thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										IconList.this,
										getResources().getString(
												R.string.user_canceled),
										Toast.LENGTH_LONG).show();
								UserCanceled = true;
								IDisconnected = false;
								vpnCrtDownLoadThread.interrupt();

							}

						});

					}
				});
		vpnCrtDownLoadThread = new Thread() {
			@Override
			public void run() {
				String serverURL = Constants.serverAddr;
				String url = serverURL + Constants.DOWNLOADCRTURL  + Constants.session; 
				int ret = -1;
				try {
					// Tries twice at most. A result of 0 means success and 1 means a password
					// error; any other value gives the generic failure text.
					ret = certificate_down.HttpDownloaderCert(IconList.this,url);
					if (ret != 0) {
						Log.i("download", "try again");
						ret = certificate_down.HttpDownloaderCert(IconList.this,url);
					}
					String msg = getResources().getString(R.string.failedtask);
					if (ret == 1) {
						msg = getResources().getString(R.string.pass_error);
					} else if (ret == 0) {
						msg = getResources().getString(R.string.success);
					}

					DownLoadMSG = msg;

					if (pd3.isShowing())
						pd3.dismiss();

					handler.post(new Runnable() {
						@Override
						public void run() {
							Utils.showMessage(IconList.this, getResources()
									.getString(R.string.downloadcrt),
									DownLoadMSG,
									android.R.drawable.ic_dialog_alert,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
						}
					});

				} catch (IOException io) {
					if (pd3.isShowing())
						pd3.dismiss();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Utils.showMessage(IconList.this, getResources()
									.getString(R.string.net_err),
									getResources().getString(
											R.string.net_timeout),
									android.R.drawable.ic_dialog_alert,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
						}

					});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
		vpnCrtDownLoadThread.start();
	}

	// ================ end download vpn certificate ============
	public void logoutConfirmDialog() {
		// "Yes" finishes the activity kept in Constants.mainActivity; "No" only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.logout_hint));
		builder.setTitle(getResources().getString(R.string.logout_title));
		builder.setPositiveButton(getResources().getString(R.string.yes),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Constants.mainActivity.finish();
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.no),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/*
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press opens the logout prompt and is consumed; repeated
		// events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.d(TAG, "Key_Back down");

			logoutConfirmDialog();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		// For this OEM, recomputes the grid margin and requests the orientation last seen by
		// ctCenterGrid.
		if (Constants.oem.equals(Constants.OEM_CTCENTER)) {
			ctCenterGrid();
			if (lastOri == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// Runs for every OEM and replaces the fixed orientation requested just above.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Also updates the static lastOri that onResume reads.
	 */
	public void ctCenterGrid() {
		WindowManager manage = getWindowManager();
		Display display = manage.getDefaultDisplay();
		lastOri = display.getOrientation();
		int screenHeight = display.getHeight();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mGrid
				.getLayoutParams();
		// Places the grid a quarter of the screen height down, less 10 pixels; an 800-pixel-high
		// screen gives a margin of 190.
		layoutParams.topMargin = screenHeight / 4 - 10;
		mGrid.setLayoutParams(layoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the margin so the grid follows the new screen height after rotation.
		super.onConfigurationChanged(newConfig);
		if (Constants.oem.equals(Constants.OEM_CTCENTER)) {
			ctCenterGrid();
		}
	}

}
