/*
 * Launcher activity with no UI. It finishes at once if iScan_Service already runs. Otherwise it
 * may run a one-time RFID check on first install, starts the service when the device's app-code
 * property matches, and finishes in every case.
 */
package com.android.auto.iscan.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;

import com.android.auto.iscan.iScan_Service;
import com.android.iscan.auto.utility.Log;
import com.android.iscan.auto.utility.Variable;

import java.util.List;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean workYes = isServiceWork(StartActivity.this,"com.android.auto.iscan.iScan_Service");  
		if(workYes)
		{
		    finish();
		}
		else
		{
			String deviceCode =  SystemProperties.get("persist.idata.device.code", "");
			Log.d("012","" +deviceCode); 
			Log.d("012","" +Variable.getInstance(this).GetFirstInstall()+ deviceCode.equals("KB2A5V100")+ Variable.getInstance(this).GetRfidState());
		    // The RFID check runs only on the first launch after install, only when the device
		    // code is not KB2A5V100 and only while RFID is still off. The flag is cleared
		    // afterwards, so later launches skip the check.
		    if( Variable.getInstance(this).GetFirstInstall() && !deviceCode.equals("KB2A5V100") && !Variable.getInstance(this).GetRfidState() )
			{
		    	Variable.getInstance(this).CheckRfid();
		    	Variable.getInstance(this).SetFirstInstall(false);
			}
		    String strAppCode=SystemProperties.get("persist.idata.app.code", "");
		    if(strAppCode.equals("www.scanner-vendor.example")){
				try {
					// Waits 200 ms before starting the service; an interrupt is only printed, and
					// the start still happens.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		       Intent i = new Intent(this, iScan_Service.class);
		       startService(i);
		    }
		    finish();
		}
	}

	   public boolean isServiceWork(Context mContext,String serviceName) {  
	        boolean isWork = false;  
	         ActivityManager myManager = (ActivityManager) mContext  
	                        .getSystemService(Context.ACTIVITY_SERVICE);  
	         // Only the first 40 running services are fetched, so a match beyond that count is
	         // reported as not running. Matching compares the full class name.
	         List<ActivityManager.RunningServiceInfo> myList = myManager.getRunningServices(40);  
	         if (myList.size() <= 0) {  
                 return false;  
	         } 
	         for (int i = 0; i < myList.size(); i++) {  
	                 String mName = myList.get(i).service.getClassName();  
	                 if (mName.equals(serviceName)) {  
	                         isWork = true;  
	                         break;  
	                 }  
	         }  
	         return isWork;  
	 }  
}
