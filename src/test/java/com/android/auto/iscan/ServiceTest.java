/*
 * Robolectric tests that build iScan_Service and drive it with the broadcasts its receivers take.
 * They check what it produces: broadcast texts, typed key events, tones, vibration, LED files,
 * notifications and component states. Each test stores settings and queues engine or reader
 * answers through Standin.input before start, so LoadSettings and the first scan see them. Results
 * come from worker threads, so tests poll with waitFor or pause with settle. Where a delayed
 * message matters they advance the main looper with idleFor. tearDown destroys a still-running
 * service before Standin.tearDown.
 */
package com.android.auto.iscan;

import static com.android.auto.iscan.Standin.input;
import static com.android.auto.iscan.Standin.settle;
import static com.android.auto.iscan.Standin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.android.MotoSE4XXXScanner;
import com.android.auto.iscan.activity.StartActivity;
import com.android.auto.iscan.broadcast.BootBroadcastReceiver;
import com.android.iscan.auto.settings.BarcodeSetting;
import com.android.iscan.auto.utility.Variable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToneGenerator;

/** The scan service, driven as the receivers and MainHandler drive it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private Application app;
	private Variable settings;
	private ServiceController<iScan_Service> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings = Standin.setUp(app);
	}

	@After
	public void tearDown() {
		// A test that destroys the service itself sets the field to null, so it is not destroyed
		// twice.
		if (service != null) {
			service.destroy();
		}
		Standin.tearDown();
	}

	private void start() {
		// create and startCommand both run LoadSettings, as a real start does.
		service = Robolectric.buildService(iScan_Service.class).create().startCommand(0, 1);
	}

	private void send(String action) {
		send(new Intent(action));
	}

	private void send(Intent intent) {
		// Idling the main looper delivers the broadcast to the registered receivers before send
		// returns.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts sent out as broadcasts. */
	private List<String> outputs() {
		// Only KEY_RECEIVER_ACTION broadcasts count, in the order sent; their text sits in the
		// extra of the same name.
		List<String> texts = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (ConstantUtil.KEY_RECEIVER_ACTION.equals(i.getAction())) {
				texts.add(i.getStringExtra(ConstantUtil.KEY_RECEIVER_ACTION));
			}
		}
		return texts;
	}

	private void scan() {
		// Unlocking before each start lets the start take effect whatever the lock state was.
		send(ConstantUtil.KEY_UNLOCK_SCAN_ACTION);
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
	}

	/** The typed text, with "\n" for Enter. */
	private static String typed() {
		StringBuilder sb = new StringBuilder();
		synchronized (RecordingInputManagerGlobal.keys) {
			for (KeyEvent k : RecordingInputManagerGlobal.keys) {
				// Only key-down events count, and left-shift presses are skipped, so each typed
				// character adds one char; Enter becomes "\n". Typing "xab12" and Enter gives
				// "xab12\n".
				if (k.getAction() == KeyEvent.ACTION_DOWN && k.getKeyCode() != KeyEvent.KEYCODE_SHIFT_LEFT) {
					sb.append(k.getKeyCode() == KeyEvent.KEYCODE_ENTER ? '\n' : (char) k.getUnicodeChar(k.getMetaState()));
				}
			}
		}
		return sb.toString();
	}

	@Test
	public void scanBroadcastsPrefixBarcodeSuffixWithoutFilterCharacters() throws Exception {
		// The filter strips the dash and the space, and the prefix and suffix wrap the rest, so
		// "12-34 5" comes out as "<12345>".
		input("standin.barcodes", "12-34 5\n");
		settings.SetBroadcastState(true);
		settings.SetBarcodePrefixText("<");
		settings.SetBarcodeSuffixText(">");
		settings.SetFilterCharacter("- ");
		start();
		scan();
		waitFor(() -> !outputs().isEmpty());
		assertEquals("[<12345>]", outputs().toString());
	}

	@Test
	public void scanTypesIntoTheFocusedFieldWithEnter() throws Exception {
		// Broadcast is off, so the text is typed. With key_enter left at its default of 1, Enter
		// follows the prefixed text.
		input("standin.barcodes", "ab12\n");
		settings.SetBarcodePrefixText("x");
		start();
		scan();
		waitFor(() -> typed().endsWith("\n"));
		assertEquals("xab12\n", typed());
		assertTrue(outputs().isEmpty());
	}

	@Test
	public void startScanDoesNothingWhileTheKeyIsLocked() throws Exception {
		input("standin.barcodes", "1234\n");
		settings.SetBroadcastState(true);
		start();
		send(ConstantUtil.KEY_LOCK_SCAN_ACTION);
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
		// settle gives a read that should not happen time to show up before asserting that nothing
		// came.
		settle(300);
		assertTrue(outputs().isEmpty());
		// unlocked, the same barcode is still there to read
		scan();
		waitFor(() -> !outputs().isEmpty());
		assertEquals("[1234]", outputs().toString());
	}

	@Test
	public void continuousScanReadsTheNextBarcodeAfterTheIntervalUntilStopped() throws Exception {
		// Three barcodes with a 500 ms interval. After A nothing more arrives until the main
		// looper advances by the interval, which runs the queued rescan and reads B.
		input("standin.barcodes", "A\nB\nC\n");
		settings.SetBroadcastState(true);
		settings.SettContinusScan(true);
		settings.SetIntervalTime("500");
		start();
		scan();
		waitFor(() -> outputs().size() == 1);
		settle(200);
		assertEquals(1, outputs().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> outputs().size() == 2);
		// Stopping removes the queued rescan, so a further second of looper time reads no C.
		send(ConstantUtil.KEY_BARCODE_STOPSCAN_ACTION);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		settle(200);
		assertEquals("[A, B]", outputs().toString());
	}

	@Test
	public void zebraEngineReadsOnItsDevice() throws Exception {
		// With this device code, the engine in mScanner is a MotoSE4XXXScanner, read through
		// reflection because the field is private.
		ShadowSystemProperties.override("persist.idata.device.code", "KB172V100");
		// The first line is empty, so the first scan broadcasts nothing and a second start reads
		// Z1.
		input("standin.barcodes", "\nZ1\n");
		settings.SetBroadcastState(true);
		start();
		Field engine = iScan_Service.class.getDeclaredField("mScanner");
		engine.setAccessible(true);
		assertTrue(engine.get(service.get()) instanceof MotoSE4XXXScanner);
		scan();
		settle(100);
		// an empty decode gives nothing
		assertTrue(outputs().isEmpty());
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
		waitFor(() -> !outputs().isEmpty());
		assertEquals("[Z1]", outputs().toString());

		// a segmented barcode: each part is a length byte behind two others, and the parts join
		MotoSE4XXXScanner scanner = (MotoSE4XXXScanner) engine.get(service.get());
		byte[] parts = {0, 2, 0, 0, 2, 'S', '1', 0, 0, 2, 'S', '2'};
		// Calling onDecodeComplete directly, with the array length as the length, skips the scan
		// key and feeds the parts through the engine's result path.
		scanner.onDecodeComplete(153, parts.length, parts, null);
		waitFor(() -> outputs().size() == 2);
		assertEquals("[Z1, S1S2]", outputs().toString());
		// a parameter reads back as the open set it
		assertEquals(1, scanner.getParams(716));
	}

	@Test
	public void rfidReadThroughTheNativeLibrary() throws Exception {
		// module check, then REQA (2 bytes back) and anticollision (flag and 4-byte UID)
		input("standin.rfid", "1\n2 0400\n5 00A1B2C3D4\n");
		// Barcode off and RFID on, so the card is the only result. The prefix and suffix wrap the
		// UID inside the list's own brackets.
		settings.SetBroadcastState(true);
		settings.SetBarcodeState(false);
		settings.SetRfidState(true);
		settings.SetRfidprefixText("[");
		settings.SetRfidSuffixText("]");
		start();
		scan();
		waitFor(() -> !outputs().isEmpty());
		assertEquals("[[A1B2C3D4]]", outputs().toString());
	}

	@Test
	public void rfidReadThroughTheAs3911Reader() throws Exception {
		String ok = "55AABB0000" + "0000" + "AA55";
		String card = "55AABB0000" + "0300" + "00000000000000" + "04A13C2BFF" + "AA55";
		String none = "55AABB00CC" + "0000" + "AA55";
		// version; 14443A init, REQA, halt, REQA (none left), deinit; 15693 init, inventory (none), deinit
		input("standin.serial", String.join("\n", ok, ok, card, ok, none, ok, ok, none, ok) + "\n");
		// This setting selects the reader that talks over the serial port, which answers from
		// standin.serial in the order given. The UID comes out in lower case after the "R:"
		// prefix.
		settings.setCookieVariables(ConstantUtil.RFID_AS3911, true);
		settings.SetBroadcastState(true);
		settings.SetBarcodeState(false);
		settings.SetRfidState(true);
		settings.SetRfidprefixText("R:");
		start();
		scan();
		waitFor(() -> !outputs().isEmpty());
		assertEquals("[R:04a13c2b]", outputs().toString());
	}

	@Test
	public void settingsBroadcastsTakeEffectAtOnce() throws Exception {
		// With method 0 stored, only the method broadcast of 1 can select GBK. The output matching
		// the text before encoding shows that broadcast took effect.
		byte[] gbk = "扫描".getBytes("GBK");
		input("standin.barcodes", gbk);
		settings.SetkeyMethod("0");
		start();
		Intent beep = new Intent(ConstantUtil.KEY_BEEP_ACTION).putExtra(ConstantUtil.KEY_BEEP_ACTION, false);
		Intent vibrate = new Intent(ConstantUtil.KEY_VIBRATE_ACTION).putExtra(ConstantUtil.KEY_VIBRATE_ACTION, true);
		Intent output = new Intent(ConstantUtil.KEY_OUTPUT_ACTION).putExtra(ConstantUtil.KEY_OUTPUT_ACTION, 1);
		Intent method = new Intent(ConstantUtil.KEY_DECODE_METHOD_ACTION).putExtra(ConstantUtil.KEY_DECODE_METHOD_ACTION, 1);
		// Each broadcast changes the running service and is stored too: beep off gives no tone,
		// vibrate on vibrates, and output 1 switches to broadcast.
		send(beep);
		send(vibrate);
		send(output);
		send(method);
		scan();
		waitFor(() -> !outputs().isEmpty());
		assertEquals("[扫描]", outputs().toString());
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		assertFalse(settings.GetBeepState());
		assertTrue(settings.GetBroadcastState());
		assertEquals(1, settings.GetkeyMethod("0"));
	}

	@Test
	public void addKeyAndEngineAndReaderSwitchesTakeEffectAtOnce() throws Exception {
		input("standin.barcodes", "77\n");
		input("standin.rfid", "1\n2 0400\n5 0001020304\n");
		start();
		// Enter off by broadcast, so "77" is typed with no newline, and settle checks that no
		// Enter arrives late. The default beep plays once.
		send(new Intent(ConstantUtil.KEY_ENTER_ACTION).putExtra(ConstantUtil.KEY_ENTER_ACTION, 0));
		scan();
		waitFor(() -> typed().equals("77"));
		settle(100);
		assertEquals("77", typed());
		// the beep is on by default
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		// Engine off and reader on by broadcast. The next start reads only the card, with no
		// prefix, and the key is still unlocked from the first scan.
		send(new Intent(ConstantUtil.KEY_BARCODE_ENABLE_ACTION).putExtra(ConstantUtil.KEY_BARCODE_ENABLE_ACTION, false));
		send(new Intent(ConstantUtil.KEY_RFIDSCAN_ACTION).putExtra(ConstantUtil.KEY_RFIDSCAN_ACTION, true));
		send(new Intent(ConstantUtil.KEY_OUTPUT_ACTION).putExtra(ConstantUtil.KEY_OUTPUT_ACTION, 1));
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
		waitFor(() -> !outputs().isEmpty());
		assertEquals("[01020304]", outputs().toString());
		assertFalse(settings.GetBarcodeState());
		assertTrue(settings.GetRfidState());
	}

	@Test
	public void screenOffAndRearCameraStopScanningUntilBack() throws Exception {
		input("standin.barcodes", "1\n2\n");
		settings.SetBroadcastState(true);
		start();
		// Screen off (code 16) closes the engine, so "1" stays unread until screen on reopens it.
		// Opening the rear camera (code 17) closes the engine again until the camera closes.
		send(Intent.ACTION_SCREEN_OFF);
		scan();
		settle(300);
		assertTrue(outputs().isEmpty());
		send(Intent.ACTION_SCREEN_ON);
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
		waitFor(() -> outputs().size() == 1);

		send(ConstantUtil.KEY_CAMERAOPENE_ACTION);
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
		settle(300);
		assertEquals(1, outputs().size());
		send(ConstantUtil.KEY_CAMERACLOSE_ACTION);
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
		waitFor(() -> outputs().size() == 2);
		assertEquals("[1, 2]", outputs().toString());
	}

	@Test
	public void ledsLightAtScanAndResultAndGoOutAfter() throws Exception {
		// led.dir is the property LedControll reads, so its brightness writes land in this temp
		// folder and can be read back.
		File dir = Files.createTempDirectory("leds").toFile();
		new File(dir, "red").mkdir();
		new File(dir, "green").mkdir();
		ShadowSystemProperties.override("led.dir", dir.getPath());
		input("standin.barcodes", "1\n2\n");
		settings.SetBroadcastState(true);
		start();
		scan();
		// Red is written at start and green at the result. After 100 ms of main-looper time both
		// files read "0".
		assertEquals("1", led(dir, "red"));
		waitFor(() -> outputs().size() == 1);
		assertEquals("1", led(dir, "green"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("0", led(dir, "red"));
		assertEquals("0", led(dir, "green"));

		// while charging the scan leaves the red LED as it is
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		send(ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION);
		assertEquals("0", led(dir, "red"));
	}

	private static String led(File dir, String name) throws Exception {
		// FileWriter replaces the file on each write, so the content is only the last "1" or "0".
		return new String(Files.readAllBytes(new File(dir, name + "/brightness").toPath()));
	}

	@Test
	public void exitStopsTheServiceWhichThenLetsGo() throws Exception {
		start();
		// The exit broadcast only asks to stop the service; the notification stays until destroy
		// actually runs.
		send(ConstantUtil.ISCAN_EXIT_ACTION);
		assertEquals(iScan_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		service.destroy();
		service = null;
		assertEquals(0, shadowOf(nm).size());
		// After destroy, none of these actions has a registered receiver left.
		for (String action : new String[] {ConstantUtil.KEY_BARCODE_STARTSCAN_ACTION, Intent.ACTION_SCREEN_ON, ConstantUtil.ISCAN_EXIT_ACTION}) {
			assertTrue(shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty());
		}
	}

	@Test
	public void settingsUiOpensOnlyWhileTheNotificationIconIsOn() throws Exception {
		start();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		// Tapping the notification sends KEY_SHOWISCANUI, and while the icon is on that broadcast
		// opens the settings screen.
		assertEquals(ConstantUtil.KEY_SHOWISCANUI, shadowOf(notice.contentIntent).getSavedIntent().getAction());
		send(ConstantUtil.KEY_SHOWISCANUI);
		assertEquals(BarcodeSetting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Turning the icon off cancels the notification, stores the state, and stops
		// KEY_SHOWISCANUI from opening anything.
		send(new Intent(ConstantUtil.KEY_SHOW_APP_NOTICEICON).putExtra(ConstantUtil.KEY_SHOW_APP_NOTICEICON, false));
		assertEquals(0, shadowOf(nm).size());
		assertFalse(settings.GetNoticeIconState());
		send(ConstantUtil.KEY_SHOWISCANUI);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void showAppIconHidesAndShowsTheLauncherEntry() throws Exception {
		start();
		ComponentName launcher = new ComponentName(app, StartActivity.class);
		// Code 11 disables and then re-enables StartActivity, and the last state sent is stored.
		send(new Intent(ConstantUtil.KEY_SHOW_APP_ICON).putExtra(ConstantUtil.KEY_SHOW_APP_ICON, false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(launcher));
		send(new Intent(ConstantUtil.KEY_SHOW_APP_ICON).putExtra(ConstantUtil.KEY_SHOW_APP_ICON, true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(launcher));
		assertTrue(settings.GetAppIconState());
	}

	@Test
	public void bootStartsNothingWithoutAutoStartOrOnAnotherDevice() throws Exception {
		Intent boot = new Intent(ConstantUtil.ISCAN_BOOT_ACTION);
		// The device property is never set here, so neither call starts the service; the second
		// call also has auto start off.
		new BootBroadcastReceiver().onReceive(app, boot);
		assertNull(shadowOf(app).getNextStartedService());
		settings.SetAutoStartState(false);
		new BootBroadcastReceiver().onReceive(app, boot);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
