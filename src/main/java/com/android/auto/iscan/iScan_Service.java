/*
 * Runs as a sticky background service that keeps the barcode engine and the RFID reader open or
 * closed to match the stored settings, and turns scan commands into output. Settings and commands
 * arrive as numbered codes through the two setPara methods, from LoadSettings at create and at
 * each start, and from the registered receivers. Start code 13 reads the battery state, lights the
 * LED, starts the engine and runs an RFID search on a worker thread. Engine bytes go to
 * MainHandler as message 173. HandleBarcodeResult and HandleRfidResult finish a result with tone,
 * vibration and LEDs, and in continuous mode schedule the next scan while scanning is still on.
 */
package com.android.auto.iscan;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.android.BaseScan;
import com.android.HoneywellScanner;
import com.android.MotoSE4XXXScanner;
import com.android.RfidControll;
import com.android.ScanCallBack;
import com.android.auto.iscan.activity.StartActivity;
import com.android.auto.iscan.broadcast.SettingSelectListener;
import com.android.iscan.auto.utility.LedManager;
import com.android.iscan.auto.utility.Variable;

/**
 * The background service: opens the barcode engine and the RFID reader, takes the settings and
 * commands of the receivers through setPara, and hands each result, through MainHandler, to the
 * focused field or to a broadcast.
 */
public class iScan_Service extends Service implements SettingSelectListener, ScanCallBack {
	private static final int NOTICE_ID = 1;

	/**
	 * Public and static. LoadSettings refreshes it from the stored light setting, and every LED
	 * call in this class passes it.
	 */
	public static boolean m_key_light = true;
	String prefixText = "";
	String suffixText = "";
	String r_prefixText = "";
	String r_suffixText = "";
	/**
	 * Charset name set by code 7: "GBK" when the value equals CODING_FORMAT_GBK, "UTF-8" for any
	 * other value.
	 */
	String en_mode = "GBK";
	LedManager led;
	/**
	 * Both flags are refreshed from the sticky battery intent at the start of each scan, then
	 * passed to the LED calls.
	 */
	boolean battery_fullcharge = false;
	boolean battery_charge = false;

	private MainHandler mHandler;
	private RegisterReceiver mReceivers;
	private ToneGenerator mTone;
	private BaseScan mScanner;
	private RfidControll mRfid;
	/**
	 * Set by OpenRfid and cleared by CloseRfid, so RFID_Open and RFID_Close never run twice in a
	 * row.
	 */
	private boolean mRfidOpen;
	/**
	 * True from start code 13 until stop code 14 or destroy. A result schedules the next
	 * continuous scan only while it is true.
	 */
	private boolean mScanning;

	private boolean m_key_barcode;
	private boolean m_key_rfid;
	private boolean m_key_beep;
	private boolean m_key_vibrate;
	private boolean m_key_broadcast;
	private boolean m_key_power;
	private boolean m_key_continus;
	private boolean m_key_notice;
	/**
	 * 1 sends Enter after typed text; any other value sends none.
	 */
	private int m_key_enter;
	private int m_interval;
	private String m_filter = "";

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new MainHandler(this);
		// RfidControll gets this same handler through its static field.
		RfidControll.m_handler = mHandler;
		led = new LedManager(this);
		mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		mRfid = new RfidControll(this);
		// Settings load before the receivers register, so the first broadcast finds the engine and
		// reader already in their stored state.
		LoadSettings();
		mReceivers = new RegisterReceiver(this);
		mReceivers.InitSettingReceiver(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The settings screens start the service after each change, so reloading here is how a
		// stored change reaches a running service. START_STICKY asks the system to recreate the
		// service if its process is killed.
		LoadSettings();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops every pending message, including a queued rescan or the delayed 800, so none runs
		// after the engine and reader close.
		mHandler.removeCallbacksAndMessages(null);
		mScanning = false;
		CloseScanner();
		CloseRfid();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTICE_ID);
		// The three receivers that InitSettingReceiver set up are removed, so no broadcast reaches
		// a destroyed service.
		unregisterReceiver(mReceivers._IscanReceiver);
		unregisterReceiver(mReceivers._SystemReceiver);
		unregisterReceiver(mReceivers._keyReceiver);
		mTone.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Takes every setting from the preference file and opens or closes what they switch. */
	void LoadSettings() {
		Variable v = Variable.getInstance(this);
		m_key_beep = v.GetBeepState();
		m_key_vibrate = v.GetVibrateState();
		m_key_broadcast = v.GetBroadcastState();
		m_key_power = v.GetPowerState();
		// These getters take their default as a string, here "1".
		m_key_enter = v.GetkeyAdd("1");
		setPara(7, v.GetkeyMethod("1"));
		m_key_continus = v.GetContinusScanState();
		String interval = v.GetIntervalTime("1000");
		// An empty interval gives 0, so continuous mode rescans with no delay; "500" gives 500 ms.
		m_interval = interval.isEmpty() ? 0 : Integer.parseInt(interval);
		prefixText = v.GetBarcodePrefixText();
		suffixText = v.GetBarcodeSuffixText();
		r_prefixText = v.GetRfidPrefixText();
		r_suffixText = v.GetRfidSuffixText();
		m_filter = v.GetFilterCharacter();
		m_key_light = v.GetLightState();
		// These go through setPara so the engine, reader and notification actually open or close,
		// not just store a flag. Case 0 sets m_key_barcode before calling OpenScanner, which reads
		// it.
		setPara(0, v.GetBarcodeState());
		setPara(1, v.GetRfidState());
		setPara(10, v.GetNoticeIconState());
	}

	@Override
	public void setPara(int code, boolean value) {
		// Codes not listed, including those only the int overload handles, are ignored.
		switch (code) {
		case 0:
			m_key_barcode = value;
			if (value) {
				OpenScanner();
			} else {
				CloseScanner();
			}
			break;
		case 1:
			m_key_rfid = value;
			if (value) {
				OpenRfid();
			} else {
				CloseRfid();
			}
			break;
		case 2:
			m_key_broadcast = value;
			break;
		case 3:
			m_key_beep = value;
			break;
		case 4:
			m_key_vibrate = value;
			break;
		case 6:
			m_key_power = value;
			break;
		case 10:
			m_key_notice = value;
			ShowNotice();
			break;
		case 11:
			// Shows or hides the launcher entry by enabling or disabling StartActivity.
			// DONT_KILL_APP keeps this process alive through the change.
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, StartActivity.class),
					value ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
							: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			break;
		}
	}

	@Override
	public void setPara(int code, int value) {
		switch (code) {
		case 5:
			m_key_enter = value;
			break;
		case 7:
			en_mode = value == MotoSE4XXXScanner.CODING_FORMAT_GBK ? "GBK" : "UTF-8";
			break;
		case 13:
			mScanning = true;
			HandleBarcodeAndRfid();
			break;
		case 14:
			mScanning = false;
			// Cancels a continuous rescan that ResultDone has already queued. Without this, the
			// scan would restart after a stop.
			mHandler.removeMessages(900);
			mHandler.removeMessages(1000);
			if (mScanner != null) {
				mScanner.doStop();
			}
			led.SetLed_StopScan(m_key_light, battery_charge);
			break;
		case 15:
		case 18:
			// screen on, rear camera closed: the engine (and with the screen the reader) again
			OpenScanner();
			if (code == 15) {
				OpenRfid();
			}
			break;
		case 16:
		case 17:
			// screen off, rear camera opened: the engine shares the camera
			CloseScanner();
			if (code == 16) {
				CloseRfid();
			}
			break;
		}
	}

	private void OpenScanner() {
		// Does nothing when barcode scanning is off or an engine is already open, so repeated open
		// codes have no effect.
		if (!m_key_barcode || mScanner != null) {
			return;
		}
		// Tries MotoSE4XXXScanner first and falls back to HoneywellScanner. If neither opens,
		// mScanner stays null and scans skip the engine.
		BaseScan scanner = new MotoSE4XXXScanner(this);
		if (!scanner.doOpen()) {
			scanner = new HoneywellScanner(this);
			if (!scanner.doOpen()) {
				return;
			}
		}
		// The listener is set before the engine is stored, so any engine found in mScanner already
		// reports to this service.
		scanner.setListener(this);
		mScanner = scanner;
	}

	private void CloseScanner() {
		if (mScanner != null) {
			mScanner.doClose();
			// Clearing the field lets a later OpenScanner build a fresh engine.
			mScanner = null;
		}
	}

	private void OpenRfid() {
		if (m_key_rfid && !mRfidOpen) {
			mRfid.RFID_Open();
			mRfidOpen = true;
		}
	}

	private void CloseRfid() {
		if (mRfidOpen) {
			mRfid.RFID_Close();
			mRfidOpen = false;
		}
	}

	private void ShowNotice() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// With the icon off, the notification is cancelled and nothing is posted.
		if (!m_key_notice) {
			nm.cancel(NOTICE_ID);
			return;
		}
		// A tap sends the KEY_SHOWISCANUI broadcast rather than opening a screen. Android 12 and
		// later require a mutability flag on a PendingIntent.
		PendingIntent tap = PendingIntent.getBroadcast(this, 0, new Intent(ConstantUtil.KEY_SHOWISCANUI),
				PendingIntent.FLAG_IMMUTABLE);
		nm.notify(NOTICE_ID, new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name)).setOngoing(true).setContentIntent(tap).build());
	}

	@Override
	public void onScanResults(byte[] bytes) {
		// Hands the raw bytes to MainHandler as message 173, so they are handled on the handler's
		// thread, not the caller's.
		mHandler.obtainMessage(173, bytes).sendToTarget();
	}

	/** Starts a scan: the barcode engine and, on a worker thread, the RFID reader. */
	public void HandleBarcodeAndRfid() {
		// Registering a null receiver for the sticky battery intent only returns its latest value.
		// With none, status is -1 and both flags become false.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		battery_charge = status == BatteryManager.BATTERY_STATUS_CHARGING;
		battery_fullcharge = status == BatteryManager.BATTERY_STATUS_FULL;
		led.SetLed_StartScan(m_key_light, battery_charge);
		if (m_key_barcode && mScanner != null) {
			mScanner.doStart();
		}
		// SearchCard runs on a new thread, off the thread that handled the start command.
		if (m_key_rfid && mRfidOpen) {
			new Thread() {
				@Override
				public void run() {
					mRfid.SearchCard(false);
				}
			}.start();
		}
	}

	public void HandleBarcodeResult(String text) {
		// Removes every occurrence of each filter character. For example, filter "- " turns "12-34
		// 5" into "12345". An empty filter leaves the text unchanged.
		for (char c : m_filter.toCharArray()) {
			text = text.replace(String.valueOf(c), "");
		}
		SendScanText(text);
		ResultDone(900);
	}

	public void HandleRfidResult() {
		ResultDone(1000);
	}

	/**
	 * next is the message that starts the following scan: 900 after a barcode, 1000 after an RFID
	 * read.
	 */
	private void ResultDone(int next) {
		if (m_key_beep) {
			mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
		}
		if (m_key_vibrate) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
		}
		led.SetLed_ResultScan(m_key_light, battery_fullcharge);
		// Message 800 follows every result after 100 ms, in any mode.
		mHandler.sendEmptyMessageDelayed(800, 100);
		// Once a stop command clears mScanning, no further scan is queued and continuous mode
		// ends.
		if (m_key_continus && mScanning) {
			mHandler.sendEmptyMessageDelayed(next, m_interval);
		}
	}

	/** Broadcasts the text, or types it into the focused field, then Enter when key_enter is 1. */
	public void SendScanText(final String text) {
		if (m_key_broadcast) {
			Intent intent = new Intent(ConstantUtil.KEY_RECEIVER_ACTION);
			intent.putExtra(ConstantUtil.KEY_RECEIVER_ACTION, text);
			sendBroadcast(intent);
			// Broadcast mode returns here, so the text is never also typed.
			return;
		}
		final boolean enter = m_key_enter == 1;
		// Instrumentation's synchronous key methods refuse to run on the main thread, so typing
		// happens on a new thread.
		new Thread() {
			@Override
			public void run() {
				Instrumentation inst = new Instrumentation();
				inst.sendStringSync(text);
				if (enter) {
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
				}
			}
		}.start();
	}
}
