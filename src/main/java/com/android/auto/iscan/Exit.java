package com.android.auto.iscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stops iScan_Service, as the antoExit broadcast does, and closes.
 */
public class Exit extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopService(new Intent(this, iScan_Service.class));
		finish();
	}
}
