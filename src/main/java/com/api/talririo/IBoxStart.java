/*
 * Entry screen that sets the Constants.startIBox flag and opens TalririoLogin, staying on the back
 * stack itself.
 */
package com.api.talririo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IBoxStart extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.startIBox = true;
		Intent intent = new Intent(this, TalririoLogin.class);
		startActivity(intent);
	}

}
