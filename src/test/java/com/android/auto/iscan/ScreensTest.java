/*
 * Robolectric tests that use the activities and preference screens the way a person taps them.
 * They check the stored settings, the activities and services started, dialogs, toasts and
 * broadcasts. Each test takes its Variable settings from Standin.setUp and calls Standin.tearDown
 * afterwards. Helpers pop the next started activity or service, click a preference, or answer the
 * latest text dialog. The click and answer helpers idle the main looper so posted work finishes
 * before the asserts.
 */
package com.android.auto.iscan;

import static com.android.auto.iscan.Standin.input;
import static com.android.auto.iscan.Standin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.auto.iscan.activity.StartActivity;
import com.android.auto.iscan.barcodeconfig.BarcodeTest;
import com.android.auto.iscan.barcodeconfig.MyAdapter;
import com.android.auto.iscan.barcodeconfig.ParameterConfig;
import com.android.iscan.auto.settings.BarcodeSetting;
import com.android.iscan.auto.utility.Variable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	private Variable settings;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings = Standin.setUp(app);
	}

	@After
	public void tearDown() {
		Standin.tearDown();
	}

	/**
	 * Pops the next start from the application's queue, so repeated calls see later starts. Null
	 * means no activity start is left.
	 */
	private String startedActivity() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Same as startedActivity, for services; null means no service start is left in the queue.
	 */
	private String startedService() {
		Intent next = shadowOf(app).getNextStartedService();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * performClick takes the preference screen. Idling the main looper lets the click's posted
	 * work, such as opening a dialog or storing a value, finish before the test continues.
	 */
	private static void click(PreferenceFragment fragment, String key) {
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the latest dialog's field and presses OK. */
	private static void answer(String text) {
		// The dialog the preceding click opened is the latest one; its text field has id xET.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.xET)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launch: StartActivity from the launcher, then the settings screen, which starts the service. */
	@Test
	public void launchFromTheLauncher() throws Exception {
		// The asserts below expect this "2" answer to leave the AS3911 mode stored once the mode
		// check finishes.
		input("standin.rfid", "2\n");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		assertTrue(start.isFinishing());
		// The check completes off the test thread, so waitFor polls until the mode is marked
		// known.
		waitFor(() -> settings.GetRfidModeIsOK());
		assertTrue(settings.GetAS3911RfidMode());
		assertFalse(settings.GetFirstInstall());
		// only the vendor's device starts the service from here
		assertNull(startedService());

		Robolectric.buildActivity(BarcodeSetting.class).setup();
		// The RFID entry is enabled after the mode check, unlike the disabled entry in the next
		// test, which skips it.
		assertTrue(PrefsFragment.instance.findPreference(ConstantUtil.key_rfid).isEnabled());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(iScan_Service.class.getName(), started.getComponent().getClassName());
		// The intent the settings screen started is reused to build the service, so create and
		// startCommand run as the system would run them.
		ServiceController<iScan_Service> service = Robolectric.buildService(iScan_Service.class, started).create()
				.startCommand(0, 1);
		// One notification means LoadSettings posted the notice icon.
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
		service.destroy();
	}

	@Test
	public void settingsStoreEachChangeAndStartTheService() {
		Activity activity = Robolectric.buildActivity(BarcodeSetting.class).setup().get();
		PrefsFragment fragment = PrefsFragment.instance;
		assertEquals("iScan", ((TextView) activity.findViewById(R.id.Titletext)).getText().toString());
		assertFalse(fragment.findPreference(ConstantUtil.key_rfid).isEnabled());
		assertEquals(iScan_Service.class.getName(), startedService());

		// One click flips each check box from its starting state. Afterwards barcode, beep, auto
		// start, power and light read off, and vibrate and broadcast read on. Every click also
		// starts the service again.
		String[] keys = {ConstantUtil.key_barcode, ConstantUtil.key_beep, ConstantUtil.key_vibrate,
				ConstantUtil.key_broadcast, ConstantUtil.key_auto, ConstantUtil.key_power, ConstantUtil.key_light};
		for (String key : keys) {
			click(fragment, key);
			// The key is the assert message, so a failure names the preference that did not start
			// the service.
			assertEquals(key, iScan_Service.class.getName(), startedService());
		}
		assertFalse(settings.GetBarcodeState());
		assertFalse(settings.GetBeepState());
		assertTrue(settings.GetVibrateState());
		assertTrue(settings.GetBroadcastState());
		assertFalse(settings.GetAutoStartState());
		assertFalse(settings.GetPowerState());
		assertFalse(settings.GetLightState());

		click(fragment, ConstantUtil.key_method);
		// Item 0 stores method 0 and shows "Unicode (UTF-8)" as the summary, leading spaces
		// included.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, settings.GetkeyMethod("1"));
		assertEquals("        Unicode (UTF-8)", fragment.findPreference(ConstantUtil.key_method).getSummary().toString());
		assertEquals(iScan_Service.class.getName(), startedService());

		click(fragment, ConstantUtil.key_about);
		assertEquals(About.class.getName(), startedActivity());
		click(fragment, ConstantUtil.key_exit);
		assertEquals(Exit.class.getName(), startedActivity());

		// Turning continuous scan on also finishes the settings activity.
		click(fragment, ConstantUtil.key_continus_scan);
		assertTrue(settings.GetContinusScanState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesTheSettings() {
		Activity activity = Robolectric.buildActivity(BarcodeSetting.class).setup().get();
		((Button) activity.findViewById(R.id.TitleBackBtn)).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void advancedSettingsTakeThePasswordOnly() {
		Activity activity = Robolectric.buildActivity(BarcodeSetting.class).setup().get();
		// A wrong password shows the error toast and starts nothing. Only "123456" opens
		// AdvancedSetting, and it also closes this screen.
		click(PrefsFragment.instance, ConstantUtil.key_setting);
		answer("654321");
		assertEquals(app.getString(R.string.iscan_password_error), ShadowToast.getTextOfLatestToast());
		assertNull(startedActivity());

		click(PrefsFragment.instance, ConstantUtil.key_setting);
		answer("123456");
		assertEquals(AdvancedSetting.class.getName(), startedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void textEntryStoresShowsAndStartsTheService() {
		Robolectric.buildActivity(AdvancedSetting.class).setup();
		AdvancesSettingFragment fragment = AdvancesSettingFragment.instance;
		// A text entry stores the answer, shows it as the summary, and starts the service so
		// LoadSettings picks it up.
		click(fragment, ConstantUtil.key_barcode_prefixtext);
		answer("#");
		assertEquals("#", settings.GetBarcodePrefixText());
		assertEquals("#", fragment.findPreference(ConstantUtil.key_barcode_prefixtext).getSummary().toString());
		assertEquals(iScan_Service.class.getName(), startedService());

		click(fragment, ConstantUtil.key_interval_time);
		answer("20");
		assertEquals("20", settings.GetIntervalTime("1000"));
		assertEquals(iScan_Service.class.getName(), startedService());
	}

	@Test
	public void intervalTakesAtMostFourDigits() {
		Robolectric.buildActivity(AdvancedSetting.class).setup();
		click(AdvancesSettingFragment.instance, ConstantUtil.key_interval_time);
		// "12a" gets the hint error toast and "12345" gets the hint toast. Neither is stored or
		// starts the service, so the interval stays "1000".
		answer("12a");
		assertEquals(app.getString(R.string.iscan_hint_error), ShadowToast.getTextOfLatestToast());
		click(AdvancesSettingFragment.instance, ConstantUtil.key_interval_time);
		answer("12345");
		assertEquals(app.getString(R.string.iscan_hint), ShadowToast.getTextOfLatestToast());
		assertEquals("1000", settings.GetIntervalTime("1000"));
		assertNull(startedService());
	}

	@Test
	public void resetRestoresEveryDefault() {
		// Every setting here starts away from its default, so each assert below shows reset
		// restored it; the interval, for example, goes from "5" back to "1000".
		settings.SetBarcodeState(false);
		settings.SetBeepState(false);
		settings.SetBroadcastState(true);
		settings.SetkeyAdd("0");
		settings.SetIntervalTime("5");
		settings.SetBarcodePrefixText("p");
		settings.SetFilterCharacter("-");
		settings.SetKeyScanEnable(true);
		Robolectric.buildActivity(AdvancedSetting.class).setup();
		click(AdvancesSettingFragment.instance, ConstantUtil.key_reset);
		assertTrue(settings.GetBarcodeState());
		assertTrue(settings.GetBeepState());
		assertFalse(settings.GetBroadcastState());
		assertEquals(1, settings.GetkeyAdd("0"));
		assertEquals("1000", settings.GetIntervalTime(""));
		assertEquals("", settings.GetBarcodePrefixText());
		assertEquals("", settings.GetFilterCharacter());
		assertFalse(settings.GetKeyScanEnable());
		assertEquals(iScan_Service.class.getName(), startedService());
	}

	@Test
	public void noticeBroadcastsAndEntriesOpenTheirScreens() {
		Robolectric.buildActivity(AdvancedSetting.class).setup();
		AdvancesSettingFragment fragment = AdvancesSettingFragment.instance;
		// One click unchecks the notice box. The change goes out as a KEY_SHOW_APP_NOTICEICON
		// broadcast carrying false.
		click(fragment, ConstantUtil.key_notice);
		assertFalse(((CheckBoxPreference) fragment.findPreference(ConstantUtil.key_notice)).isChecked());
		Intent notice = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(ConstantUtil.KEY_SHOW_APP_NOTICEICON, notice.getAction());
		assertFalse(notice.getBooleanExtra(ConstantUtil.KEY_SHOW_APP_NOTICEICON, true));

		click(fragment, ConstantUtil.key_enable_code);
		assertEquals(ParameterConfig.class.getName(), startedActivity());
		click(fragment, ConstantUtil.key_scan_test);
		assertEquals(BarcodeTest.class.getName(), startedActivity());
	}

	@Test
	public void barcodeTypesShowFlipStoreAndRestoreTheMask() {
		// Mask 0b101 has bits 0 and 2 set. The asserts show bit n ticks row n, so row 1 is
		// unchecked and row 2 is checked.
		settings.SetBarcodeNewConfig(0b101);
		ParameterConfig activity = Robolectric.buildActivity(ParameterConfig.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv);
		assertEquals(11, list.getAdapter().getCount());
		View row1 = list.getAdapter().getView(1, null, list);
		assertFalse(((MyAdapter.viewHolder) row1.getTag()).cBox.isChecked());
		assertTrue(((MyAdapter.viewHolder) list.getAdapter().getView(2, null, list).getTag()).cBox.isChecked());

		// Clicking row 1 sets its bit, so OK stores 0b111 and broadcasts it with the previous
		// 0b101.
		list.performItemClick(row1, 1, 1);
		activity.findViewById(R.id.button1_ok).performClick();
		assertEquals(0b111, settings.GetBarcodeNewConfig(0));
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(ConstantUtil.KEY_BARCODCONFIG_ACTION, sent.getAction());
		assertEquals(0b111, sent.getIntExtra(ConstantUtil.BARCODE_NEW_CONFIG, 0));
		assertEquals(0b101, sent.getIntExtra(ConstantUtil.BARCODE_OLD_CONFIG, 0));

		// The default mask has bit 0 set and bit 9 clear, which isSelected reflects for rows 0 and
		// 9.
		activity.findViewById(R.id.button_default).performClick();
		assertEquals(0b110111111111, settings.GetBarcodeNewConfig(0));
		assertTrue(MyAdapter.isSelected.get(0));
		assertFalse(MyAdapter.isSelected.get(9));
	}

	@Test
	public void scanTestFieldTakesWhatTheServiceTypesAndClears() throws Exception {
		// With key_enter 0 no Enter follows. Eight recorded events are a down and an up for each
		// of the four digits of "4711".
		input("standin.barcodes", "4711\n");
		settings.SetkeyAdd("0");
		BarcodeTest activity = Robolectric.buildActivity(BarcodeTest.class).setup().get();
		activity.barcodeText.requestFocus();
		ServiceController<iScan_Service> service = Robolectric.buildService(iScan_Service.class).create();
		// The unlock comes first; ServiceTest shows a locked key ignores the start.
		app.sendBroadcast(new Intent(ConstantUtil.KEY_UNLOCK_SCAN_ACTION));
		app.sendBroadcast(new Intent(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION));
		waitFor(() -> RecordingInputManagerGlobal.keys.size() == 8);
		// The recorded events are dispatched into the activity by hand so they reach the focused
		// barcodeText field.
		for (KeyEvent key : RecordingInputManagerGlobal.keys) {
			activity.dispatchKeyEvent(key);
		}
		assertEquals("4711", activity.barcodeText.getText().toString());
		// btn_disable empties the field.
		activity.findViewById(R.id.btn_disable).performClick();
		assertEquals("", activity.barcodeText.getText().toString());
		service.destroy();
	}

	@Test
	public void aboutShowsNameAndVersion() {
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		// Expects the name "iScan" and version name "1.0" with one space between.
		assertEquals("iScan 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}

	@Test
	public void exitStopsTheServiceAndCloses() {
		Activity exit = Robolectric.buildActivity(Exit.class).setup().get();
		// Exit asks to stop the service and finishes right away.
		assertEquals(iScan_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(exit.isFinishing());
	}
}
