/*
 * Registers three broadcast receivers on the given context, one for each group of actions. All
 * three share one SettingSelectListener, so every setting, key and system event ends up in the
 * same place.
 */
package com.android.auto.iscan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.auto.iscan.broadcast.KeyBroadcastReceive;
import com.android.auto.iscan.broadcast.SettingBroadcastReceiver;
import com.android.auto.iscan.broadcast.SettingSelectListener;
import com.android.auto.iscan.broadcast.SystemBroadcastReceiver;

/**
 * The public fields keep the receivers this class registered and stay null until
 * InitSettingReceiver runs.
 */
public class RegisterReceiver {

    public KeyBroadcastReceive _keyReceiver;
    public SystemBroadcastReceiver _SystemReceiver;
    public SettingBroadcastReceiver _IscanReceiver;

    private Context mContext;


    public RegisterReceiver(Context context) {
        mContext = context;
    }

    /**
     * Each call creates three new receivers and replaces the fields. Receivers from an earlier
     * call stay registered but are no longer referenced here.
     */
    public void InitSettingReceiver(SettingSelectListener listen) {
        _IscanReceiver = new SettingBroadcastReceiver(listen);
        // Scanner control actions go to SettingBroadcastReceiver: scan on or off, start and stop,
        // scan-key lock, beep, vibrate, output mode, power, extra key and decode method.
        IntentFilter _iscanfilter = new IntentFilter();
        _iscanfilter.addAction("android.intent.RFIDSCAN");
        _iscanfilter.addAction("android.intent.action.BARCODESCAN");
        _iscanfilter.addAction("android.intent.action.BARCODESTARTSCAN");
        _iscanfilter.addAction("android.intent.action.BARCODESTOPSCAN");
        _iscanfilter.addAction("android.intent.action.BARCODELOCKSCANKEY");
        _iscanfilter.addAction("android.intent.action.BARCODEUNLOCKSCANKEY");
        _iscanfilter.addAction("android.intent.action.BEEP");
        _iscanfilter.addAction("android.intent.action.VIBRATE");
        _iscanfilter.addAction("android.intent.action.BARCODEOUTPUT");
        _iscanfilter.addAction("android.intent.action.POWER");
        _iscanfilter.addAction("android.intent.action.ADDKEY");
        _iscanfilter.addAction("android.intent.action.DECODEMETHOD");
        mContext.registerReceiver(_IscanReceiver, _iscanfilter);

        _SystemReceiver = new SystemBroadcastReceiver(listen);
        // Screen on and off from the platform, plus the barcode-config action that ParameterConfig
        // sends and the two rear-camera actions.
        IntentFilter _sysfilter = new IntentFilter();
        _sysfilter.addAction(Intent.ACTION_SCREEN_OFF);
        _sysfilter.addAction(Intent.ACTION_SCREEN_ON);
        _sysfilter.addAction("com.android.auto.iscan.barcodeconfig");
        _sysfilter.addAction("com.android.iScan.rearCameraClose");
        _sysfilter.addAction("com.android.iScan.rearCameraOpen");
        mContext.registerReceiver(_SystemReceiver, _sysfilter);

        _keyReceiver = new KeyBroadcastReceive(listen);
        // Service exit, the settings UI, notice and app icon visibility, and two scan-key actions
        // go to KeyBroadcastReceive, which acts on only four of these six.
        IntentFilter _m_keyfilter = new IntentFilter();
        _m_keyfilter.addAction("com.android.iScan.antoExit");
        _m_keyfilter.addAction("com.android.auto.iscan.show_setting_ui");
        _m_keyfilter.addAction("android.intent.action.SHOWNOTICEICON");
        _m_keyfilter.addAction("android.intent.action.SHOWAPPICON");
        _m_keyfilter.addAction("android.intent.action.scankeyConfig");
        _m_keyfilter.addAction("com.android.intent.action.ScanKeyEvent");
        mContext.registerReceiver(_keyReceiver, _m_keyfilter);
    }
}
