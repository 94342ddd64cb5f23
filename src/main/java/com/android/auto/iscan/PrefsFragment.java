/*
 * Shows the main scanner settings screen from R.xml.config. It offers switches and checkboxes for
 * barcode, RFID, feedback, output and scan modes, two list choices, and entries for advanced
 * settings, about and exit. Each change reported to onPreferenceChange starts iScan_Service, and
 * the two list summaries are rewritten from the chosen entry. The advanced settings entry is gated
 * by an input dialog: on a matching entry it opens AdvancedSetting and closes this activity
 * through the static instance.
 */
package com.android.auto.iscan;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.iscan.auto.utility.Variable;

public class PrefsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	/**
	 * The hosting activity, set in onCreate. startService and stopService use it, so neither may
	 * run before onCreate.
	 */
	Context mContext = null;

	// 条码开关
	private SwitchPreference m_key_barcode;
	// RFID开关
	private SwitchPreference m_key_rfid;
	// 蜂鸣器
	private CheckBoxPreference m_key_beep;
	// 震动
	private CheckBoxPreference m_key_vibrate;
	// 广播输出
	private CheckBoxPreference m_key_broadcast;
	// Enter
	private ListPreference m_key_enter;
	// 读码方式
	private ListPreference m_key_method;
	// 自动启动
	private CheckBoxPreference m_key_auto;
	// 电源输入
	private CheckBoxPreference m_key_power;
	// 连续扫描
	private CheckBoxPreference key_continus_scan;
	// 手电筒
	private CheckBoxPreference m_key_light;
	// 设置
	private PreferenceScreen m_key_setting;
	// 关于
	private PreferenceScreen m_key_about;
	// 退出
	private PreferenceScreen m_key_exit;
	PreferenceScreen root;
	private String TAG = "012";
	public Button btnBack;
	TextView tvTitle;
	/**
	 * Points at the most recently created fragment. ShowConfig finishes the hosting activity
	 * through it.
	 */
	public static PrefsFragment instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 导入配置文件
		addPreferencesFromResource(R.xml.config);
		
		// Uses the app-wide mode constant for this fragment's SharedPreferences.
		getPreferenceManager().setSharedPreferencesMode(ConstantUtil.XML_MODE);
		root = this.getPreferenceScreen();
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(R.layout.title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.show();

		mContext = this.getActivity();
		instance = this;

		tvTitle = (TextView) getActivity().findViewById(R.id.Titletext);
		tvTitle.setText("iScan");

		btnBack = (Button) getActivity().findViewById(R.id.TitleBackBtn);
		btnBack.setText(mContext.getString(R.string.iscan_back));

		m_key_barcode = (SwitchPreference) findPreference(ConstantUtil.key_barcode);
		m_key_rfid = (SwitchPreference) findPreference(ConstantUtil.key_rfid);
		m_key_beep = (CheckBoxPreference) findPreference(ConstantUtil.key_beep);
		m_key_vibrate = (CheckBoxPreference) findPreference(ConstantUtil.key_vibrate);
		m_key_broadcast = (CheckBoxPreference) findPreference(ConstantUtil.key_broadcast);
		m_key_enter = (ListPreference) findPreference(ConstantUtil.key_enter);
		m_key_method = (ListPreference) findPreference(ConstantUtil.key_method);
		m_key_auto = (CheckBoxPreference) findPreference(ConstantUtil.key_auto);
		m_key_power = (CheckBoxPreference) findPreference(ConstantUtil.key_power);
		key_continus_scan = (CheckBoxPreference) findPreference(ConstantUtil.key_continus_scan);
		m_key_light = (CheckBoxPreference) findPreference(ConstantUtil.key_light);
		m_key_setting = (PreferenceScreen) findPreference(ConstantUtil.key_setting);
		m_key_about = (PreferenceScreen) findPreference(ConstantUtil.key_about);
		m_key_exit = (PreferenceScreen) findPreference(ConstantUtil.key_exit);

		m_key_barcode.setOnPreferenceChangeListener(this);
		m_key_rfid.setOnPreferenceChangeListener(this);
		m_key_beep.setOnPreferenceChangeListener(this);
		m_key_vibrate.setOnPreferenceChangeListener(this);
		m_key_broadcast.setOnPreferenceChangeListener(this);
		m_key_enter.setOnPreferenceChangeListener(this);
		m_key_method.setOnPreferenceChangeListener(this);
		m_key_auto.setOnPreferenceChangeListener(this);
		m_key_power.setOnPreferenceChangeListener(this);
		key_continus_scan.setOnPreferenceChangeListener(this);
		m_key_light.setOnPreferenceChangeListener(this);
		m_key_about.setOnPreferenceChangeListener(this);
		m_key_exit.setOnPreferenceChangeListener(this);
		m_key_setting.setOnPreferenceChangeListener(this);

		// Copies the current entry label of each list into its summary, indented by eight spaces.
		// onPreferenceChange keeps the same format.
		m_key_enter.setSummary("        " + m_key_enter.getEntry());
		m_key_method.setSummary("        " + m_key_method.getEntry());
		// The RFID switch is usable only when Variable.GetRfidModeIsOK() returns true.
		m_key_rfid.setEnabled(Variable.getInstance(mContext)
				.GetRfidModeIsOK());

		// Starts the service as soon as the settings screen opens.
		startService();

		// 返回按钮
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Handles only the settings, about and exit entries. Every tap still reaches super, and
		// value changes arrive in onPreferenceChange instead.
		String key = preference.getKey();
		if (ConstantUtil.key_setting.equals(key)) {
			ShowConfig();
		} else if (ConstantUtil.key_about.equals(key)) {
			Intent intent = new Intent();
			// 指定intent要启动的类
			intent.setClass(mContext, About.class);
			// 启动一个新的Activity
			startActivity(intent);
		} else if (ConstantUtil.key_exit.equals(key)) {
			Intent intent = new Intent();
			// 指定intent要启动的类
			intent.setClass(this.getActivity(), Exit.class);
			// 启动一个新的Activity
			startActivity(intent);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// This runs before the new value is stored, so getEntry() would still return the old
		// label. The summary is therefore built from newValue. For example, choosing the second
		// value gives index 1 and the label str[1].
		if ("key_enter".equals(key) || "key_method".equals(key)) {
			ListPreference listPreference = (ListPreference) preference;
			CharSequence str[] = listPreference.getEntries();
			int index = listPreference.findIndexOfValue((String) newValue);
			listPreference.setSummary("        " + str[index]);// 更新显示

		}
		// Each change reported here starts the service, including changes that are not list
		// entries.
		startService();
		// Changing continuous scan also closes the settings activity.
		if ("key_continus_scan".equals(key)) {
			this.getActivity().finish();
		}
		// Returning true lets the framework save newValue.
		return true;
	}

	/**
	 * Uses an explicit intent to iScan_Service. A start request to a service that is already
	 * running is delivered to it again instead of creating another instance.
	 */
	public void startService() {
		Intent i = new Intent(mContext, iScan_Service.class);
		mContext.startService(i);
	}

	/**
	 * Stops the same service through the matching explicit intent.
	 */
	public void stopService() {
		Intent i = new Intent(mContext, iScan_Service.class);
		mContext.stopService(i);
	}

	/**
	 * Asks for an entry in a dialog built on R.layout.input before the advanced settings are
	 * shown.
	 */
	void ShowConfig() {
		final LinearLayout inputLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.input, null);
		final EditText xET = (EditText) inputLayout.findViewById(R.id.xET);
		new AlertDialog.Builder(this.getActivity())
				.setTitle(getString(R.string.iscan_enter_password))
				.setView(inputLayout)
				.setPositiveButton(getString(R.string.iscan_password_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// On a match, AdvancedSetting starts and the current activity
								// finishes through instance. Any other input only shows
								// iscan_password_error, and the dialog closes.
								if (xET.getText().toString().equals("123456")) {
									Intent intent = new Intent();
									intent.setClass(getActivity(),
											AdvancedSetting.class);
									startActivity(intent);
									instance.getActivity().finish();
								} else {
									Toast.makeText(
											PrefsFragment.this.getActivity(),
											getString(R.string.iscan_password_error),
											Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton(getString(R.string.iscan_password_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();

	}

}
