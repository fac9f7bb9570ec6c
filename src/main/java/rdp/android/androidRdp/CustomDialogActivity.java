/*
 * Shows a grid of remote applications, one tile per entry of androidRdp.contents, each pairing the
 * entry's CONTENT text with a thumbnail scaled to four fifths of the landscape screen size.
 * Thumbnails are kept in androidRdp.handletoappbk under the entry's ID so later openings can reuse
 * them. Other code removes a tile by sending mHandler a message whose what field is the
 * application handle; when the last tile goes, the activity returns RESULT_OK and finishes. The
 * static self and selfstate fields expose the live instance and its lifecycle phase.
 */
package rdp.android.androidRdp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.api.talririo.R;

import java.util.HashMap;
import java.util.Map;

public class CustomDialogActivity extends Activity{
    
	private MovieAdapter adapter; 
	private MovieLayout movieLayout; 
	private static final String TAG = "CustomDialogActivity"; 
	/**
	 * Lifecycle phase: 1 while started or resumed, 2 after onPause, 3 after onStop, 0 once
	 * destroyed.
	 */
	static int selfstate = 0;
	static CustomDialogActivity self=null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        self = this;
        selfstate= 1;
        setContentView(R.layout.custom_dialog_activity);

        movieLayout = (MovieLayout)findViewById(R.id.movieLayout); 
        adapter = new MovieAdapter(this); 
        
		// finish() does not end onCreate, so with no entries the loop below runs zero times and an
		// empty adapter is still attached.
		if (androidRdp.contents.size() == 0) {
			Toast.makeText(this, R.string.noappavailable, Toast.LENGTH_SHORT).show();
			self.finish();
		}
        
        for (int i = 0; i < androidRdp.contents.size(); i++) { 
			int nTemp = 0;
			Map<String, Object> map = new HashMap<String, Object>();
			AppInfo info = new AppInfo();
			info.appID = (Integer) androidRdp.contents.get(i).get("ID");
			info.appName = (String) androidRdp.contents.get(i).get("CONTENT");
			
			int sheight = getWindowManager().getDefaultDisplay().getHeight();
			int swidth = getWindowManager().getDefaultDisplay().getWidth();
			// always scale against landscape dimensions
			if(sheight > swidth){
				nTemp = sheight;
				sheight = swidth;
				swidth = nTemp;
			}

			String appHandle = Integer.toString(info.appID);
            
			// Only the first entry caches its new thumbnail; the scaled default icon used for the
			// others is not stored, so it is rebuilt on each onCreate.
			if(androidRdp.handletoappbk.get(appHandle) == null)
			{

                if (i == 0)
                {
                	Matrix matrix1 = new Matrix();
                	// Snapshot of the remote screen's backing bitmap scaled to 4/5 of the screen:
                	// with a 1280x800 screen and a 1024x768 bitmap, fscaleX = 1280*0.8/1024 = 1.0
                	// and fscaleY = 800*0.8/768 ≈ 0.83.
                	float fscaleX = swidth*4.0F/5.0F/Common._rdpActivity.rdpCanvas.backstore.mbitmap.getWidth();
                	float fscaleY = sheight*4.0F/5.0F/Common._rdpActivity.rdpCanvas.backstore.mbitmap.getHeight();
                	matrix1.postScale(fscaleX,fscaleY);
                	Bitmap dstbmp = Bitmap.createBitmap(Common._rdpActivity.rdpCanvas.backstore.mbitmap,
                										0,
                										0, 
                										Common._rdpActivity.rdpCanvas.backstore.mbitmap.getWidth(), 
                										Common._rdpActivity.rdpCanvas.backstore.mbitmap.getHeight(),
                										matrix1,
                										true);

                	info.appObjectData = new BitmapDrawable(dstbmp);
					androidRdp.handletoappbk.put(appHandle,info.appObjectData);
				}
				else{
			        Bitmap bitmapSrc = ((BitmapDrawable)(getResources().getDrawable(R.drawable.defaultapp))).getBitmap();  
					Matrix matrix1 = new Matrix();
					float fscaleX = swidth*4.0F/5.0F/bitmapSrc.getWidth();
                	float fscaleY = sheight*4.0F/5.0F/bitmapSrc.getHeight();
                	matrix1.postScale(fscaleX,fscaleY);
					Bitmap dstbmp = Bitmap.createBitmap(bitmapSrc,
														0,
														0, 
														bitmapSrc.getWidth(), 
														bitmapSrc.getHeight(),
														matrix1,
														true);

	                info.appObjectData = new BitmapDrawable(dstbmp);
				}
			}else{
				info.appObjectData = androidRdp.handletoappbk.get(appHandle);
			}
			Log.i(TAG,"onCreate--ID--"+info.appID);
			Log.i(TAG,"onCreate--appName--"+info.appName);
			// The AppInfo stored under "image" carries both the appID and the thumbnail.
			map.put("image", info);
			map.put("text", androidRdp.contents.get(i).get("CONTENT"));
			
			adapter.addObject(map); 
		}

        movieLayout.setAdapter(adapter);
        
    }

    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	movieLayout = (MovieLayout)findViewById(R.id.movieLayout);
        	int handle = msg.what;
        	// -1 means no tile has that handle, so the message is ignored; otherwise the adapter
        	// entry and the child view at the same position are removed together to keep them
        	// aligned.
        	int nPos = adapter.getPositionByHandle(handle);
        	if(nPos != -1)
        	{
        		adapter.delObject(nPos);
        		movieLayout.removeViewAt(nPos);
        		// Closing the last application ends the screen with RESULT_OK and the launching
        		// Intent as result data.
        		if(adapter.list.size() == 0){
        			Toast.makeText(CustomDialogActivity.this, R.string.noappavailable, Toast.LENGTH_SHORT).show();
    				setResult(RESULT_OK, getIntent());
    				finish();
    			}
        	}
        }
    };

	@Override
	protected void onStart() {
    	selfstate= 1;
		super.onStart();
	}

	@Override
	protected void onRestart() {
    	selfstate= 1;
		super.onRestart();
	}

	@Override
	protected void onResume() {
    	selfstate= 1;
		super.onResume();
	}

	@Override
	protected void onPause() {
    	selfstate= 2;
		super.onPause();
	}

	@Override
	protected void onStop() {
    	selfstate= 3;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
    	selfstate= 0;
		super.onDestroy();
	}
    
	
	  
}
