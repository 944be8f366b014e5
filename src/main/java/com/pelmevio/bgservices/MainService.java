/*
 * Runs as a long-lived foreground Android service that tracks the device through the GPS and
 * network location providers, listens for charger, battery, shutdown and SMS broadcasts, and uses
 * the accelerometer to tell moving from still. Each event is written as a semicolon-separated line
 * to the activity report file, and to the status report when one is named, then sent to the server
 * as a "$GM" header message with an event code through UpdateServer, mostly on a short-lived
 * worker thread. Timers drive the reporting: the on-mode timer ticks every 10 seconds for on-shift
 * and ping reports, and the no-motion timer fires after inactivity and hands over to the hourly
 * sleep-mode timer. Motion seen by the sensor listener cancels both of those and restarts the
 * countdown. Most state is static and shared through GTConstants, so other code reads flags such
 * as gpsEnabled and calls the static open, pause and stop helpers.
 */
package com.pelmevio.bgservices;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.db.PelmeVioDB;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.ui.screens.diagnostics;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started through onStartCommand and never bound; onCreate registers every listener, receiver,
 * timer and lock once, and onDestroy releases them.
 */
public class MainService extends Service {

	/*****************************************************************************
	 * Declarations
	 ****************************************************************************/

	Context ctx;

	PelmeVioDB myDatabase;
	/**
	 * Controls whether onDestroy shows the "service ending" notice; changed through
	 * setDisplayNotification.
	 */
	static boolean displayNotification = true;
	/**
	 * True while network-provider updates are believed registered; refreshed from provider state
	 * by the on-mode timer and cleared by the pause and close helpers.
	 */
	static boolean wifiEnabled = true;

	private static LocationListener wifiLocationListner;
	/**
	 * Each timer field is set to null whenever its timer is cancelled, so a null value means "not
	 * running" to the code that restarts it.
	 */
	static Timer deviceSleepModeTimer;
	static Timer deviceOnModeTimer;
	static Timer tourReminder;
	/**
	 * Text shown when the tour reminder fires; it is static, so the most recent
	 * initializetourReminder call decides what is shown.
	 */
	static String tourtimerMessage;
	/**
	 * Set when the system restarts the sticky service with a null intent; onDestroy then skips its
	 * ending notice.
	 */
	boolean onStartNull = false;

	PreferenceDB preferencedb;

	BroadcastReceiver batteryLevelReceiver;
	BroadcastReceiver powerOffReceiver;

	WifiManager wifiManager;

	Notification notif;

	BroadcastReceiver textReceivedReceiver;
	BroadcastReceiver batteryConnectedReceiver;
	BroadcastReceiver batteryDisConnectedReceiver;
	/**
	 * Separator used by mainserviceDialog to keep only the first line of a multi-line message.
	 */
	static String CRLF = "\r\n";
	/**
	 * True while GPS updates are believed registered; isgpsActivated exposes it and the on-mode
	 * timer picks between the "01" and "21" reports with it.
	 */
	static boolean gpsEnabled = false;
	static Timer noMotionTimer;

	static LocationManager locationManagerObj; // Location Manager
	private static LocationListener locationListnerObj; // Listener to GPS
	static LocationManager wifiLocationManager; // Wifi Manager
	/**
	 * Epoch seconds of the last accepted or stored GPS reading, from System.currentTimeMillis() /
	 * 1000.
	 */
	static long lastAcquire = 0;
	static long lastWifiAcquire = 0;
	/**
	 * Makes send_nodata_message go out once per offline period; cleared as soon as the device is
	 * online again.
	 */
	static boolean nodatasmsSent = false; // flag

	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Main entry point.
	// /////////////////////////////////////////////////////////////////////////
	public void onCreate() {
		super.onCreate();

		// The application context is kept for notifications, toasts and main-looper handlers
		// created later from timer and worker threads.
		ctx = this.getApplicationContext();

		// initialize Database
		myDatabase = new PelmeVioDB(this);
		// Used only by loadParams, which opens and closes it around a single read.
		preferencedb = new PreferenceDB(this);

		//***************************************************************************************************************************
		//																																Start GPS
		//***************************************************************************************************************************


		// get GPS location manager
		locationManagerObj = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With no location service, gpsEnabled keeps its previous value and no GPS updates are
		// requested below.
		if (locationManagerObj != null)
			gpsEnabled = locationManagerObj
					.isProviderEnabled(LocationManager.GPS_PROVIDER);


		// GPS location listener, also for a later openLocationListener
		locationListnerObj = new MainLocationListener();

		// GPS updates are requested only if the provider is switched on right now; otherwise the
		// sensor listener or openLocationListener may register them later.
		if (gpsEnabled == true) {

			try {

				// minTime and minDistance are field initializers (1000 ms, 1), so they already
				// hold their values when onCreate runs.
				locationManagerObj.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, minTime, minDistance,
						locationListnerObj);

				// start GPS satellite listener
				new GpsSats().StartTracking(this);

			} catch (SecurityException e) {
				// A missing location permission or any other failure leaves GPS marked off, so
				// reports fall back to the "tracking failed" code when Wi-Fi is also off.
				gpsEnabled = false;
			} catch (Exception e) {
				gpsEnabled = false;
			}
		}

		// get Wifi location manager
		wifiLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Uses the same LocationManager service as GPS but keeps a separate listener, so each
		// provider can be removed on its own.
		if (wifiLocationManager != null)
			wifiEnabled = wifiLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Create listener for Wifi location changes
		wifiLocationListner = new WifiLocationListener();

		if (wifiEnabled == true) {

			try {
				wifiLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, minTime, minDistance,
						wifiLocationListner);
			} catch (SecurityException e) // Permission missing
			{
				// A SecurityException here shows a notice asking the user to turn on high-accuracy
				// location.
				wifiEnabled = false;
				Utility.displayNotification(ctx,
						GTConstants.toastCode, "PelmeVio Info",
						"You must enable High Accuracy GPS Location");
			} catch (Exception e) {
				wifiEnabled = false;
			}
		}


		// Register Receivers
		registerBatteryPowerConnected();
		// Receivers are registered before the timers start, so battery and charger state can reach
		// GTConstants before the first report.
		registerBatteryPowerDisConnected();
		registerReceiverForTextReceived();
		registerLowBatteryUpdate();
		registerPowerOff();
		detectDeviceSensor();
		// Parses GTConstants.LOCATIONUPDATESINTERVAL before onStartCommand has run, so the value
		// must already hold a numeric string; an interval of zero disables the timer.
		initializeOnModeTimerEvent();
		// Likewise parses GTConstants.LOCATIONUPDATEDISTANCEINTERVAL, which sets the no-motion
		// delay.
		initializeNoMotionTimerEvent();
		// A partial wake lock keeps the CPU running so the timers keep firing with the screen off;
		// it stays held until onDestroy.
		powerManagerNMT = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManagerNMT != null) {
			wakeLockNMT = powerManagerNMT.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "Sleep Mode Timer WakeLock");
			if (wakeLockNMT != null)
				wakeLockNMT.acquire();
		}

		// A full Wi-Fi lock keeps the Wi-Fi radio active for network positions and server sends;
		// it is released in onDestroy.
		wifiManager = (WifiManager) this.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null) {

			wifiLock = wifiManager
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "WIFI-Lock");
			if (wifiLock != null) {
				wifiLock.acquire();
			}

		}
	}

	/**
	 * Teardown mirrors onCreate: receivers, listeners, locks, then timers.
	 */
	public void onDestroy() {
		super.onDestroy();
		// The notice is skipped after a restart with a null intent or when notifications were
		// turned off.
		if (!onStartNull && displayNotification == true)
			Utility.displayNotification(ctx,
					GTConstants.toastCode, "PelmeVio Info",
					"PelmeVio events service ending");
		GTConstants.service_intent = null;

		// Unregister BroadcastReceivers

		unregisterReceiver(batteryLevelReceiver);
		unregisterReceiver(batteryConnectedReceiver);
		unregisterReceiver(batteryDisConnectedReceiver);
		unregisterReceiver(textReceivedReceiver);
		unregisterReceiver(powerOffReceiver);

		// Stop the location, satellite and motion listeners
		try {
			// Failures while removing listeners are swallowed, so the wake lock, Wi-Fi lock and
			// timers below are still released.
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(sensorListener);
			locationManagerObj.removeUpdates(locationListnerObj);
			wifiLocationManager.removeUpdates(wifiLocationListner);
			locationManagerObj.removeGpsStatusListener(gpsStatusListener);
		} catch (Exception e) {
		}
		wakeLockNMT.release();
		wifiLock.release();

		// Each timer is cancelled, purged and nulled, so code that checks for null, such as the
		// sensor listener, knows to create a new one.
		if (deviceOnModeTimer != null) {
			deviceOnModeTimer.cancel();
			deviceOnModeTimer.purge();
			deviceOnModeTimer = null;
		}
		if (noMotionTimer != null) {
			noMotionTimer.cancel();
			noMotionTimer.purge();
			noMotionTimer = null;
		}
		if (deviceSleepModeTimer != null) {
			deviceSleepModeTimer.cancel();
			deviceSleepModeTimer.purge();
			deviceSleepModeTimer = null;
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, which then calls
	 * this with a null intent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		return Service.START_STICKY;
	}

	void handleStart(Intent intent, int startId) {
		// startForeground needs a nonzero notification id; this one stays fixed, so later calls
		// replace the same notification.
		final int FOREGROUND_ID = 13706;
		// A null intent means the process was restarted, so the shared GTConstants values are
		// reloaded from shared preferences and the preference database.
		if (intent == null) {
			onStartNull = true;
			loadParams();
		}
		Intent notificationIntent = new Intent(this, diagnostics.class);
		notificationIntent.putExtra("NotificationMessage", "Notification");

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping the notification
		// opens the diagnostics screen with the current extras.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notif = new Notification.Builder(this).setContentTitle("PelmeVio")
				.setContentText("Reporting service")
				.setSmallIcon(getNotificationIcon()).setContentIntent(pIntent)
				.build();
		// Runs the service in the foreground with an ongoing notification, which makes the system
		// less likely to stop it.
		startForeground(FOREGROUND_ID, notif);
		Utility.displayNotification(ctx,
				GTConstants.toastCode, "PelmeVio Info",
				"PelmeVio events service started");

		// Location updates stay open only when the state is not off shift and the diagnostics flag
		// is set; every other case pauses both providers until motion or other code reopens them.
		if (!Utility.getcurrentState().equals(GTConstants.offShift)
				&& GTConstants.isDignostics == true)
			openLocationListener();
		else
			pauseLocationListener();
	}

	/**
	 * Read only by onDestroy.
	 */
	public static void setDisplayNotification(boolean state) {
		displayNotification = state;
	}

	private int getNotificationIcon() {
		// API 21 and above use gt_notification; older versions use the launcher-style icon.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.gt_notification : R.drawable.icon;
	}

	/**
	 * Restores settings from the comma-separated "serviceString" preference by position: index 0
	 * is sendData, 7 is tcpPort, 19 is isAllowAddOfficers. A field is set only when the string has
	 * enough parts, so "true,report.txt" sets just sendData and darfileName and leaves the rest
	 * unchanged.
	 */
	private void loadParams() {
		String serviceData = Utility.getsharedPreference(this, "serviceString");
		// String.split drops trailing empty parts, so "true,a,," yields two elements and none of
		// the later fields are touched.
		String[] tmp = serviceData.split(",");

		// One try covers every assignment, so the first failure stops the rest; a non-numeric port
		// at index 7 leaves indexes 8 to 19 unset.
		try {
			if (tmp.length > 0)
				GTConstants.sendData = Boolean.valueOf(tmp[0]);
			if (tmp.length > 1)
				GTConstants.darfileName = tmp[1];
			if (tmp.length > 2)
				GTConstants.tarfileName = tmp[2];
			if (tmp.length > 3)
				GTConstants.trpfilename = tmp[3];
			if (tmp.length > 4)
				GTConstants.srpfileName = tmp[4];
			if (tmp.length > 5)
				GTConstants.tourName = tmp[5];
			if (tmp.length > 6)
				GTConstants.darTemplate = tmp[6];
			if (tmp.length > 7)
				GTConstants.tcpPort = Integer.parseInt(tmp[7]);
			if (tmp.length > 8)
				GTConstants.tcpAddress = tmp[8];
			if (tmp.length > 9)
				GTConstants.useExternalScannerApp = Boolean.valueOf(tmp[9]);
			if (tmp.length > 10)
				GTConstants.isOnlineTimeandAttendance = Boolean
						.valueOf(tmp[10]);
			if (tmp.length > 11)
				GTConstants.isLoginRequired = Boolean.valueOf(tmp[11]);
			if (tmp.length > 12)
				GTConstants.sendPing = Boolean.valueOf(tmp[12]);
			if (tmp.length > 13)
				GTConstants.isAppSuspended = Boolean.valueOf(tmp[13]);
			if (tmp.length > 14)
				GTConstants.startShiftOnOfficerSwap = Boolean.valueOf(tmp[14]);
			if (tmp.length > 15)
				GTConstants.allowAssistedGps = Boolean.valueOf(tmp[15]);
			if (tmp.length > 16)
				GTConstants.offShiftTracking = Boolean.valueOf(tmp[16]);
			if (tmp.length > 17)
				GTConstants.isTagScanReports = Boolean.valueOf(tmp[17]);
			if (tmp.length > 18)
				GTConstants.isUniqueTagScanReports = Boolean.valueOf(tmp[18]);
			if (tmp.length > 19)
				GTConstants.isAllowAddOfficers = Boolean.valueOf(tmp[19]);
		} catch (Exception e) {
		}

		// load intervals
		preferencedb.open();
		// Row "1" holds the intervals and connection settings in fixed columns 1 to 10, read as
		// strings and parsed where needed.
		Cursor c = preferencedb.getRecordByRowID("1");
		GTConstants.LOCATIONUPDATESINTERVAL = c.getString(1);
		GTConstants.LOCATIONUPDATEDISTANCEINTERVAL = c.getString(2);
		GTConstants.SERVERIP = c.getString(3);
		// These parses sit outside any try, so a non-numeric port or accelerometer value throws
		// out of loadParams and handleStart.
		GTConstants.SERVERPORT = Integer.parseInt(c.getString(4));
		GTConstants.PANIC_NUMBER = c.getString(5);
		GTConstants.UNIQUE_ID = c.getString(6);
		GTConstants.ACCELEROMETER_SPEED = Integer.parseInt(c.getString(7));
		GTConstants.LICENSE_ID = c.getString(8);
		GTConstants.PHONE_TYPE = c.getString(9);
		GTConstants.REGISTRATION = Boolean.parseBoolean(c.getString(10));
		c.close();
		GTConstants.report_name = Utility.getsharedPreference(this, "userName");
		c.close();
		preferencedb.close();
	}

	/**
	 * Reports the flag only; it does not query the provider.
	 */
	public static boolean isgpsActivated() {
		return gpsEnabled;
	}

	/**
	 * ACTION_SHUTDOWN arrives as the device powers down, so the log lines and server message must
	 * be issued right away.
	 */
	private void registerPowerOff() {
		powerOffReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Utility.write_to_file(MainService.this,
						GTConstants.dardestinationFolder
								+ GTConstants.darfileName, "User Power Off;"
								+ GTConstants.currentBatteryPercent + ";"
								+ Utility.getLocalTime() + ";"
								+ Utility.getLocalDate() + "\r\n", true);
				// add to status report
				if (GTConstants.srpfileName.length() > 1)
					Utility.write_to_file(MainService.this,
							GTConstants.dardestinationFolder
									+ GTConstants.srpfileName, "User Power Off;"
									+ GTConstants.currentBatteryPercent + ";"
									+ Utility.getLocalTime() + ";"
									+ Utility.getLocalDate() + "\r\n", true);
				// Send power off message to the server
				setCellID();
				final String powerOffMessage = Utility.getHeaderMessage("$GM",
						"95");// User power off
				// The send runs on its own thread because UpdateServer can block while another
				// transmission is busy; a new thread has no Looper, so one is prepared first.
				Thread msgThread = new Thread() {
					public void run() {
						Looper.prepare();
						UpdateServer(powerOffMessage, false);
					}
				};
				msgThread.start();

			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(powerOffReceiver, intentFilter);
	}

	/**
	 * Forwards ACTION_POWER_CONNECTED to batteryPowerConnected on the main thread.
	 */
	private void registerBatteryPowerConnected() {
		batteryConnectedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				batteryPowerConnected(intent);
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		// Register Connected Receiver
		registerReceiver(batteryConnectedReceiver, intentFilter);
	}

	/**
	 * Log lines are written only when the state is not off shift, but the "50" message and the
	 * notification go out in every state.
	 */
	protected void batteryPowerConnected(Intent intent) {
		on_charger = true;
		setCellID();
		// Write to DAR file
		if (!Utility.getcurrentState().equals(GTConstants.offShift)) {
			Utility.write_to_file(MainService.this,
					GTConstants.dardestinationFolder + GTConstants.darfileName,
					"On Charger;" + GTConstants.currentBatteryPercent + ";"
							+ Utility.getLocalTime() + ";"
							+ Utility.getLocalDate() + "\r\n", true);
			// Write to status report
			if (GTConstants.srpfileName.length() > 1) {

				Utility.write_to_file(MainService.this,
						GTConstants.dardestinationFolder
								+ GTConstants.srpfileName, "On Charger;"
								+ GTConstants.currentBatteryPercent + ";"
								+ Utility.getLocalTime() + ";"
								+ Utility.getLocalDate() + "\r\n", true);
			}
		}


		final String batteryPowerConnectedMessage = Utility.getHeaderMessage(
				"$GM", "50");
		Thread msgThread = new Thread() {
			public void run() {
				Looper.prepare();
				UpdateServer(batteryPowerConnectedMessage, false);
			}
		};
		msgThread.start();
		Utility.displayNotification(ctx,
				GTConstants.toastCode, "PelmeVio Info",
				"On Charger");
		// Clearing the flag lets the next drop below the low-battery level, after unplugging, send
		// a new "98" alert.
		low_batt_sent = false;
	}

	/**
	 * Forwards ACTION_POWER_DISCONNECTED to batteryPowerDisConnected.
	 */
	private void registerBatteryPowerDisConnected() {
		batteryDisConnectedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				batteryPowerDisConnected(intent);
			}
		};// end BroadcastReceiver
			// create IntentFilter
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(batteryDisConnectedReceiver, intentFilter);
	}

	/**
	 * Mirror of batteryPowerConnected with "Off Charger" and code "51", but it leaves
	 * low_batt_sent alone.
	 */
	private void batteryPowerDisConnected(Intent intent) {
		on_charger = false;
		setCellID();
		if (!Utility.getcurrentState().equals(GTConstants.offShift)) {
			Utility.write_to_file(MainService.this,
					GTConstants.dardestinationFolder + GTConstants.darfileName,
					"Off Charger;" + GTConstants.currentBatteryPercent + ";"
							+ Utility.getLocalTime() + ";"
							+ Utility.getLocalDate() + "\r\n", true);
			if (GTConstants.srpfileName.length() > 1)
				Utility.write_to_file(MainService.this,
						GTConstants.dardestinationFolder
								+ GTConstants.srpfileName, "Off Charger;"
								+ GTConstants.currentBatteryPercent + ";"
								+ Utility.getLocalTime() + ";"
								+ Utility.getLocalDate() + "\r\n", true);
		}
		final String batteryPowerDisConnectedMessage = Utility
				.getHeaderMessage("$GM", "51");

		Thread msgThread = new Thread() {
			public void run() {
				Looper.prepare();
				UpdateServer(batteryPowerDisConnectedMessage, false);
			}
		};
		msgThread.start();

		Utility.displayNotification(ctx,
				GTConstants.toastCode, "PelmeVio Info",
				"Off Charger");

	}

	private void registerLowBatteryUpdate() {
		batteryLevelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				lowBatteryLevelEvent(intent);
			}
		};// end BroadcastReceiver
			// create IntentFilter
		IntentFilter intentFilter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once and then every change.
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Register battery changed
		registerReceiver(batteryLevelReceiver, intentFilter);
	}

	/**
	 * Converts level/scale to a whole percent with integer division: level 37 on scale 50 gives
	 * 74. Missing extras read as -1 and the event is ignored.
	 */
	protected void lowBatteryLevelEvent(Intent batteryLevelIntent) {
		int rawlevel = batteryLevelIntent.getIntExtra("level", -1);
		int scale = batteryLevelIntent.getIntExtra("scale", -1);
		if (rawlevel >= 0 && scale > 0) {
			int level = (rawlevel * 100) / scale;
			// Both the bucketed level and the raw percent are stored; the percent string is what
			// the event log lines include.
			GTConstants.currentBatterylevel = Utility.getBatteryLevel(level);
			GTConstants.currentBatteryPercent = String.valueOf(level);
			setCellID();

			// save if you need to send a notice if critical
			if (level <= GTConstants.low_bat_level && low_batt_sent == false
					&& on_charger == false) {
				low_batt_sent = true;
				final String lowBatteryEvent = Utility.getHeaderMessage("$GM", "98");
				Thread msgThread = new Thread() {
					public void run() {
						// Sent with sync set to true and without Looper.prepare, unlike the
						// charger messages.
						UpdateServer(lowBatteryEvent, true);
					}
				};
				msgThread.start();

			}
		}
	}

	private void registerReceiverForTextReceived() {
		textReceivedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				txtReceived(intent);
			}
		};// end BroadcastReceiver
			// create IntentFilter
		IntentFilter textReceivedFilter = new IntentFilter();
		// Filters on the raw SMS_RECEIVED action string.
		textReceivedFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Passing BROADCAST_SMS as the broadcast permission means only senders holding that
		// permission can deliver to this receiver.
		registerReceiver(textReceivedReceiver, textReceivedFilter,
				Manifest.permission.BROADCAST_SMS, null);
	}

	/**
	 * Handles incoming SMS only on API levels above 18; older versions ignore the broadcast.
	 */
	protected void txtReceived(Intent intent) {
		// get the message bundle and the msg objects
		if (intent.getAction() != null
				&& intent.getAction().equals(
				"android.provider.Telephony.SMS_RECEIVED")) {
			Bundle bundle = intent.getExtras();
			String msg_from = "";
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");
				if (pdus != null && pdus.length > 0) {
					final SmsMessage[] messages = new SmsMessage[pdus.length];

					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
						for (int i = 0; i < pdus.length; i++) {
							// getMessagesFromIntent returns one SmsMessage per PDU, so index i
							// matches pdus[i].
							SmsMessage smsMessage[] = Telephony.Sms.Intents
									.getMessagesFromIntent(intent);
							msg_from = smsMessage[i].getOriginatingAddress();
							String msgBody = smsMessage[i].getMessageBody();

							// A sender whose address contains all three fragments is treated as
							// the supervisor: code "70" is sent and the body is shown through
							// mainserviceDialog, which adds code "71". Separately, any sender
							// whose body contains the status phrase gets an SMS reply with the
							// current state.
							if (msg_from.contains("555")
									&& msg_from.contains("010")
									&& msg_from.contains("0199")) {
								final String supervisorMessageEvent = Utility
										.getHeaderMessage("$GM", "70");
								Thread msgThread = new Thread() {
									public void run() {
										UpdateServer(supervisorMessageEvent, true);
									}
								};
								msgThread.start();
								mainserviceDialog("Message from Supervisor ",
										msgBody);
							}

							// check for status request
							if (msgBody.contains("PelmeVio Status"))
								Utility.send_sms(this, msg_from,
										"PelmeVio running - "
												+ Utility.getcurrentstateVerbose());
						}
					}
				}
			}
		}
	}

	/**
	 * Shows a message as a check-point notification and, for ordinary messages, logs it and
	 * reports it to the server. A body marked "**SM" or "**US" is stored in the messages database
	 * and shown only as a generic notice; with both markers the "**SM" text wins, because the
	 * second check runs on the replaced text.
	 */
	public void mainserviceDialog(String title, String Message) {
		String message = Message;
		if (Message.contains("**SM") || Message.contains("**US")) {
			Utility.add_to_messagesDB(ctx, "*", message, false);
			if (message.contains("**SM"))
				message = "You have a secure message waiting";
			if (message.contains("**US"))
				message = "You have a message waiting";
		}
		try {
			// Only the first line is shown and logged: "Hello\r\nSecond" becomes "Hello". After a
			// marker replacement there is no CRLF left, so the text stays whole.
			if (Message.contains(MainService.CRLF)) {
				String messageParts[] = message.split(MainService.CRLF);
				message = messageParts[0];
			}
			Utility.displayNotification(ctx,
					GTConstants.checkPointCode, title, message);
			// Marked messages and titles containing "Check Point" are neither logged nor reported
			// as type "3"; the report is sent on the calling thread and can block there.
			if (Message.contains("**SM") == false
					&& Message.contains("**US") == false
					&& title.contains("Check Point") == false) {
				// The log lines are skipped while off shift, but the server report is still sent.
				if (!Utility.getcurrentState().equals(GTConstants.offShift)) {
					// add to DAR
					Utility.write_to_file(ctx,
							GTConstants.dardestinationFolder
									+ GTConstants.darfileName, "Message;"
									+ message + ";" + Utility.getLocalTime()
									+ ";" + Utility.getLocalDate() + "\r\n",
							true);
					// add to status report
					if (GTConstants.srpfileName.length() > 1)
						Utility.write_to_file(ctx,
								GTConstants.dardestinationFolder
										+ GTConstants.srpfileName, "Message;"
										+ message + ";"
										+ Utility.getLocalTime() + ";"
										+ Utility.getLocalDate() + "\r\n",
								true);
				}
				String messageUDP = Utility.getReportMessage("3",
						Utility.getLocalTime(), Utility.getLocalDate(),
						GTConstants.report_name, message);
				UpdateServer(messageUDP, true);
			}

			// Titles containing "Message from Supervisor" also send code "71" on a worker thread,
			// after any type "3" report above.
			if (title.contains("Message from Supervisor")) {
				final String supervisorMessageEvent = Utility.getHeaderMessage("$GM",
						"71");
				Thread msgThread = new Thread() {
					public void run() {
						UpdateServer(supervisorMessageEvent, true);
					}
				};
				msgThread.start();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Posts the toast to the main looper so it can be called from timer or worker threads; a null
	 * message does nothing.
	 */
	private void thread_toast(final String message) {
		if (message != null) {
			try {
				Handler h = new Handler(ctx.getMainLooper());
				h.post(new Runnable() {
					public void run() {
						// display toast
						Toast toast = Toast.makeText(ctx, message,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Warns when the device is not registered but sends anyway. It polls every 100 ms until no
	 * other transmission is busy, so sends are serialised and the caller can wait without limit.
	 */
	private void UpdateServer(String serviceEventsMessageUDP, boolean sync) {
		if (!Utility.deviceRegistered()) {
			Utility.displayNotification(ctx,
					GTConstants.toastCode, "PelmeVio Info",
					"Warning: You are NOT registered!");
		}
		while (Utility.isTransmitBusy())
			Utility.Sleep(100);
		Utility.sendDataToServer(ctx, serviceEventsMessageUDP, true, sync, true);

	}

	/**
	 * Cancels any earlier reminder, then schedules a one-shot reminder for an absolute time in the
	 * format "MM-dd-yy HH:mm:ss". Text that does not parse returns with no reminder set. A time
	 * already in the past makes Timer run the task at once.
	 */
	public void initializetourReminder(String set, String message) {
		canceltourReminder();
		tourtimerMessage = message;
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy HH:mm:ss",
				Locale.US);

		Date time_event = null;
		try {
			time_event = sdf.parse(set);
		} catch (ParseException e1) {
			return;
		}
		final Timer timer = new Timer();
		tourReminder = timer;
		TimerTask tourTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The task posts to the main looper; if canceltourReminder or a newer reminder
				// replaced this timer in the meantime, the identity check drops the stale firing.
				Handler h = new Handler(ctx.getMainLooper());
				h.post(new Runnable() {
					public void run() {
						timer.cancel();
						timer.purge();
						if (tourReminder != timer)
							return; // cancelled as it fired
						tourReminder = null;
						mainserviceDialog("Tour", tourtimerMessage);
					}
				});
			}
		};

		if (time_event != null)
			try {
				tourReminder.schedule(tourTimerTask, time_event);
			} catch (Exception e) {
			}
	}

	/**
	 * True from scheduling until the reminder fires or is cancelled.
	 */
	public static boolean istourReminder() {
		return tourReminder != null;
	}

	/**
	 * Static so other screens can clear the reminder without a service instance.
	 */
	public static void canceltourReminder() {
		if (tourReminder != null) {
			tourReminder.cancel();
			tourReminder.purge();
			tourReminder = null;
		}

	}

	/**
	 * Ticks every 10 seconds. timeScalar counts ticks, and on shift a report goes out when
	 * timeScalar reaches interval/10000 (integer): "60000" gives 6 ticks, one report a minute, and
	 * "15000" gives 1, a report every tick. Off shift with pings on, "47" is sent on the 25th
	 * tick, about every 250 seconds.
	 */
	public void initializeOnModeTimerEvent() {
		if (Long.parseLong(GTConstants.LOCATIONUPDATESINTERVAL) == 0)
			return;

		deviceOnModeTimer = new Timer();
		TimerTask deviceOnModeTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Provider flags are refreshed from system settings only when on shift, tracking
				// off shift, or in diagnostics; otherwise they keep their last value.
				if (Utility.getcurrentState().equals(GTConstants.onShift)
						|| GTConstants.offShiftTracking
						|| GTConstants.isDignostics == true) {
					// check GPS enabled
					if (locationManagerObj != null)
						gpsEnabled = locationManagerObj
								.isProviderEnabled(LocationManager.GPS_PROVIDER);
					else
						gpsEnabled = false;

					if (wifiLocationManager != null)
						wifiEnabled = wifiLocationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					else
						wifiEnabled = false;

					if (gpsEnabled == false)
					{
						
					}
					else{
						
					}
					if (wifiEnabled == false)
					{
						
					}
					else
					{
						
					}
				}


				// displayScheduledMessage returns text only when a reminder is due; it is stored
				// and shown on the main thread because mainserviceDialog shows notifications and
				// may send.
				String msg = Utility.displayScheduledMessage(ctx);
				if (msg != null) {
					GTConstants.scheduledMessage = msg;

					Handler h = new Handler(ctx.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							mainserviceDialog("Reminder", msg);
						}
					});

				}
				// check network state
				if (!Utility.isOnline(ctx)) {
					if (!nodatasmsSent) {
						Utility.send_nodata_message(ctx);
						nodatasmsSent = true;
					}
				} else
					nodatasmsSent = false;

				// Cell ID lookup and sending run on a new thread each tick, so a slow or blocked
				// send does not delay the timer thread.
				Thread msgThread = new Thread() {
					public void run() {
						setCellID();
						timeScalar++;
						// send onShift if we have a server connection, reset
						// time scalar)
						if (Utility.getcurrentState().equals(
								GTConstants.onShift)) {
							if (timeScalar >= Long
									.parseLong(GTConstants.LOCATIONUPDATESINTERVAL) / 10000) {
								timeScalar = 0;
								String deviceModeMessage;
								// Code "21" marks on shift with both providers off; "01" is the
								// normal on-shift report.
								if (gpsEnabled == false && wifiEnabled == false)
									deviceModeMessage = Utility.getHeaderMessage(
											"$GM", "21");// on shift, Tracking
									// Failed
								else
									deviceModeMessage = Utility.getHeaderMessage(
											"$GM", "01");// on shift

								// Looper.prepare runs at most once per thread because each tick
								// creates a fresh thread.
								Looper.prepare();
								UpdateServer(deviceModeMessage, false);
								// Resetting after each report makes the average speed cover one
								// reporting interval.
								GTConstants.locationInfoDTO.resetAverageSpeed();
							}
						} else if (GTConstants.sendPing) { // still sent ping
							if (timeScalar > 24) {
								timeScalar = 0;
								String deviceModeMessage = Utility.getHeaderMessage(
										"$GM", "47");
								Looper.prepare();
								UpdateServer(deviceModeMessage, true);
							}
						}
					}
				};
				msgThread.start();
			}
		};
		// First tick after 10 seconds, then every 10 seconds.
		long time_event = 10 * 1000;
		deviceOnModeTimer.schedule(deviceOnModeTimerTask, time_event,
				time_event);
	}

	/**
	 * Cancels the no-motion timer so it fires only once per still period, then every hour sets
	 * isOnSleep and sends code "02" until motion cancels this timer.
	 */
	private void initializeSleepModeTimerEvent() {
		long time_event = 1 * 3600 * 1000;
		if (noMotionTimer != null) {
			noMotionTimer.cancel();
			noMotionTimer.purge();
			noMotionTimer = null;
		}
		deviceSleepModeTimer = new Timer();
		TimerTask deviceSleepModeTimerTask = new TimerTask() {
			@Override
			public void run() {
				GTConstants.isOnSleep = true;
				setCellID();
				final String deviceModeMessage = Utility.getHeaderMessage("$GM",
						"02");
				Thread msgThread = new Thread() {
					public void run() {
						Looper.prepare();
						UpdateServer(deviceModeMessage, false);
					}
				};
				msgThread.start();

			}
		};
		deviceSleepModeTimer.schedule(deviceSleepModeTimerTask, time_event,
				time_event);
	}

	/**
	 * Fires after the LOCATIONUPDATEDISTANCEINTERVAL value in milliseconds plus 10 seconds:
	 * "300000" gives 310000 ms. A value of zero leaves the timer unset.
	 */
	public void initializeNoMotionTimerEvent() {
		// should do nothing if interval is 0
		if (Long.parseLong(GTConstants.LOCATIONUPDATEDISTANCEINTERVAL) == 0)
			return;

		noMotionTimer = new Timer();
		TimerTask deviceNoMotionTimerTask = new TimerTask() {
			@Override
			public void run() {
				setCellID();
				// With pings off, the on-mode timer is stopped while still; the sensor listener
				// recreates it when motion returns.
				if (GTConstants.sendPing == false
						&& deviceOnModeTimer != null) {
					deviceOnModeTimer.cancel();
					deviceOnModeTimer.purge();
					deviceOnModeTimer = null;
				}
				// Code "61" reports that no motion was seen for the full delay.
				final String noMotionEventMSG = Utility.getHeaderMessage("$GM",
						"61");
				Thread msgThread = new Thread() {
					public void run() {
						Looper.prepare();
						UpdateServer(noMotionEventMSG, false);
					}
				};
				msgThread.start();

				// Hands over to the hourly sleep-mode timer, which also cancels this one.
				initializeSleepModeTimerEvent();
				// close location listener, power saving measure
				if (GTConstants.isDignostics == false
						&& GTConstants.sendPing == false)
					pauseLocationListener();
			}
		};
		if (!GTConstants.LOCATIONUPDATEDISTANCEINTERVAL.equals("0")) {
			long time_event = 1000 * 10
					+ Long.parseLong(GTConstants.LOCATIONUPDATEDISTANCEINTERVAL);
			noMotionTimer.schedule(deviceNoMotionTimerTask, time_event,
					time_event);
		}
	}

	/**************************************************************************************************
	 *
	 * Purpose : Returns time of last GPS acquire (seconds)
	 *
	 **************************************************************************************************/
	public static long getLastAquire() {
		return lastAcquire;
	}

	/**************************************************************************************************
	 *
	 * Purpose : Returns time of last Wifi acquire (seconds)
	 *
	 **************************************************************************************************/
	public static long getLAstWifiAquire() {
		return lastWifiAcquire;
	}

	/**************************************************************************************************
	 *
	 * Listener for GPS geopoints
	 *
	 **************************************************************************************************/
	private class MainLocationListener implements LocationListener {

		/************************************************************************************************
		 *
		 * Purpose : Handles location change
		 *
		 ***********************************************************************************************/
		public void onLocationChanged(Location location) {
			// Null readings are ignored.
			if (location != null) {
				analyzeGPSLocation(location);
			}
		}

		/************************************************************************************************
		 *
		 * Purpose : Handles GPS disable
		 *
		 ***********************************************************************************************/
		public void onProviderDisabled(String provider) {
		}

		/************************************************************************************************
		 *
		 * Purpose : Handles GPS enable
		 *
		 ***********************************************************************************************/
		public void onProviderEnabled(String provider) {
		}

		/************************************************************************************************
		 *
		 * Purpose : Handles status update
		 *
		 ***********************************************************************************************/
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		/************************************************************************************************
		 *
		 * Purpose : location update logic
		 *
		 ***********************************************************************************************/
		private void analyzeGPSLocation(Location location) {
			// Filters GPS readings with limits of 45 for speed and 0.5 for acceleration, computed
			// from the distance to the previous accepted-accuracy reading over deltaT. The first
			// reading after start or timeout is only stored as a reference. The second has no
			// prior speed, so accel is set to 1000 and it is rejected, but its speed is kept.
			// Later readings can pass.
			double maxSpeed = 45; // m/s very fast but in range
			double deltaT = 0;
			double maxAccel = .5; // m/s very fast but in range

			// deltaT comes from the shared location DTO and doubles as the divisor for speed and
			// acceleration below.
			deltaT = GTConstants.locationInfoDTO.getLastAcquire(); // seconds
			// since
			if (deltaT > GTConstants.gpsTimeOut
					&& GTConstants.locationInfoDTO.getGpsFix() == true) { // invaildate
				// After a gap longer than gpsTimeOut, the reference point and speed are dropped,
				// so the next reading restarts the two-reading warm-up.
				lastLocation = null; // location if past timeout
				lastSpeed = -1; // clear so

			}
			// Accuracy is stored for every reading; only readings better than gpsAccuracy go
			// further or become the new reference.
			GTConstants.locationInfoDTO.setGpsAccuracy(location.getAccuracy());
			if (GTConstants.locationInfoDTO.getGpsAccuracy() < GTConstants.gpsAccuracy) {
				if (lastLocation != null) {
					double distance = GTConstants.locationInfoDTO.getDistance(
							location.getLatitude(), location.getLongitude(),
							lastLocation.getLatitude(),
							lastLocation.getLongitude());
					// With a distance of 20 and deltaT 10, speed is 2; with lastSpeed 1.5, accel
					// is 0.05, so the reading is accepted. A zero deltaT yields Infinity or NaN,
					// and both fail the comparisons below without throwing.
					double speed = distance / deltaT;
					double accel = 0;
					if (lastSpeed == -1)
						accel = 1000;
					else
						accel = Math.abs((lastSpeed - speed) / deltaT);

					// The speed is kept even for rejected readings, so the next acceleration is
					// measured against it.
					lastSpeed = speed;
					if (speed < maxSpeed && accel < maxAccel) {
						GTConstants.locationInfoDTO.setGpsStatus("A");
						GTConstants.captureTime = Utility.getUTCTime();
						GTConstants.captureDate = Utility.getUTCDate();
						GTConstants.locationInfoDTO.setLatitude(location
								.getLatitude());
						GTConstants.locationInfoDTO.setLongitude(location
								.getLongitude());
						GTConstants.locationInfoDTO.setGpsSpeed(location
								.getSpeed());

						// Only accepted readings update the published position, status "A",
						// capture time and lastAcquire.
						lastAcquire = System.currentTimeMillis() / 1000;
						// logic for entering geofence
						boolean isGeoFence = Utility.isInsideGeofence(ctx,
								String.valueOf(location.getLatitude()),
								String.valueOf(location.getLongitude()));
						// must be inside geofence and must be on shift
						if (isGeoFence
								&& Utility.getcurrentState().equals(
								GTConstants.onShift)
								&& GTConstants.lastGeoFence.contains("~")) {
							String[] geoFenceParts = GTConstants.lastGeoFence
									.split("~");
							try {
								// A non-numeric state or a missing part after "~" throws, and the
								// catch skips the whole entry event.
								if (Integer.valueOf(geoFenceParts[1]) == 0
										|| Integer.valueOf(geoFenceParts[1]) == 2) // entered
								{

									Utility.beep_buzz(ctx, true, true, 2); // only
									// for
									// enter
									// checkpoint
									mainserviceDialog("Enter Check Point",
											geoFenceParts[0]);
									// Write to DAR file
									if (!Utility.getcurrentState().equals(
											GTConstants.offShift)) {
										Utility.write_to_file(
												MainService.this,
												GTConstants.dardestinationFolder
														+ GTConstants.darfileName,
												"Activity;Enter Check Point;"
														+ geoFenceParts[0]
														+ ";"
														+ Utility.getLocalTime()
														+ ";"
														+ Utility.getLocalDate()
														+ "\r\n", true);
										// Write to status report
										if (GTConstants.srpfileName.length() > 1)
											Utility.write_to_file(
													MainService.this,
													GTConstants.dardestinationFolder
															+ GTConstants.srpfileName,
													"Activity;Enter Check Point;"
															+ geoFenceParts[0]
															+ ";"
															+ Utility
															.getLocalTime()
															+ ";"
															+ Utility
															.getLocalDate()
															+ "\r\n",
													true);
									}

									final String enterCheckPointMessage = Utility
											.getHeaderMessage("$GM", "38");// enter
																			// check
																			// point
									Thread msgThread = new Thread() {
										public void run() {
											Looper.prepare();
											UpdateServer(enterCheckPointMessage, false);
										}
									};
									msgThread.start();


								}
							} catch (Exception e) {
							}
						}
					}

				}
				// Every reading of good enough accuracy becomes the new reference, even a rejected
				// one, so each reading is compared with the one just before it.
				lastLocation = location;
				lastAcquire = System.currentTimeMillis() / 1000;
			}

		}
	}

	/**************************************************************************************************
	 *
	 * Listener for Wifi geopoints
	 *
	 **************************************************************************************************/
	private class WifiLocationListener implements LocationListener {

		/************************************************************************************************
		 *
		 * Purpose : Handles location change
		 *
		 ***********************************************************************************************/
		public void onLocationChanged(Location location) {
			// Network readings have no speed filter: any reading with accuracy better than
			// wifiAccuracy updates the Wi-Fi position and lastWifiAcquire.
			GTConstants.locationInfoDTO.setWifiAccuracy(location.getAccuracy());
			if (location.getAccuracy() < GTConstants.wifiAccuracy) {
				GTConstants.locationInfoDTO.setWifiLatitude(location.getLatitude());
				GTConstants.locationInfoDTO.setWifiLongitude(location.getLongitude());

				GTConstants.locationInfoDTO.setWifiStatus("A");

				lastWifiAcquire = System.currentTimeMillis() / 1000;
			}
		}

		/************************************************************************************************
		 *
		 * Purpose : Handles status update
		 *
		 ***********************************************************************************************/
		public void onStatusChanged(String provider, int status, Bundle extras) {
		} // end onStatusChanged

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	} // end Listener

	/**************************************************************************************************
	 *
	 * sub class to track satellite counts (only valid when data is updated)
	 *
	 **************************************************************************************************/
	public class GpsSats {
		/************************************************************************************************
		 *
		 * Purpose : Handles Track satellites
		 *
		 ***********************************************************************************************/
		public void StartTracking(final MainService mainService) {

			// Uses the manager from the passed service; the listener below is stored in the outer
			// field so onDestroy can remove it.
			final LocationManager locationManager = (LocationManager) mainService
					.getSystemService(Context.LOCATION_SERVICE);

			gpsStatusListener = new GpsStatus.Listener() {

				public void onGpsStatusChanged(int event) {

					switch (event) {
						case GpsStatus.GPS_EVENT_STARTED:
							break;
						case GpsStatus.GPS_EVENT_STOPPED:
							break;
						// FIRST_FIX falls through to SATELLITE_STATUS, so both recount the
						// satellites.
						case GpsStatus.GPS_EVENT_FIRST_FIX:
						case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
							try {
								GpsStatus status = locationManager
										.getGpsStatus(null);
								Iterable<GpsSatellite> sats = status
										.getSatellites();

								Iterator<GpsSatellite> satI = sats.iterator();
								int count = 0;

								// Only satellites whose usedInFix() is true are counted.
								while (satI.hasNext()) {

									GpsSatellite gps = satI.next();
									if (gps.usedInFix()) {
										count++; // add to satellite count
									}
								}
								// kick GPS listener if needed
								if (Utility.getcurrentState().equals(
										GTConstants.onShift)
										|| GTConstants.isDignostics == true)
									if (GTConstants.locationInfoDTO.getNumSats() != count
											&& locationManagerObj
											.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
										locationManagerObj.requestLocationUpdates(
												LocationManager.GPS_PROVIDER,
												minTime, minDistance,
												locationListnerObj);
									}
								// The new count is stored after the comparison, so the check above
								// always sees the previous count.
								GTConstants.locationInfoDTO.setNumSats(count);

							} catch (SecurityException e) {
							} catch (Exception e) {
							}

							break;
					}
				}
			};
			try {
				locationManager.addGpsStatusListener(gpsStatusListener);
			} catch (SecurityException e) {
			} catch (Exception e) {
			}
		}
	}

	/**************************************************************************************************
	 *
	 * Sensor Manager
	 *
	 **************************************************************************************************/
	PowerManager powerManagerNMT;
	/**
	 * Acquired in onCreate and released in onDestroy.
	 */
	PowerManager.WakeLock wakeLockNMT;

	WifiManager.WifiLock wifiLock;
	/**
	 * Set by GpsSats.StartTracking and removed in onDestroy.
	 */
	GpsStatus.Listener gpsStatusListener;
	/**
	 * Created with the instance, so it exists before detectDeviceSensor registers it and before
	 * onDestroy unregisters it.
	 */
	MySensorListener sensorListener = new MySensorListener();

	/**
	 * Registers for accelerometer events at normal rate; any failure is swallowed and motion
	 * detection simply stays off.
	 */
	private void detectDeviceSensor() {
		{
			try {
				SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				if (sensorManager != null)
					sensorManager.registerListener(sensorListener,
							sensorManager
									.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_NORMAL);
			} catch (Exception sensorError) {
			}
		}
	}

	/**
	 * Last motion magnitude, on the same scale as GTConstants.ACCELEROMETER_SPEED.
	 */
	float accelerometerSpeed = 0;

	/**
	 * Samples at most once a second; the first sample only seeds last_x, last_y and last_z, and
	 * each later one is compared with the sample before it.
	 */
	private class MySensorListener implements SensorEventListener {
		private long lastUpdate = -1;

		float threshold = 0.65f;
		float last_x = 0, last_y = 0, last_z = 0;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				long curTime = System.currentTimeMillis();
				if ((curTime - lastUpdate) > 1000) {
					lastUpdate = curTime;
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];

					if (last_x == 0) {
						last_x = x;
						last_y = y;
						last_z = z;
					} else {
						float deltaY = Math.abs(y - last_y);
						if (deltaY > threshold) {
							// A change along y above the 0.65 threshold calls setFootSteps(false).
							Utility.setFootSteps(false);
						}
						try {
							// The length of the change vector times 100: a change of 0.3, 0.4, 0
							// gives 0.5, so 50.
							accelerometerSpeed = 100 * (float) Math
									.sqrt(Math.pow(x - last_x, 2)
											+ Math.pow(y - last_y, 2)
											+ Math.pow(z - last_z, 2));
						} catch (Exception e) {
							accelerometerSpeed = 0;
						}

						// Motion above the threshold while on shift wakes the service: it clears
						// sleep, marks speed -1, reopens both providers, restarts the on-mode
						// timer if it was stopped, and restarts the no-motion countdown from now.
						if (accelerometerSpeed > GTConstants.ACCELEROMETER_SPEED
								&& Utility.getcurrentState().equals(
								GTConstants.onShift)) { // is at a bad
							// speed
							GTConstants.isOnSleep = false;
							GTConstants.locationInfoDTO.setGpsSpeed(-1);
							openLocationListener(); // kick GPS and wifi
							if (deviceOnModeTimer == null)
								initializeOnModeTimerEvent();

							if (noMotionTimer != null) {
								noMotionTimer.cancel();
								noMotionTimer.purge();
								noMotionTimer = null;
							}
							if (deviceSleepModeTimer != null) {
								deviceSleepModeTimer.cancel();
								deviceSleepModeTimer.purge();
								deviceSleepModeTimer = null;
							}
							initializeNoMotionTimerEvent();
						}
						// Stored for every processed sample, so deltas are taken between samples
						// about a second apart.
						last_x = x;
						last_y = y;
						last_z = z;
					}

				}// end msec

			}
		} // end on sensor
	} // end sensor listener

	/**************************************************************************************************
	 *
	 * Set local copy of current cell ID
	 *
	 **************************************************************************************************/
	private void setCellID() {
		// Builds an eight-character cell ID: a CDMA base station id in decimal, or a GSM LAC
		// followed by cell id in lower-case hex. LAC 0x1A2 and cell 0x3F give "1a23f", padded to
		// "0001a23f"; a CDMA id of 4321 gives "00004321".
		String strCellID = "00000000";

		try {
			TelephonyManager tm = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// PHONE_TYPE comes from loadParams; any value other than "CDMA" or "GSM" leaves the
			// default of eight zeros.
			if (GTConstants.PHONE_TYPE.equalsIgnoreCase("CDMA")) { // CDMA

				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					// Without either location permission the method returns early and
					// GTConstants.cellID keeps its previous value.
					return;
				}
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm
						.getCellLocation();
				if (cdmaCellLocation != null) {
					int id = cdmaCellLocation.getBaseStationId();
					if (id != -1)
						strCellID = Integer.toString(id);
				}
			}
			if (GTConstants.PHONE_TYPE.equalsIgnoreCase("GSM")) { // GSM

				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					return;
				}
				GsmCellLocation gsmCellLocation = (GsmCellLocation) tm
						.getCellLocation();
				if (gsmCellLocation != null) {
					int id = gsmCellLocation.getCid();
					int lac = gsmCellLocation.getLac();
					// Both parts must be known; a -1 in either keeps the default.
					if (id != -1 && lac != -1) {
						strCellID = Integer.toHexString(lac)
								+ Integer.toHexString(id);
					}
				}
			}
			// Pads on the left only; a longer string is kept as is.
			while (strCellID.length() < 8)
				strCellID = "0" + strCellID;
		} catch (Exception e) {
			// Failures, including a cell location of the other type, reset the ID to eight zeros.
			strCellID = "00000000";
		}
		GTConstants.cellID = strCellID;

	}

	/**************************************************************************************************
	 *
	 * Time scalar used to control message times like on shift
	 *
	 **************************************************************************************************/
	static int timeScalar = 0;

	/**************************************************************************************************
	 *
	 * handles stopping of timed evetns
	 *
	 **************************************************************************************************/
	public static void stopTimers() {
		// Cancels only the no-motion and sleep timers; the on-mode timer keeps running.
		try {
			if (noMotionTimer != null) {
				noMotionTimer.cancel();
				noMotionTimer.purge();
				noMotionTimer = null;
			}
			if (deviceSleepModeTimer != null) {
				deviceSleepModeTimer.cancel();
				deviceSleepModeTimer.purge();
				deviceSleepModeTimer = null;
			}
		} catch (Exception e) {
		}
	}

	/**************************************************************************************************
	 *
	 * Closes down location listener
	 *
	 **************************************************************************************************/
	public static void pauseLocationListener() {
		// Removes each listener only while its flag says it is registered, then marks both
		// providers off whatever happened.
		try {
			if (locationManagerObj != null) {
				if (gpsEnabled)
					locationManagerObj.removeUpdates(locationListnerObj);
			}
			gpsEnabled = false;
			if (wifiLocationManager != null) {
				if (wifiEnabled)
					wifiLocationManager.removeUpdates(wifiLocationListner);
			}
			wifiEnabled = false;
		} catch (Exception e) {
			gpsEnabled = false;
			wifiEnabled = false;
		}
	}

	/**************************************************************************************************
	 *
	 * Opens location listener
	 *
	 **************************************************************************************************/
	public static void openLocationListener() {
		// Re-registers each provider that is switched on now, with fixed 1000 ms and distance 1.
		// Registering the same listener again replaces its earlier request, and each flag ends up
		// showing whether its provider is tracked.
		try {
			if (locationManagerObj != null
					&& locationManagerObj
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManagerObj.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,// provider
						1000, // minTime
						1, // minDistance
						locationListnerObj); // listener
				gpsEnabled = true; // Let the code know we are tracking.
			} else
				gpsEnabled = false; // Let the code know off the lst in
			// pause.
			if (wifiLocationManager != null
					&& wifiLocationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				wifiLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,// provider
						1000, // minTime
						1, // minDistance ****** Increase min distance
						// for battery
						wifiLocationListner); // listener
				wifiEnabled = true; // Let the code know we are tracking.
			} else
				wifiEnabled = false; // Let the code know off the lst in
			// pause.
		} catch (SecurityException e) {
			gpsEnabled = false; // Let the code know off the lst in pause.
			wifiEnabled = false; // Let the code know off the lst in pause.
		} catch (Exception e) {
			gpsEnabled = false; // Let the code know off the lst in pause.
			wifiEnabled = false; // Let the code know off the lst in pause.
		}
	}

	/**************************************************************************************************
	 *
	 * Closes down location listener
	 *
	 **************************************************************************************************/
	public void closeLocationListener() {
		// Same as pauseLocationListener but needs an instance, because on failure it shows a
		// notice through ctx.
		try {
			if (locationManagerObj != null) {
				if (gpsEnabled)
					locationManagerObj.removeUpdates(locationListnerObj);
			}
			if (wifiLocationManager != null) {
				if (wifiEnabled)
					wifiLocationManager.removeUpdates(wifiLocationListner);
			}

			gpsEnabled = false; // If we are pausing we need to let the locals
			// know
			wifiEnabled = false;
		} catch (Exception e) {
			Utility.displayNotification(ctx,
					GTConstants.toastCode, "PelmeVio Info",
					"Failed to close Location Listener");
			gpsEnabled = false; // Let the code know off the lst in pause.
			wifiEnabled = false;
		}
	}

	/*************************************************************************************************
	 *
	 * reset GPS aiding data and restart location listener
	 ************************************************************************************************/
	public static void resetGPS() {
		// Runs only while GPS is tracked: it pauses both providers, sends the standard GPS extra
		// commands to clear aiding data and force XTRA and time injection, then reopens both.
		if (gpsEnabled) {
			pauseLocationListener();
			locationManagerObj.sendExtraCommand(LocationManager.GPS_PROVIDER,
					"delete_aiding_data", null);
			Bundle bundle = new Bundle();
			locationManagerObj.sendExtraCommand(LocationManager.GPS_PROVIDER,
					"force_xtra_injection", bundle);
			locationManagerObj.sendExtraCommand(LocationManager.GPS_PROVIDER,
					"force_time_injection", bundle);
			openLocationListener();
		}
	}

	/**
	 * Used by onCreate and by the satellite listener when it re-requests GPS updates.
	 */
	long minTime = 1000;
	float minDistance = 1;
	// variables for speed determination
	private Location lastLocation = null;
	/**
	 * -1 means there is no previous speed, which makes analyzeGPSLocation reject the next reading.
	 */
	private double lastSpeed = -1;

	/**
	 * Set when a "98" alert goes out and cleared only when the charger is connected.
	 */
	boolean low_batt_sent = false;
	/**
	 * Starts false and changes only on the connect and disconnect broadcasts.
	 */
	boolean on_charger = false;

}
