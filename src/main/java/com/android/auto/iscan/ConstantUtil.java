/*
 * Holds the shared string constants: intent action names, the service and package names,
 * SharedPreferences file names and mode, and the preference keys that the settings fragments
 * compare against getKey(). The key strings must match the keys declared in the preference XML
 * resources exactly, because findPreference and the key comparisons in the fragments look them up
 * by their text.
 */
package com.android.auto.iscan;

import android.content.Context;

public class ConstantUtil {
	/**
	 * Action names for intents. AdvancesSettingFragment also uses KEY_SHOW_APP_NOTICEICON as the
	 * extra name carrying the Boolean it sends when the notice checkbox changes.
	 */
	public static final String KEY_SHOW_APP_ICON = "android.intent.action.SHOWAPPICON";
	public static final String KEY_SHOW_APP_NOTICEICON = "android.intent.action.SHOWNOTICEICON";

	/**
	 * Scanner control actions, with each one's purpose given in its trailing comment. A sender and
	 * a receiver must use the identical string for a broadcast to be delivered.
	 */
	public static final String KEY_BARCODE_STARTSCAN_ACTION = "android.intent.action.BARCODESTARTSCAN";// 扫描消息
	public static final String KEY_BARCODE_STOPSCAN_ACTION = "android.intent.action.BARCODESTOPSCAN";// 扫描消息
	public static final String KEY_BARCODE_ENABLE_ACTION = "android.intent.action.BARCODESCAN";// 条码使能控制
	public static final String KEY_RFIDSCAN_ACTION = "android.intent.RFIDSCAN";// RFID使能控制
	public static final String KEY_BEEP_ACTION = "android.intent.action.BEEP";// 蜂鸣器控制
	public static final String KEY_VIBRATE_ACTION = "android.intent.action.VIBRATE";// 震动控制
	public static final String KEY_POWER_ACTION = "android.intent.action.POWER";// 电源输出控制
	public static final String KEY_OUTPUT_ACTION = "android.intent.action.BARCODEOUTPUT";// 广播输出控制
	public static final String KEY_ENTER_ACTION = "android.intent.action.ADDKEY";// 输出带回车
	public static final String KEY_UNLOCK_SCAN_ACTION = "android.intent.action.BARCODEUNLOCKSCANKEY";// 解锁物理按键扫描
	public static final String KEY_LOCK_SCAN_ACTION = "android.intent.action.BARCODELOCKSCANKEY";// 锁定物理按键扫描
	public static final String KEY_BARCODCONFIG_ACTION = "com.android.auto.iscan.barcodeconfig";
	public static final String KEY_CAMERAOPENE_ACTION = "com.android.iScan.rearCameraOpen";// 打开后摄像头
	public static final String KEY_CAMERACLOSE_ACTION = "com.android.iScan.rearCameraClose";// 关闭后摄像头
	/**
	 * Two distinct scan key event action names. According to its comment, KEY_RECEIVER_ACTION is
	 * registered to receive scan messages.
	 */
	public static final String KEY_RECEIVER_ACTION = "com.idatachina.SCANKEYEVENT";				 // 注册手机本地服务广播消息，接收扫描消息
	public static final String KEY_SCAN_KEYMESSAGE = "com.kaicom.SCANKEYEVENT";
	public static final String KEY_DECODE_METHOD_ACTION = "android.intent.action.DECODEMETHOD";// 读条码方式
	/**
	 * The package name and the fully qualified class name of iScan_Service, for addressing the
	 * service by name.
	 */
	public static final String ISCAN_PACKGE_NAME = "com.android.auto.iscan";
	public static final String ISCAN_SERVER_NAME = "com.android.auto.iscan.iScan_Service";
	public static final String ISCAN_BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
	public static final String ISCAN_EXIT_ACTION = "com.android.iScan.antoExit";
	public static final String ISCAN_FIRST_INSTALL = "iscan_first_install";
	public static final String KEY_SHOWNOTIFICATION_ACTION = "com.android.auto.iscan.show.notification";
	public static final String KEY_SHOWISCANUI = "com.android.auto.iscan.show_setting_ui";

	public static final String RFID_ISOK = "rfid_ok";// RFID标志
	public static final String RFID_AS3911 = "RFID_AS3911";// RFID标志

	// 设置保存权限为本应用私有模式
	public static int XML_MODE = Context.MODE_PRIVATE;
	/**
	 * Names for the old and new config markers and for the config file. XML_MODE above is a
	 * non-final static, so any code may reassign it, and PrefsFragment passes it to
	 * setSharedPreferencesMode.
	 */
	public static final String BARCODE_OLD_CONFIG = "iscan_old_config";
	public static final String BARCODE_NEW_CONFIG = "iscan_new_config";
	public static final String ISCAN_XML_NAME = "iscan_config";

	/**
	 * Keys of the main settings screen, which PrefsFragment matches both through findPreference
	 * and through equals(). Renaming a key requires the same change in the preference XML.
	 */
	public static final String key_barcode = "key_barcode";
	public static final String key_rfid = "key_rfid";
	public static final String key_beep = "key_beep";
	public static final String key_vibrate = "key_vibrate";
	public static final String key_broadcast = "key_broadcast";
	public static final String key_enter = "key_enter";
	public static final String key_method = "key_method";
	public static final String key_auto = "key_auto";
	public static final String key_power = "key_power";
	public static final String key_continus_scan = "key_continus_scan";
	public static final String key_light = "key_light";
	public static final String key_setting = "key_setting";
	public static final String key_about = "key_about";
	public static final String key_exit = "key_exit";
	public static final String key_app_icon = "key_app_icon";

	// advances setting
	public static final String key_barcode_prefixtext = "key_barcode_prefixtext";// 更新显示
	/**
	 * Keys of the advanced screen. AdvancesSettingFragment compares against key_enable_code,
	 * key_scan_test, key_reset, key_notice and key_interval_time. It binds its fields with literal
	 * strings of the same text, so both must change together.
	 */
	public static final String key_barcode_suffixtext = "key_barcode_suffixtext";// 更新显示
	public static final String key_rfid_prefixtext = "key_rfid_prefixtext";// 更新显示
	public static final String key_rfid_suffixtext = "key_rfid_suffixtext";// 更新显示
	public static final String key_interval_time = "key_interval_time";// 更新显示
	public static final String key_filter_character = "key_filter_character";// 更新显示
	public static final String key_enable_code = "key_enable_code";// 启用条码设置列表模式
	public static final String key_enable_scan = "key_enable_scan";// 启用应用扫描
	public static final String key_notice = "key_notice";// 启用通知模式
	public static final String key_reset = "key_reset";// 恢复默认设置
	public static final String key_scan_test = "key_scan_test";// 启动扫描测试模块
}
