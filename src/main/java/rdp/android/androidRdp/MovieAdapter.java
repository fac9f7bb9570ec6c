/*
 * Feeds a list view with one row per entry of list, where each entry maps "image" to an AppInfo
 * and "text" to the label. getView inflates a fresh row and shows the AppInfo's appObjectData as
 * the image background, with the label cut to 12 characters. It also wires the row's close button
 * to call rdpjni.cyimeCloseWnd with that row's appID and then send a message to
 * CustomDialogActivity's handler. getPositionByHandle finds a row by AppInfo.appID.
 */
package rdp.android.androidRdp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.talririo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MovieAdapter  extends BaseAdapter{

    private Context context;
    private static final String TAG = "MovieAdapter";
    public List<Map<String,Object>> list;
    int cbid;
    public MovieAdapter(Context context){
        this.context = context; 
        list = new ArrayList<Map<String,Object>>();
    }

    @Override
    public int getCount() {
        Log.i(TAG, "getCount" + list.size());
        return list.size();
    }

    @Override
    public Map<String, Object> getItem(int location) {
        return list.get(location);        
    }

    @Override
    public long getItemId(int position) {        
        return position;
    }
    
    /**
     * Unlike addObject, this does not call notifyDataSetChanged, so the caller has to refresh the
     * view.
     */
    public void delObject(int location){
        list.remove(location);
    }
    
    public void addObject(Map<String,Object> object){
        Log.i(TAG, "addObject" + list.size());
        list.add(object);       
        this.notifyDataSetChanged();
    }
    
    /**
     * Searches linearly, comparing each row's appID with handle; it returns the first matching
     * index, or -1 when none matches, including on an empty list.
     */
    public int getPositionByHandle(int handle ){
    	   	
    int i = 0;
    for (i= 0;i < list.size(); i++)
    	{
    	  AppInfo appInfo = (AppInfo)this.getItem(i).get("image");
    	  if (appInfo.appID == handle)
    	  {
    		  return i;
    	  }    	  
    	}
        return -1;
    }

    @Override
    public View getView(final int location, View convertView, ViewGroup parent) {
            Map<String,Object> appList = list.get(location);            
            AppInfo appInfo = (AppInfo)appList.get("image");
            // cbid ends up holding the appID of whichever row was built last.
            cbid = appInfo.appID; 
            // each row's close button closes the window of its own item
            final int appId = appInfo.appID;
            // A second inflated copy of the row layout, not the one displayed, is sent as the
            // message object, with appId as the message's what code.
            final View msgview = LayoutInflater.from(context).inflate(R.layout.movie, null);
            
            View view = LayoutInflater.from(context).inflate(R.layout.movie, null);
            
            
        ImageView imagebutton = (ImageView)view.findViewById(R.id.closeapp_button);
			imagebutton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					try {
						rdpjni.cyimeCloseWnd(appId);
						// The window close call runs first; the message to CustomDialogActivity
						// follows only if cyimeCloseWnd does not throw.
						Message msg = CustomDialogActivity.self.mHandler.obtainMessage(appId, msgview);
						
						Log.i(TAG, "onClick" + appId);
						CustomDialogActivity.self.mHandler.sendMessage(msg);						
					} catch (Exception e) {						
						e.printStackTrace();
					}				
					
				}
			});     
        ImageView image = (ImageView)view.findViewById(R.id.movie_image);
        TextView textView = (TextView)view.findViewById(R.id.movie_text);        
        // appObjectData must be a Drawable, or the cast throws.
        image.setBackgroundDrawable((Drawable)appInfo.appObjectData);
        String str = appList.get("text").toString();
        
        // Labels longer than 12 characters keep their first 12 and get ".." appended, so
        // "Calculator Pro" becomes "Calculator P..".
        if(str.length() > 12){
        	str = str.substring(0, 12);
        	textView.setText(str + "..");
        }else{
        	textView.setText(str);
        }         
       
        return view;
    }

   
}
