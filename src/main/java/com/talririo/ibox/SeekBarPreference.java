/*
 * Edits two image compression settings in one dialog: a quality percent from 60 to 100 and a size
 * ratio from 10 to 100. Both are kept in the default shared preferences of
 * IboxConstants.ibox_configActivity under "quality" and "sizeratio". onBindDialogView loads the
 * stored values onto two 0 to 100 bars, and onProgressChanged relabels them as they move.
 * onDialogClosed writes the values back on confirm and updates the summary of the "compressArg"
 * preference. That activity must be set before the dialog opens.
 */
package com.talririo.ibox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.api.talririo.R;

public class SeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {
    private Context _context;
    private SeekBar qualitySeekBar = null;
    private SeekBar sizeSeekBar = null;
    
    private TextView qualityTitle = null;
    private TextView sizeTitle = null;
    
    public int quality = 0;
    public int size = 0;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }
    
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        qualitySeekBar = (SeekBar) view.findViewById(R.id.qualitySeekBar);
        sizeSeekBar = (SeekBar) view.findViewById(R.id.sizeSeekBar);
        
        qualityTitle = (TextView) view.findViewById(R.id.qualityTitle);
        sizeTitle = (TextView) view.findViewById(R.id.sizeTitle);
        
        qualitySeekBar.setOnSeekBarChangeListener(this);
        sizeSeekBar.setOnSeekBarChangeListener(this);
        
        // Defaults of 80 and 100 apply until a value has been saved.
        int quality = PreferenceManager.getDefaultSharedPreferences(IboxConstants.ibox_configActivity).getInt("quality", 80);
        int sizeRatio = PreferenceManager.getDefaultSharedPreferences(IboxConstants.ibox_configActivity).getInt("sizeratio", 100);
        
        // Maps the stored value to bar progress, rounded up so that the truncating inverse in
        // onDialogClosed gives the same value back (81 gives 53, and 53 gives 81). The default
        // quality 80 gives (80-60)*100/40 = 50; the default ratio 100 gives (100-10)*100/90 = 100.
        qualitySeekBar.setProgress(((quality - 60) * 100 + 39) / 40);
        sizeSeekBar.setProgress(((sizeRatio - 10) * 100 + 89) / 90);
        
        qualityTitle.setText(_context.getResources().getString(R.string.clarity)+quality+"%");
        sizeTitle.setText(_context.getResources().getString(R.string.size)+sizeRatio+"%");
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// Cancelling leaves the stored values and the summary unchanged.
    	if(positiveResult) {
    		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IboxConstants.ibox_configActivity).edit();
        
    		int newquality = qualitySeekBar.getProgress();
    		int newratio = sizeSeekBar.getProgress();

    		// Inverse of the mapping in onBindDialogView, truncated. Quality progress 50 gives
    		// 50*0.4 = 20, so quality 80. Ratio progress 45 gives 40.5, truncated to 40, so ratio
    		// 50.
    		newquality = (int)(newquality * 0.4) + 60;
    		newratio = (int)(newratio * 0.9) + 10;
    		
    		editor.putInt("quality", newquality);
            editor.putInt("sizeratio", newratio);
            editor.commit();
            
            String summary = "清晰度:" + newquality + "%" + "  尺寸:" + newratio + "%";
            
            // Looked up through the config activity, so the summary shown there reflects the
            // values just saved.
            SeekBarPreference seekbar = (SeekBarPreference)IboxConstants.ibox_configActivity.findPreference("compressArg");
            seekbar.setSummary(summary);
    	}
    	
        super.onDialogClosed(positiveResult);
    }
    
    /**
     * Reads both bars whichever one moved, so both labels stay current. Progress 33 shows as
     * 33*0.4 = 13.2, truncated to 13, plus 60, giving 73%.
     */
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        //Update the titles that show the current values
        
    	int newquality = qualitySeekBar.getProgress();
		int newratio = sizeSeekBar.getProgress();

		newquality = (int)(newquality * 0.4) + 60;
		newratio = (int)(newratio * 0.9) + 10;
		
		qualityTitle.setText("清晰度: " + newquality + "%");
		sizeTitle.setText("尺寸: " + newratio + "%");
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }
}
