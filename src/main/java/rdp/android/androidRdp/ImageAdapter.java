/*
 * Adapter for a gallery of thumbnails saved in the app's private files directory under names of
 * the form "<id>_gallery.bmp". The constructor scans that directory once, filling list with the
 * files and images with their paths in the same order, so a position indexes both. Each view
 * decodes its bitmap from disk and shows a delete button that records the id in sel_app_id,
 * dismisses the application dialog and passes the id to rdpjni.cyimeCloseWndProcess.
 */
package rdp.android.androidRdp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.api.talririo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter { 

    private Context ctx;
	/**
	 * Id from the last delete tap; -1 until one happens.
	 */
	public int sel_app_id = -1;
	public ArrayList<String> images; 
	public  ArrayList<File> list;
	 public String savepath; 
 
    public ImageAdapter(Context c) { 
        ctx = c;
        images = new ArrayList<String>();
        list = new ArrayList<File>();
		savepath = c.getFilesDir().getAbsolutePath();
		Log.i("imag path",savepath);
		initImages();
    }
    
    
    // collect all *_gallery.bmp files directly under root into list
    public void getAllFiles(File root){

		// listFiles returns null when root is not a readable directory, and then nothing is added;
		// subdirectories are skipped, not searched.
		File files[] = root.listFiles();

		if(files != null){

			for(File f:files){
				if(true == f.isDirectory()){

				}else{
    				String name = f.getName();
    				// The text from the last underscore must be exactly "_gallery.bmp", so
    				// "7_gallery.bmp" matches but "7_gallery.bmp.old" does not.
    				if((name.lastIndexOf("_gallery.bmp") != -1) && (name.substring(name.lastIndexOf("_"),name.length()).equals("_gallery.bmp")))
    				{
    					list.add(f);
    				}
				}
			}
		}
    }
    
    public void initImages(){
    	 String filename;
    	getAllFiles(new File(savepath));
		Log.i("lizesize",list.size()+"");
    	for(int i = 0;i < list.size();i++)
		{
			String filepath = list.get(i).toString();
			filename = filepath.substring(filepath.lastIndexOf("/")+1,filepath.length());
			
			// Repeats the suffix test getAllFiles already passed, so every list entry is added and
			// images stays the same length as list, which getCount relies on.
			if(filename.substring(filename.lastIndexOf("_"),filename.length()).equals("_gallery.bmp"))
			{
				images.add(filepath);
				Log.i("images",filepath);
			}
		}
    }
    
    
    
    void getImages()
    {
    	
    }
    @Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		Log.i("position getItem",arg0+"");
		return images.get(arg0);
	}

	// the item id is the numeric prefix of the "<id>_gallery.bmp" file name
	@Override
	public long getItemId(int arg0) {
		String str_filepath;
		int ID;
		String filename;
		Log.i("position getItemId",arg0+"");
		str_filepath = images.get(arg0);
		filename = str_filepath.substring(str_filepath.lastIndexOf("/")+1,str_filepath.length());
		// The id is the text before the last underscore, e.g. "42_gallery.bmp" gives 42; a
		// non-numeric prefix makes parseInt throw NumberFormatException.
		ID = Integer.parseInt(filename.substring(0,filename.lastIndexOf("_")));
		return ID;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		String str_filepath;
		int id;
		String filename;
		str_filepath = images.get(arg0).toString();

		filename = str_filepath.substring(str_filepath.lastIndexOf("/")+1,str_filepath.length());

		Log.i("getView filename",filename);
		Log.i("getView position",arg0+"");
		
		id = Integer.parseInt(filename.substring(0,filename.lastIndexOf("_")));
		Log.i("getView id",id+"");
		
		LayoutInflater mInflater= LayoutInflater.from(ctx);
		// A fresh item view is inflated on every call; the recycled view passed in arg1 is not
		// reused.
		View itemView = mInflater.inflate(R.layout.gallery_image,null);
		ImageView view_del = (ImageView) itemView.findViewById(R.id.gallery_image_del);
		view_del.setImageResource(R.drawable.delete);

		ImageView view = (ImageView) itemView.findViewById(R.id.gallery_image);
		// 设置ImageView对象 
		if (view == null) { 
		    view = new ImageView(ctx); 
        } 
		InputStream is = null;
		try {
			is = ctx.openFileInput(filename);
		} catch (FileNotFoundException e1) {
			Log.i("FileNotFoundException","file is not exist");
			e1.printStackTrace();
		}
		BufferedInputStream bis = new BufferedInputStream(is);
		Bitmap bm = BitmapFactory.decodeStream(bis);
		 try {
			bis.close();
			if (is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		view.setImageBitmap(bm);
        // 设置显示比例类型 
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);          
        itemView.setBackgroundColor(Color.LTGRAY); 
        // Each tile is fixed at 120 by 120 pixels inside the Gallery.
        itemView.setLayoutParams(new Gallery.LayoutParams(120, 120)); 
        view_del.setOnClickListener(new android.view.View.OnClickListener(){
        	@Override
        	public void onClick(View arg0){
        		sel_app_id = id;
        		Log.i("del_app_id",sel_app_id+"");
        		File file;
        		Log.i("path",ctx.getFilesDir().getAbsolutePath()+"id="+sel_app_id);
        		file = new File(ctx.getFilesDir().getAbsolutePath()+File.separator+id+"_gallery.bmp");
        		// The dialog is dismissed before the close request, and the tile is not removed
        		// from list or images here.
        		Common._rdpActivity.dlgAppWins.dismiss();
        		rdpjni.cyimeCloseWndProcess(sel_app_id);
        	}
        });
        return itemView; 
	}


}
