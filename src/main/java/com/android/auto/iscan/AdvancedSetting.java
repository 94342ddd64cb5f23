package com.android.auto.iscan;

import android.app.Activity;
import android.os.Bundle;

/**
 * The advanced settings screen, behind the password: shows AdvancesSettingFragment.
 */
public class AdvancedSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new AdvancesSettingFragment()).commit();
	}
}
