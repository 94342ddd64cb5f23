/*
 * Forwards screen and rear-camera events to the shared listener as setPara codes with value 0:
 * screen on is 15, screen off 16, camera open 17 and camera close 18.
 */
package com.android.auto.iscan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.iscan.auto.utility.Log;

public class SystemBroadcastReceiver extends BroadcastReceiver {
	
	SettingSelectListener mListen = null;
	public SystemBroadcastReceiver(SettingSelectListener Listen) {
		mListen = Listen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		Log.d("012","Action:"+action);
		// Only these four actions reach the listener; the registered barcode-config action matches
		// a branch with no body.
		if(action.equals(Intent.ACTION_SCREEN_ON))
		{
			mListen.setPara(15, 0);
		}
		else if(action.equals(Intent.ACTION_SCREEN_OFF))
		{
			mListen.setPara(16, 0);
		}
		else if (action.equals("com.android.auto.iscan.barcodeconfig")) {
			
		}
		else if (action.equals("com.android.iScan.rearCameraOpen")) {
			 mListen.setPara(17, 0);
		} 
		else if (action.equals("com.android.iScan.rearCameraClose")) 
		{
			mListen.setPara(18, 0);
		}
	}
}
