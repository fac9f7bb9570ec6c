/*
 * Hosts the main tabbed screen after login: an ICAB tab always, plus IBOX and IMEETING tabs when
 * the parsed VPN settings flag them with "1". Horizontal flings anywhere on the screen are caught
 * in dispatchTouchEvent and step through the tabs with wrap-around and slide animations. onCreate
 * also registers a receiver for forced-offline broadcasts, starts the heartbeat service, builds
 * the shared SSL connection pool and runs an update check. onDestroy unregisters the receiver,
 * stops the service and pool, and finishes the other activities recorded in Constants. The back
 * key asks for logout confirmation instead of leaving directly, and onResume and onPause keep
 * Constants.background in step with visibility.
 */
package com.api.talririo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.ViewFlipper;

import com.talririo.connPool.connPool;
import com.talririo.ibox.RemoteFileList;

import java.util.ArrayList;

import rdp.android.androidRdp.Common;
import rdp.android.androidRdp.Log2;

public class MainFrameActivity extends TabActivity {
	private static final String TAG = "MainFrameActivity";
	private static final String[] TITLE = {"ICAB", "IBOX"};
	/**
	 * Fling limits in pixels and pixels per second: a swipe needs more than 120 px of horizontal
	 * travel, at most 250 px of vertical drift, and a horizontal speed above 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private ViewFlipper viewFlipper;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private GestureDetector gestureDetector;

	Context context=null;
    TabHost tabHost=null;
    Intent svcIntent=null;
    OfflineReceiver receiver = null;

   final ArrayList<View> list = new ArrayList<View>();

   int CRTExistFlag  = 1;
   boolean UserCanceled = false;
   boolean IDisconnected= false;
   String DownLoadMSG = null;
   Handler handler;
   Thread vpnCrtDownLoadThread;
   cert certificate_down;
   /**
    * Index of the last tab: 0 with only ICAB, and up to 2 when IBOX and IMEETING are both added;
    * the fling handler wraps between 0 and this value.
    */
   private int maxTabIndex;
   ProgressDialog pd3;
   public UpdateManager updatem=null;
   /**
    * Scratch copy of the tab index, used only by the fling handler.
    */
   int currentTab=0;

   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
   	requestWindowFeature(Window.FEATURE_NO_TITLE);
       try {
     	    context = this;
     	    // Published so the logout dialog and other code can reach this activity through
     	    // Constants.
     	    Constants.mainActivity=this;
     	    maxTabIndex = 0 ;
     	    
     	    tabHost=getTabHost();
     	    
     	      TabHost.TabSpec spec;
              Intent intent;
              intent = new Intent().setClass(this, IconList.class);
              spec = tabHost.newTabSpec("ICAB").setIndicator(getResources().getString(R.string.ICAB)).setContent(intent);
    
              tabHost.addTab(spec);
          
         	  // Constants.oem is talririo, so this test is always true and the extra tabs depend
         	  // only on the parsed ibox and imeeting flags.
         	  if (!Constants.oem.equals(Constants.OEM_CTCENTER)) {
              // Tab order matters: IBOX is added before IMEETING, so with both flags on IBOX is
              // index 1 and IMEETING index 2, while with only IMEETING it takes index 1.
              if((Constants.callxmlpaser.mVPNVar.ibox!=null)&&Constants.callxmlpaser.mVPNVar.ibox.equals("1")){
              intent = new Intent().setClass(this,RemoteFileList.class);
              spec = tabHost.newTabSpec("IBOX").setIndicator(getResources().getString(R.string.IBOX)).setContent(intent);
    
              tabHost.addTab(spec);
              maxTabIndex ++ ;
              }
              if((Constants.callxmlpaser.mVPNVar.imeeting!=null)&&Constants.callxmlpaser.mVPNVar.imeeting.equals("1")){
              intent = new Intent().setClass(this,MeetingWebView.class);
              spec = tabHost.newTabSpec("IMEETING").setIndicator(getResources().getString(R.string.IMeeting)).setContent(intent);
    
              tabHost.addTab(spec);
              maxTabIndex ++ ;
              }
         	  }
     	    
     	    tabHost.setCurrentTab(0);
     	    
     	    TabWidget tw = tabHost.getTabWidget();
     	    tw.setBackgroundColor(Color.DKGRAY);
     	    
     	 	 for(int i = 0; i < tw.getChildCount(); i++) {
     	            View v = tw.getChildAt(i);
     	            // Fixed tab strip height of 60 px; for the CTCENTER build the height is set to
     	            // 0, hiding the strip so tabs can only be changed by swiping or from code.
     	            v.getLayoutParams().height = 60;
     	            if(Constants.oem.equals(Constants.OEM_CTCENTER))
     	        	v.getLayoutParams().height = 0;
     	        }
        	// Registered here and unregistered in onDestroy; the filter admits only the two
        	// forced-offline actions.
        	receiver = new OfflineReceiver();
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(Constants.serverForcedOffline);
    		filter.addAction(Constants.idlelongForcedOffline);
    		registerReceiver(receiver, filter);
    		
    		svcIntent = new Intent(this, HeartbeatService.class);
    		startService(svcIntent);
    		
 	        certificate_down = new cert();
 	        handler = new Handler();
 	       slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
	        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
	        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
	        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out); 
	        
	     // Gesture detection
	        gestureDetector = new GestureDetector(new MyGestureDetector());
	        gestureListener = new View.OnTouchListener() {
	             public boolean onTouch(View v, MotionEvent event) {
	                     if (gestureDetector.onTouchEvent(event)) {
	                         return true;
	                     }
	                 return false;
	             }
	         };
         } 
   	catch (Exception e) {
		// On failure the activity is finished, but the statements after the catch still run, so
		// the pool and the update check are created even then.
		e.printStackTrace();
		finish();
	}
   	 
   	 // The pool is shared through Constants and is stopped and cleared in onDestroy.
   	 Constants.sslPool =new connPool();
   	 Constants.sslPool.initPool();
   	
   	updatem = new UpdateManager(this);
 
       updatem.checkUpdateInfo();

   }//end of oncreate
   
   /**
    * Yes finishes the activity through Constants.mainActivity, which onCreate set to this
    * instance; No only closes the dialog.
    */
   public void logoutConfirmDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getResources().getString(R.string.logout_hint));
	    builder.setTitle(getResources().getString(R.string.logout_title));
	    builder.setPositiveButton(getResources().getString(R.string.yes), 
	    new android.content.DialogInterface.OnClickListener () {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		    Constants.mainActivity.finish();	    
		    }
	    });
	    builder.setNegativeButton(getResources().getString(R.string.no), 
		    new android.content.DialogInterface.OnClickListener () {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			    }
		    });
	    builder.create().show();
	}

   public boolean onKeyDown(int keyCode, KeyEvent event) {

   	// Only the first back event shows the dialog and consumes the key; repeated back events fall
   	// to the else branch and reach the superclass.
   	if ((keyCode == KeyEvent.KEYCODE_BACK)
   			&& event.getRepeatCount() == 0) {
   		logoutConfirmDialog();
   	}
   	else
   	{
   		Log2.d(TAG,"current tab: " + tabHost.getCurrentTabTag());
   		// The menu key is swallowed on every tab except ICAB; all other keys get the default
   		// handling.
   		if(!tabHost.getCurrentTabTag().equalsIgnoreCase("ICAB")&&(keyCode == KeyEvent.KEYCODE_MENU)){
   			
   			return true;
   		}

   		return super.onKeyDown(keyCode, event);
   	}

   	return true;
   }


   protected void onDestroy() {
       try {
    	   // Restore wifi and the previous APN when VPDN was in use
    	   if(Constants.oem.equals(Constants.OEM_PUBINFO2))
    	   {
    		   SharedPreferences  mPref = PreferenceManager.getDefaultSharedPreferences(Constants.mainActivity);
    		   boolean uservpdn = mPref.getBoolean("vpdnsetting", false);
    		   if(uservpdn)
    		   {
    			   if(TalririoLogin.iswifienable){
    				TalririoLogin.wificontrol.OpenWifi();
    			   }	   
    	    	   ApnInterface.changeToOld(this);
    		   }
    	   }

       	 // All cleanup steps sit in one try, so an exception skips the remaining steps, but
       	 // super.onDestroy still runs after the catch.
       	 if (receiver != null) {
				unregisterReceiver(receiver);
			}
			if (svcIntent != null) {
				stopService(svcIntent);
			}
       	
       	if (Common._rdpActivity != null)
       	{Common._rdpActivity.finish();}
       	if (Constants.helpActivity != null)
       	{Constants.helpActivity.finish();}
       	if (Constants.configActivity != null)
       	{Constants.configActivity.finish();}
       	// The transfer list is finished only when the IBOX activity is also recorded.
       	if (Constants.iboxActivity != null&&Constants.iboxTransferList != null)
       	{Constants.iboxTransferList.finish();}
       	if (Constants.meetingListActivity != null)
       	{Constants.meetingListActivity.finish();}	
       	if (Constants.icabActivity != null)
       	{Constants.icabActivity.finish();}
       	
       	Log.d(TAG, "onDestroy");
      	Constants.sslPool.stopPool();
      	Constants.sslPool=null;
    } catch (Exception e) {
		e.printStackTrace();
	}
       super.onDestroy();
   }

	View.OnTouchListener gestureListener;
	 class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            try {
	                // Rejects flings that drift too far vertically, so vertical scrolling is not
	                // taken as a tab swipe.
	                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                    return false;
	                
	                // With only the ICAB tab there is nothing to switch to.
	                if(maxTabIndex==0) {
	                	return false;
	                }
	                currentTab = tabHost.getCurrentTab();
	                // right to left swipe
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	Log.i("test ", "right");
	                	// Wraps forward: with three tabs (maxTabIndex 2), swiping right to left on
	                	// tab 2 goes to tab 0.
	                	if (currentTab == maxTabIndex) {
	                		currentTab = 0;
	                	} else {
	                		currentTab++;
	                	}

	                	setCurrentTab(currentTab);

	                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	Log.i("test ", "left");
	                	if (currentTab == 0) {
	                		currentTab = maxTabIndex;
	                	} else {
	                		currentTab--;
	                	}

	                	setCurrentTab(currentTab);
	                }
	            } catch (Exception e) {
	                // nothing
	            }
	            // The fling is always reported as unhandled, so a fling never causes
	            // dispatchTouchEvent to cancel the event.
	            return false;
	        }
	    }
	 
		// Animates the outgoing and incoming tab views in the swipe direction, wrapping at the ends
		public void setCurrentTab(int index){
			
			// The index is read before switching, because the choice of animation compares it with
			// the target. Wrapping from last to first counts as moving forward (left animations),
			// and first to last as moving back. For example, with 3 tabs, 2 to 0 uses slideLeftOut
			// and slideLeftIn, while 0 to 2 uses slideRightOut and slideRightIn. Equal indices
			// start no animation.
			int currentTabIndex = tabHost.getCurrentTab();
			int tabCount = tabHost.getTabWidget().getTabCount();
			if (tabHost.getCurrentView() != null) {
				if (currentTabIndex == tabCount - 1 && index == 0) {
					tabHost.getCurrentView().startAnimation(slideLeftOut);
				} else if (currentTabIndex == 0 && index == tabCount - 1) {
					tabHost.getCurrentView().startAnimation(slideRightOut);
				} else {
					if (index > currentTabIndex) {
						tabHost.getCurrentView().startAnimation(slideLeftOut);
					} else if (index < currentTabIndex) {
						tabHost.getCurrentView().startAnimation(slideRightOut);
					}
				}
			}
			// The outgoing animation must start before this call, because afterwards
			// getCurrentView returns the new tab's view.
			tabHost.setCurrentTab(index);
			if (currentTabIndex == tabCount - 1 && index == 0) {
				tabHost.getCurrentView().startAnimation(slideLeftIn);
			} else if (currentTabIndex == 0 && index == tabCount - 1) {
				tabHost.getCurrentView().startAnimation(slideRightIn);
			} else {
				if (index > currentTabIndex) {
					tabHost.getCurrentView().startAnimation(slideLeftIn);
				} else if (index < currentTabIndex) {
					tabHost.getCurrentView().startAnimation(slideRightIn);
				}
			}
		}
	 
		public boolean dispatchTouchEvent(MotionEvent ev) {
	        // Every touch reaches the detector before the child views, so swipes work over any tab
	        // content; when the detector reports the event consumed, it is turned into
	        // ACTION_CANCEL so the children drop their gesture.
	        if (gestureDetector.onTouchEvent(ev)){
	            ev.setAction(MotionEvent.ACTION_CANCEL);
	        }
	        return super.dispatchTouchEvent(ev);
	    }
		
   public class OfflineReceiver extends BroadcastReceiver {
		/**
		 * Resolved when the receiver is constructed, which requires the activity's resources to be
		 * available.
		 */
		String msg1 = getResources().getString(R.string.force_logout);
		String msg2 = getResources().getString(R.string.idle_logout);
		String msg = "";

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("MainFrameActivity", "onReceive.........");
			if (intent.getAction().equals(Constants.serverForcedOffline)) {
				Constants.forcelogoutmsg = msg1;
			} else if (intent.getAction().equals(Constants.idlelongForcedOffline)) {
				Constants.forcelogoutmsg = msg2;
			}
			
			// Whichever action arrived, the session is marked forced offline, the login screen is
			// opened and this activity is finished.
			Constants.forceOffline = true;
			Constants.mainDisplayed = false;
			Intent it = new Intent(MainFrameActivity.this, TalririoLogin.class);
			startActivity(it);
			MainFrameActivity.this.finish();
		}
	}


public void onResume(){
	// Tracks whether this screen is in the foreground through the shared flag.
	Constants.background = false;
	super.onResume();
}

public void onPause(){
	Constants.background = true;
	super.onPause();
}
}
