/*
 * Hosts three tabs, each launching its own activity: the task list, finished records and failed
 * records, added in that order so tab indexes 0, 1 and 2 match them. The tab shown first comes
 * from the shared IboxConstants.TabIndex, which onDestroy resets to 0 so a later launch opens the
 * first tab unless that value is set again.
 */
package com.talririo.ibox;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.api.talririo.R;

public class TransferTab extends TabActivity {
	private static final String MY_TAG1 = "Tag1";
	private static final String MY_TAG2 = "Tag2";
	private static final String MY_TAG3 = "tab3";
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Must run before any content is set up, so it sits ahead of building the tabs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		TabHost tabHost = getTabHost();  
			// Add first tab
		Intent mIntent = new Intent(this, TaskControl.class);
		tabHost.addTab(tabHost.newTabSpec(MY_TAG1)
			.setIndicator(getResources().getString(R.string.tasklist))
			.setContent(mIntent));
			
			// Add second tab
		mIntent = new Intent(this, RecordList.class);
		TabHost.TabSpec spec2 = tabHost.newTabSpec(MY_TAG2);
		spec2.setIndicator(getResources().getString(R.string.finishedtask));
		spec2.setContent(mIntent);
		tabHost.addTab(spec2);
		
		mIntent = new Intent(this, FailedRecordList.class);
		TabHost.TabSpec specTransfer = tabHost.newTabSpec(MY_TAG3).setIndicator(getResources().getString(R.string.failedtask)).setContent(mIntent);
		
        tabHost.addTab(specTransfer);				
        tabHost.setCurrentTab(IboxConstants.TabIndex);	
	}
	@Override
	protected void onDestroy(){
		IboxConstants.TabIndex = 0;
		super.onDestroy();
	}
}
