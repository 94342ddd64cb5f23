/*
 * Shows the advanced scanner settings screen loaded from R.xml.setting and keeps each text entry's
 * summary in step with the value held by Variable. Tapping a text entry opens an input dialog. Its
 * OK handler validates the text, stores it through Variable.setCookieVariables under the
 * preference key, updates the summary and starts iScan_Service. The list, test and reset entries
 * instead open ParameterConfig, open BarcodeTest or restore the defaults. onCreate must run first,
 * because it binds the fields that every other method uses. The notice checkbox is the only entry
 * whose change is sent out as a broadcast.
 */
package com.android.auto.iscan;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.iscan.auto.utility.Variable;

import com.android.auto.iscan.barcodeconfig.BarcodeTest;
import com.android.auto.iscan.barcodeconfig.ParameterConfig;

import java.util.regex.Pattern;

public class AdvancesSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
	private PreferenceScreen key_barcode_prefixtext;// 更新显示
	private PreferenceScreen key_barcode_suffixtext;// 更新显示
	private PreferenceScreen key_rfid_prefixtext;// 更新显示
	private PreferenceScreen key_rfid_suffixtext;// 更新显示

	private PreferenceScreen key_interval_time;// 更新显示
	private PreferenceScreen key_filter_character;// 更新显示
	private PreferenceScreen key_enable_code;// 启用条码设置列表模式
	private PreferenceScreen key_reset;// 恢复默认设置
	private CheckBoxPreference m_key_notice;

	public Button btnBack;
	TextView tvTitle;
	/**
	 * Set to this fragment in onCreate, so it holds the most recently created instance.
	 */
	public static AdvancesSettingFragment instance = null;
	/**
	 * Matches only a whole run of digits, because ShowConfig calls matches(). For example, "1000"
	 * passes and "10a0" fails.
	 */
	Pattern pattern = Pattern.compile("[0-9]*");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 导入配置文件
		addPreferencesFromResource(R.xml.setting);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(R.layout.title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.show();
		instance = this;

		key_barcode_prefixtext = (PreferenceScreen) findPreference("key_barcode_prefixtext");
		key_barcode_suffixtext = (PreferenceScreen) findPreference("key_barcode_suffixtext");
		key_rfid_prefixtext = (PreferenceScreen) findPreference("key_rfid_prefixtext");
		key_rfid_suffixtext = (PreferenceScreen) findPreference("key_rfid_suffixtext");
		key_interval_time = (PreferenceScreen) findPreference("key_interval_time");
		key_filter_character = (PreferenceScreen) findPreference("key_filter_character");
		key_enable_code = (PreferenceScreen) findPreference("key_enable_code");
		key_reset = (PreferenceScreen) findPreference("key_reset");
		m_key_notice = (CheckBoxPreference) findPreference("key_notice");

		// Reads the stored texts from Variable so each summary shows the current value as soon as
		// the screen opens.
		InitSetSummary();

		key_barcode_prefixtext.setOnPreferenceChangeListener(this);
		key_barcode_suffixtext.setOnPreferenceChangeListener(this);
		key_rfid_prefixtext.setOnPreferenceChangeListener(this);
		key_rfid_suffixtext.setOnPreferenceChangeListener(this);
		key_interval_time.setOnPreferenceChangeListener(this);
		key_filter_character.setOnPreferenceChangeListener(this);
		key_enable_code.setOnPreferenceChangeListener(this);
		key_reset.setOnPreferenceChangeListener(this);
		m_key_notice.setOnPreferenceChangeListener(this);

		// 返回按钮
		btnBack = (Button) getActivity().findViewById(R.id.TitleBackBtn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
	}

	/**
	 * Copies the current prefix, suffix, interval and filter values from Variable into the
	 * summaries. It runs at creation and again after a reset, so the screen reflects the restored
	 * values. The interval read passes "1000", the same value that ResetBarcodeSetting stores.
	 */
	void InitSetSummary() {
		key_barcode_prefixtext.setSummary(Variable.getInstance(getActivity()).GetBarcodePrefixText());
		key_barcode_suffixtext.setSummary(Variable.getInstance(getActivity()).GetBarcodeSuffixText());
		key_rfid_prefixtext.setSummary(Variable.getInstance(getActivity()).GetRfidPrefixText());
		key_rfid_suffixtext.setSummary(Variable.getInstance(getActivity()).GetRfidSuffixText());
		key_interval_time.setSummary(Variable.getInstance(getActivity()).GetIntervalTime("1000"));
		key_filter_character.setSummary(Variable.getInstance(getActivity()).GetFilterCharacter());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Routes taps by key. The notice checkbox returns false without reaching super. The list
		// and test entries start ParameterConfig or BarcodeTest, and reset restores the defaults.
		// Any other key opens the text input dialog through ShowConfig, using the preference title
		// as the dialog title.
		String key = preference.getKey();
		String key_title = preference.getTitle().toString();
		if (key.equals(ConstantUtil.key_notice)) {
			return false;
		} else if (key.equals(ConstantUtil.key_enable_code)) {
			Intent intent = new Intent();
			// 指定intent要启动的类
			intent.setClass(getActivity(), ParameterConfig.class);
			// 启动一个新的Activity
			startActivity(intent);
		} else if (key.equals(ConstantUtil.key_scan_test)) {
			Intent intent = new Intent();
			// 指定intent要启动的类
			intent.setClass(getActivity(), BarcodeTest.class);
			// 启动一个新的Activity
			startActivity(intent);
		} else if (key.equals(ConstantUtil.key_reset)) {
			ResetBarcodeSetting();
		} else {
			ShowConfig(preference, key_title, key);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Builds a dialog around the R.layout.input view. key_text is the preference key, and it is
	 * used as the name under which Variable stores the entered text.
	 */
	void ShowConfig(final Preference preference, String key_title, final String key_text) {
		final LinearLayout inputLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.input, null);
		final EditText xET = (EditText) inputLayout.findViewById(R.id.xET);
		new AlertDialog.Builder(getActivity()).setTitle(key_title).setView(inputLayout)
				.setPositiveButton(getString(R.string.iscan_password_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Only the interval entry is validated. Its text must be digits and at
						// most four characters long. So "1000" is stored, "1a" shows
						// iscan_hint_error and "12345" shows iscan_hint. Returning early leaves
						// the stored value and the summary unchanged, but the dialog still closes.
						if (preference.getKey().equals(ConstantUtil.key_interval_time)) {
							boolean m = pattern.matcher(xET.getText().toString()).matches();
							if (!m) {
								Toast.makeText(getActivity(), getString(R.string.iscan_hint_error),
										Toast.LENGTH_SHORT).show();
								return;
							} else if (xET.getText().toString().length() > 4) {
								Toast.makeText(getActivity(), getString(R.string.iscan_hint), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// Stores the value first, then mirrors the raw text into the summary, then
						// starts iScan_Service. Calling startService on a running service delivers
						// another start request rather than creating a second instance.
						Variable.getInstance(getActivity()).setCookieVariables(key_text, xET.getText().toString());
						preference.setSummary(xET.getText().toString());
						Intent i = new Intent(getActivity(), iScan_Service.class);
						getActivity().startService(i);
					}
				}).setNegativeButton(getString(R.string.iscan_password_cancel), new DialogInterface.OnClickListener() {
					// Cancel leaves storage untouched, and the dialog closes on its own.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * Writes fixed defaults back through Variable. Auto start, light, barcode, beep and power are
	 * turned on. RFID, vibrate, broadcast, continuous scan and key scan are turned off. Key add
	 * and key method become "1", the interval becomes "1000", and all prefix, suffix and filter
	 * texts become empty. The notice checkbox is not touched.
	 */
	public void ResetBarcodeSetting() {
		// 感应自动启动
		Variable.getInstance(getActivity()).SetAutoStartState(true);// 默认开启
		// 手电筒
		Variable.getInstance(getActivity()).SetLightState(true);
		// 启用条码
		Variable.getInstance(getActivity()).SetBarcodeState(true);
		// 启用射频识别
		Variable.getInstance(getActivity()).SetRfidState(false);// 默认关闭
		// 声音
		Variable.getInstance(getActivity()).SetBeepState(true);
		// 震动
		Variable.getInstance(getActivity()).SetVibrateState(false);
		// 广播输出:默认关闭
		Variable.getInstance(getActivity()).SetBroadcastState(false);
		// 电源输入
		Variable.getInstance(getActivity()).SetPowerState(true);
		// 连续扫描
		Variable.getInstance(getActivity()).SettContinusScan(false);
		Variable.getInstance(getActivity()).SetkeyAdd("1");
		Variable.getInstance(getActivity()).SetkeyMethod("1");
		Variable.getInstance(getActivity()).SetKeyScanEnable(false);
		Variable.getInstance(getActivity()).SetIntervalTime("1000");
		Variable.getInstance(getActivity()).SetBarcodePrefixText("");
		Variable.getInstance(getActivity()).SetBarcodeSuffixText("");
		Variable.getInstance(getActivity()).SetRfidSuffixText("");
		Variable.getInstance(getActivity()).SetRfidprefixText("");
		Variable.getInstance(getActivity()).SetFilterCharacter("");
		// Without this step the summaries would keep showing the pre-reset texts until the screen
		// is recreated.
		InitSetSummary();

		Intent i = new Intent(getActivity(), iScan_Service.class);
		getActivity().startService(i);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework persist each new value. Values entered in ShowConfig
		// do not pass through here, because that dialog stores them through Variable directly.
		String key = preference.getKey();
		Log.d("012", "onPreferenceChange(): " + key);
		if (key.equals(ConstantUtil.key_notice)) {
			Intent intent = new Intent();
			intent.setAction(ConstantUtil.KEY_SHOW_APP_NOTICEICON);
			// The Boolean cast relies on key_notice being a CheckBoxPreference, whose new value is
			// a Boolean. KEY_SHOW_APP_NOTICEICON serves as both the action and the extra name.
			intent.putExtra(ConstantUtil.KEY_SHOW_APP_NOTICEICON, (Boolean) newValue);
			getActivity().sendBroadcast(intent);
		}
		return true;
	}

}
