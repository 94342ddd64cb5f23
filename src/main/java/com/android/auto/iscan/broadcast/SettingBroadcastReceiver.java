/*
 * Applies scanner settings sent by broadcast. Each handled value action reads an extra whose key
 * is the action name itself, stores the value through Variable, then reports it to the shared
 * listener with a fixed setPara code. Scan start and stop carry no value and are gated by the
 * scan-key lock flag. The lock and unlock actions set that flag without notifying the listener.
 */
package com.android.auto.iscan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.iscan.auto.utility.Variable;

public class SettingBroadcastReceiver extends BroadcastReceiver {

	SettingSelectListener mListen = null;
	public SettingBroadcastReceiver(SettingSelectListener Listen) {
		mListen = Listen;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("android.intent.action.BARCODESCAN")) {
			// A missing extra leaves barcode scanning on; RFID, beep, vibrate and power below
			// default to off instead.
			boolean m_key_barcodescan = intent.getBooleanExtra(
					"android.intent.action.BARCODESCAN", true);
			Variable.getInstance(context).SetBarcodeState(m_key_barcodescan);
			mListen.setPara(0, m_key_barcodescan);
		} else if (action.equals("android.intent.RFIDSCAN")) {
			boolean m_key_rfidscan = intent.getBooleanExtra(
					"android.intent.RFIDSCAN", false);
			Variable.getInstance(context).SetRfidState(m_key_rfidscan);
			mListen.setPara(1, m_key_rfidscan);
		} else if (action.equals("android.intent.action.BARCODESTARTSCAN")) {
			// While the scan key is locked, neither code 13 nor code 14 reaches the listener,
			// until BARCODEUNLOCKSCANKEY sets the flag again.
			if (Variable.getInstance(context).GetKeyScanEnable()) {
				mListen.setPara(13, 0);
			}
		} else if (action.equals("android.intent.action.BARCODESTOPSCAN")) {
			if (Variable.getInstance(context).GetKeyScanEnable()) {
				mListen.setPara(14, 0);
			}
		} else if (action.equals("android.intent.action.BARCODELOCKSCANKEY")) {
			Variable.getInstance(context).SetKeyScanEnable(false);
		} else if (action.equals("android.intent.action.BARCODEUNLOCKSCANKEY")) {
			Variable.getInstance(context).SetKeyScanEnable(true);
		} else if (action.equals("android.intent.action.BEEP")) {
			boolean m_key_beep = intent.getBooleanExtra(
					"android.intent.action.BEEP", false);
			Variable.getInstance(context).SetBeepState(m_key_beep);
			mListen.setPara(3, m_key_beep);
		} else if (action.equals("android.intent.action.VIBRATE")) {
			boolean m_key_vibrate = intent.getBooleanExtra(
					"android.intent.action.VIBRATE", false);
			Variable.getInstance(context).SetVibrateState(m_key_vibrate);
			mListen.setPara(4, m_key_vibrate);
		} else if (action.equals("android.intent.action.BARCODEOUTPUT")) {
			// Output mode arrives as an int and is reduced to a flag: 0 or a missing extra gives
			// false, and any other value, such as 1 or 2, gives true.
			int m_key_output = intent.getIntExtra(
					"android.intent.action.BARCODEOUTPUT", 0);
			boolean broadcast_state=false;
			if (m_key_output != 0) {
				broadcast_state=true;
			}
			Variable.getInstance(context).SetBroadcastState(broadcast_state);
			mListen.setPara(2, broadcast_state);
		} else if (action.equals("android.intent.action.POWER")) {
			boolean m_key_power = intent.getBooleanExtra(
					"android.intent.action.POWER", false);
			Variable.getInstance(context).SetPowerState(m_key_power);
			mListen.setPara(6, m_key_power);
		} else if (action.equals("android.intent.action.ADDKEY")) {
			// The extra key and the decode method are stored as strings, so a missing extra saves
			// "1" while the listener gets the int 1.
			int m_key_state = intent.getIntExtra(
					"android.intent.action.ADDKEY", 1);
			Variable.getInstance(context).SetkeyAdd(String.valueOf(m_key_state));
			mListen.setPara(5, m_key_state);
		} else if (action.equals("android.intent.action.DECODEMETHOD")) {
			int m_method_state = intent.getIntExtra(
					"android.intent.action.DECODEMETHOD",1);
			Variable.getInstance(context).SetkeyMethod(String.valueOf(m_method_state));
			mListen.setPara(7, m_method_state);
		}
	}
}
