package com.android.auto.iscan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import com.android.auto.iscan.ConstantUtil;
import com.android.auto.iscan.iScan_Service;
import com.android.iscan.auto.utility.Variable;

/**
 * Auto start: starts iScan_Service after boot when key_auto is on, on the vendor's device only,
 * as StartActivity does.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConstantUtil.ISCAN_BOOT_ACTION.equals(intent.getAction())
				&& Variable.getInstance(context).GetAutoStartState()
				&& SystemProperties.get("persist.idata.app.code", "").equals("www.scanner-vendor.example")) {
			context.startService(new Intent(context, iScan_Service.class));
		}
	}
}
