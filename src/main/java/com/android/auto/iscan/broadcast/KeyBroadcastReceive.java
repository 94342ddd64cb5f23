/*
 * Handles service-exit, settings-UI and icon-visibility broadcasts. Icon changes are saved through
 * Variable and passed to the shared listener as setPara codes 11 and 10.
 */
package com.android.auto.iscan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.auto.iscan.iScan_Service;
import com.android.iscan.auto.settings.BarcodeSetting;
import com.android.iscan.auto.utility.Log;
import com.android.iscan.auto.utility.Variable;

public class KeyBroadcastReceive extends BroadcastReceiver {

	SettingSelectListener mListen=null;
	public KeyBroadcastReceive(SettingSelectListener Listen) {
		mListen=Listen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		Log.d("012","action:"+action);
		// Stops iScan_Service directly through the context rather than through the listener.
		if (action.equals("com.android.iScan.antoExit")) {
			Intent i = new Intent(context,iScan_Service.class);
			context.stopService(i);
		} else if (action.equals("com.android.auto.iscan.show_setting_ui")) {
			// The settings screen opens only while the notice icon is enabled. NEW_TASK is
			// required because a receiver's context has no activity task.
			if(Variable.getInstance(context).GetNoticeIconState()){
				Intent i = new Intent(context,BarcodeSetting.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		} else if (action.equals("android.intent.action.SHOWAPPICON")) {
			// The app icon defaults to hidden when the extra is missing, while the notice icon
			// below defaults to shown.
			boolean m_key_icon = intent.getBooleanExtra("android.intent.action.SHOWAPPICON", false);
			Variable.getInstance(context).SetAppIconState(m_key_icon);
			mListen.setPara(11, m_key_icon);
		}
		else if (action.equals("android.intent.action.SHOWNOTICEICON")) {
			boolean m_key_notice = intent.getBooleanExtra("android.intent.action.SHOWNOTICEICON", true);
			Variable.getInstance(context).SetNoticeIconState(m_key_notice);
			mListen.setPara(10, m_key_notice);
		}
	}
}
