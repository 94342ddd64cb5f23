package com.android.auto.iscan.broadcast;

/**
 * Takes the settings and commands that the receivers get as broadcasts, by code (see iScan_Service).
 */
public interface SettingSelectListener {
	void setPara(int code, boolean value);
	void setPara(int code, int value);
}
