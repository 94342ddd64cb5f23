/*
 * Hosts PrefsFragment as the activity's whole content, replacing whatever android.R.id.content
 * held.
 */
package com.android.iscan.auto.settings;

import android.app.Activity;
import android.os.Bundle;

import com.android.auto.iscan.PrefsFragment;

/**
 * The settings screen: shows PrefsFragment.
 */
public class BarcodeSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
	}
}
