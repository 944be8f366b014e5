/*
 * Shows a scrolling diagnostics report of connection, GPS, Wifi, logged-data and device values,
 * and lets the user change several shared settings from the options menu. A Timer redraws the
 * report every two seconds by posting displayDiagnostics to the main thread. There are four
 * toggles: protocol, scanner, assisted GPS and add-officers. Each one flips a GTConstants flag,
 * stores it in shared preferences, sends it through phpPutParameter and upserts it into the
 * GTParams table. Each also sets dataBaseUpdated, so that onBackPressed writes the parameter file
 * and marks an upload. onCreate opens the location listener and raises GTConstants.isDignostics,
 * and onBackPressed undoes both.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.GTParams;
import com.pelmevio.db.PelmeVioDB;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class diagnostics extends Activity {
	/**
	 * Holds the whole report as one string. It is given a ScrollingMovementMethod in onCreate
	 * because the report is longer than the screen.
	 */
	TextView textDiags;

	/**
	 * Opened and closed only inside createDiagString to count records.
	 */
	PelmeVioDB myDatabase;
	/**
	 * Set by any of the four toggle branches in OKCancel and read only in onBackPressed. Leaving
	 * the screen any other way skips the parameter-file write.
	 */
	boolean dataBaseUpdated = false;
	/**
	 * Application context. It is used for toasts, the timer's Handler looper and Utility queries,
	 * so the timer task holds no direct reference to the activity's window.
	 */
	Context ctx;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getApplicationContext();
		setContentView(R.layout.diagnostics);

		textDiags = (TextView) findViewById(R.id.diagText);
		textDiags.setMovementMethod(new ScrollingMovementMethod());

		// Only this field is used by createDiagString. Clearing logged data builds its own local
		// instance.
		myDatabase = new PelmeVioDB(this);

		// Paired with pauseLocationListener in onBackPressed, so the GPS fields in the report keep
		// updating while this screen is shown.
		MainService.openLocationListener();

		// The timer's first refresh comes after 2 s, so the direct call below fills the text
		// immediately.
		initializeTimer();
		displayDiagnostics();

		GTConstants.isDignostics = true;
	}

	public void onBackPressed() {
		// The super call finishes the activity first, but the cleanup below still runs in the same
		// call.
		super.onBackPressed();

		if (dataBaseUpdated) {
			Utility.writeGTParamToFile(this);
			Utility.setUploadAvailable();
		}
		GTConstants.isDignostics = false;
		// The listener is paused only when the state is off shift and off-shift tracking is
		// disabled. In every other state it stays open after this screen closes.
		if (Utility.getcurrentState().equals(GTConstants.offShift) && !GTConstants.offShiftTracking) {
			MainService.pauseLocationListener();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// diagTimer is static, so the null check and the reset to null keep a second destroy from
		// cancelling an already released timer.
		if (diagTimer != null) {
			diagTimer.cancel();
			diagTimer.purge();
			diagTimer = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0–9 match the cases in onOptionsItemSelected. Add order also fixes the
		// positions used by onPrepareOptionsMenu.
		menu.add(1, 0, 0, "Map location");
		menu.add(1, 1, 1, "Send diagnostics");
		menu.add(1, 2, 2, "GPS Settings");
		menu.add(1, 3, 3, "Reset GPS");
		menu.add(1, 4, 4, "APN settings");
		menu.add(1, 5, 5, "UDP / TCP");
		menu.add(1, 6, 6, "Internal / External Scanner");
		menu.add(1, 7, 7, "Switch ON / OFF AGPS");
		menu.add(1, 8, 8, "Add Officers");
		menu.add(1, 9, 9, "Clear logged data");

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Positions follow the add order: 1 is Send diagnostics, enabled only while a send is
		// allowed.
		if (Utility.allowSend(ctx, false)) {
			menu.getItem(1).setEnabled(true);
		} else {
			menu.getItem(1).setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case 0: // Map location
			double latitude;
			double longitude;
			// Uses the last stored fix. After Reset GPS both values are 0, which opens the map at
			// 0.0,0.0.
			latitude = GTConstants.locationInfoDTO.getLatitude();
			longitude = GTConstants.locationInfoDTO.getLongitude();
			String label = "Your Location";
			// Example: latitude 51.5 and longitude -0.12 give
			// geo:51.5,-0.12?q=51.5%2C-0.12(Your%20Location)&z=16. Only the query is encoded, and
			// z=16 sets the zoom.
			String uriBegin = "geo:" + latitude + "," + longitude;
			String query = latitude + "," + longitude + "(" + label + ")";
			String encodedQuery = Uri.encode(query);
			String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
			Uri uri = Uri.parse(uriString);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			startActivity(intent);
			return true;
		case 1: // Send diagnostics
			Toast.makeText(ctx, "Sending data...", Toast.LENGTH_SHORT).show();
			// The diag string is built on the UI thread, which includes a database count. Only the
			// network send runs on a worker thread.
			sendToServer(createDiagString());
			return true;
		case 2: // GPS Settings
			confirmgpsSettings();
			return true;

		case 3: // Reset GPS
			try {
				// After the reset request, a progress dialog blocks the screen for a 5 s
				// countdown. Its 1 s ticks do nothing.
				MainService.resetGPS();
				final ProgressDialog pdialog = ProgressDialog.show(this, "Please wait",
						"Resetting GPS ...\r\nIt may take several minutes for GPS to be restored!", true);

				new CountDownTimer(1000 * 5, 1000) {

					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {

						if (pdialog != null)
							pdialog.dismiss();

						// Once the countdown finishes, the stored fix is cleared to zero with
						// status "V" and the report is redrawn. The screen then no longer shows
						// the position held before the reset.
						GTConstants.locationInfoDTO.setLatitude(0);
						GTConstants.locationInfoDTO.setLongitude(0);
						GTConstants.locationInfoDTO.setGpsSpeed(0);
						GTConstants.locationInfoDTO.setGpsStatus("V");
						GTConstants.locationInfoDTO.setNumSats(0);
						displayDiagnostics();
					}
				}.start();

			} catch (Exception e) {
				// Any exception from the reset call or from creating the dialog ends up here as a
				// toast. The remaining steps are skipped.
				Toast.makeText(ctx, "Error: " + e, Toast.LENGTH_SHORT).show();
			}

			return true;

		case 4: // APN settings
			confirmapnSettings();
			return true;

		case 5: // UDP/TCP
			String message5;

			// The prompt names the opposite of the current value because OK flips the flag. Cases
			// 6 to 8 follow the same pattern.
			if (GTConstants.sendUDP)
				message5 = "Change to TCP?";
			else
				message5 = "Change to UDP?";

			OKCancel("Communications Protocol", message5, "protocol");
			return true;

		case 6: // Scanner
			String message4;

			if (GTConstants.useExternalScannerApp)
				message4 = "Change to Internal Scanner?";
			else
				message4 = "Change to External Scanner?";

			OKCancel("Barcode Scanner", message4, "scanner");
			return true;

		case 7: // AGPS
			String message;

			if (GTConstants.allowAssistedGps)
				message = "Change to NO Assisted GPS?";
			else
				message = "Change to Allow Assisted GPS?";

			OKCancel("Assisted GPS", message, "assistedgps");
			return true;

		case 8: // Officers
			String message2;

			if (GTConstants.isAllowAddOfficers)
				message2 = "Do not allow Add Officers?";
			else
				message2 = "Allow Add Officers?";

			OKCancel("Officers", message2, "addOfficers");
			return true;

		case 9: // Data
			// This is the only action with no flag. Clearing does not set dataBaseUpdated.
			OKCancel("data", "Clear logged data?", "loggedData");
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The action string selects which branch runs on OK. An unknown action matches no branch, and
	 * OK does nothing. Cancel only closes the dialog.
	 */
	private void OKCancel(final String title, final String message, final String action) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {

				if (action.equals("protocol")) {
					GTConstants.sendUDP = !GTConstants.sendUDP;

					// The same value is kept in three places: shared preferences, the server
					// parameter and the GTParams row.
					Utility.storesharedPreference(diagnostics.this, "sendUDP", String.valueOf(GTConstants.sendUDP));
					Utility.phpPutParameter(diagnostics.this, "sendUDP", String.valueOf(GTConstants.sendUDP));

					final GTParams gtDB = new GTParams(diagnostics.this);
					gtDB.open();
					// This is an upsert. If a row for the parameter exists, it is updated through
					// its id in column 0. Otherwise a new row is inserted, so repeated toggles
					// never add duplicate rows.
					final Cursor c = gtDB.getRecordByParameter("sendUDP");
					if ((c != null) && c.moveToFirst()) {
						gtDB.UpdateRecord(c.getInt(0), "sendUDP", String.valueOf(GTConstants.sendUDP));
					} else {
						gtDB.insertRecord("sendUDP", String.valueOf(GTConstants.sendUDP));
					}
					// The cursor is closed before the database it came from.
					if (c != null) c.close();
					gtDB.close();

					dataBaseUpdated = true;
				}

				if (action.equals("scanner")) {
					GTConstants.useExternalScannerApp = !GTConstants.useExternalScannerApp;

					// This setting uses three different keys: useExternalScannerApp in
					// preferences, externalScannerApp for the server and externalScanner in the
					// table. A rename must change all three consistently.
					Utility.storesharedPreference(diagnostics.this, "useExternalScannerApp",
							String.valueOf(GTConstants.useExternalScannerApp));
					Utility.phpPutParameter(diagnostics.this, "externalScannerApp",
							String.valueOf(GTConstants.useExternalScannerApp));

					final GTParams gtDB = new GTParams(diagnostics.this);
					gtDB.open();
					final Cursor c = gtDB.getRecordByParameter("externalScanner");
					if ((c != null) && c.moveToFirst()) {
						gtDB.UpdateRecord(c.getInt(0), "externalScanner",
								String.valueOf(GTConstants.useExternalScannerApp));
					} else {
						gtDB.insertRecord("externalScanner", String.valueOf(GTConstants.useExternalScannerApp));
					}
					if (c != null) c.close();
					gtDB.close();

					dataBaseUpdated = true;
				}

				if (action.equals("assistedgps")) {
					GTConstants.allowAssistedGps = !GTConstants.allowAssistedGps;

					Utility.storesharedPreference(diagnostics.this, "allowAssistedGps",
							String.valueOf(GTConstants.allowAssistedGps));
					Utility.phpPutParameter(diagnostics.this, "allowAssistedGps",
							String.valueOf(GTConstants.allowAssistedGps));

					final GTParams gtDB = new GTParams(diagnostics.this);
					gtDB.open();
					final Cursor c = gtDB.getRecordByParameter("allowAssistedGps");
					if ((c != null) && c.moveToFirst()) {
						gtDB.UpdateRecord(c.getInt(0), "allowAssistedGps", String.valueOf(GTConstants.allowAssistedGps));
					} else {
						gtDB.insertRecord("allowAssistedGps", String.valueOf(GTConstants.allowAssistedGps));
					}
					if (c != null) c.close();
					gtDB.close();

					dataBaseUpdated = true;
				}

				if (action.equals("addOfficers")) {
					GTConstants.isAllowAddOfficers = !GTConstants.isAllowAddOfficers;

					Utility.storesharedPreference(diagnostics.this, "isAllowAddOfficers",
							String.valueOf(GTConstants.isAllowAddOfficers));
					Utility.phpPutParameter(diagnostics.this, "isAllowAddOfficers",
							String.valueOf(GTConstants.isAllowAddOfficers));

					final GTParams gtDB = new GTParams(diagnostics.this);
					gtDB.open();
					final Cursor c = gtDB.getRecordByParameter("isAllowAddOfficers");
					if ((c != null) && c.moveToFirst()) {
						gtDB.UpdateRecord(c.getInt(0), "isAllowAddOfficers",
								String.valueOf(GTConstants.isAllowAddOfficers));
					} else {
						gtDB.insertRecord("isAllowAddOfficers", String.valueOf(GTConstants.isAllowAddOfficers));
					}
					if (c != null) c.close();
					gtDB.close();

					dataBaseUpdated = true;
				}

				if (action.equals("loggedData")) {
					try {
						// This local instance shadows the field. It is opened, cleared with
						// deleteDB and closed here. Any failure is reported as a toast.
						PelmeVioDB myDatabase = new PelmeVioDB(diagnostics.this);
						myDatabase.open();
						myDatabase.deleteDB();
						myDatabase.close();
					} catch (Exception e) {
						Toast.makeText(ctx, "Error: " + e, Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {

			}
		});

		dialog.show();
	}

	private void confirmgpsSettings() {
		// Opens the system location settings. Nothing is read back when the user returns.
		Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(i);
	}

	private void confirmapnSettings() {
		// Opens the system APN settings, also without reading a result.
		Intent i = new Intent(Settings.ACTION_APN_SETTINGS);
		startActivity(i);
	}

	/**
	 * The timer is static, so it is shared by all instances. Each onCreate replaces the reference,
	 * and onDestroy cancels whichever timer it currently holds.
	 */
	static Timer diagTimer;

	public void initializeTimer() {
		diagTimer = new Timer();
		TimerTask diagTimerTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask.run executes on the timer's own thread. The view may only be updated
				// on the main thread, so each tick posts the redraw through a Handler on the main
				// looper.
				Handler h = new Handler(ctx.getMainLooper());
				h.post(new Runnable() {
					public void run() {
						displayDiagnostics();
					}
				});
			}// run
		};// TimerTask

		try {
			// The first run is delayed 2000 ms, and later runs repeat every 2000 ms. Scheduling
			// exceptions are ignored, which leaves the screen without periodic refresh.
			diagTimer.schedule(diagTimerTask, 2000, 2000);
		} catch (Exception e) {
		}

	}// InitializeTimer

	private void displayDiagnostics() {
		String dataProtocol = (GTConstants.sendUDP) ? "UDP" : "TCP";

		String externalScanner = (GTConstants.useExternalScannerApp) ? "Yes" : "No";

		// The session start string is cut by position: characters 9–13 are shown as the time and
		// 0–4 as the date. It must therefore be at least 14 characters long, or substring throws.
		// GPS Accuracy is shown as the current fix accuracy over the configured
		// GTConstants.gpsAccuracy.
		String message = "\nSession started at: " + Utility.getSessionStart().substring(9, 14) + " on: "
				+ Utility.getSessionStart().substring(0, 5) + "\nConnected to server: "
				+ String.valueOf(Utility.isConnecting()) + "\nData protocol: " + dataProtocol + "\nMobile Data: "
				+ String.valueOf(Utility.isMobileDataEnabled(ctx)) + "\nCell Connected: "
				+ String.valueOf(Utility.getCellConnected()) + "\nGSM Strength: "
				+ String.valueOf(Utility.getCellSignalStrength()) + "\n\nValid GPS: "
				+ GTConstants.locationInfoDTO.getGpsStatus() + "\nGPS Accuracy: "
				+ String.valueOf(GTConstants.locationInfoDTO.getGpsAccuracy()) + " / "
				+ String.valueOf(GTConstants.gpsAccuracy) + "\nGPS Timeout: "
				+ String.valueOf(GTConstants.locationInfoDTO.getLastAcquire()) + "\nSats: "
				+ String.valueOf(GTConstants.locationInfoDTO.getNumSats()) + "\nGPS Lat:     "
				+ String.valueOf(GTConstants.locationInfoDTO.getLatitude()) + " "
				+ GTConstants.locationInfoDTO.getLatDirection() + "\nGPS Lon: "
				+ String.valueOf(GTConstants.locationInfoDTO.getLongitude()) + " "
				+ GTConstants.locationInfoDTO.getLonDirection() + "\nSpeed: "
				+ GTConstants.locationInfoDTO.getGpsSpeed() + "\n\nAssisted GPS: "
				+ String.valueOf(GTConstants.allowAssistedGps) + "\nValid Wifi: "
				+ GTConstants.locationInfoDTO.getWifiStatus() + "\nWifi Accuracy: "
				+ String.valueOf(GTConstants.locationInfoDTO.getWifiAccuracy()) + "\nWifi Timeout: "
				+ String.valueOf(GTConstants.locationInfoDTO.getLastWifiAcquire()) + "\nWifi lat: "
				+ String.valueOf(GTConstants.locationInfoDTO.getWifiLatitude()) + "\nWifi Lon: "
				+ String.valueOf(GTConstants.locationInfoDTO.getWifiLongitude()) + "\n\nPending files:   "
				+ String.valueOf(Utility.getnumFiles(new File(GTConstants.sendfileFolder))) + "\nLogged events: "
				+ String.valueOf(Utility.getNumLoggedData(this)) + "\nLogged php: "
				+ String.valueOf(Utility.getNumLoggedPhp(this)) + "\n\nExternal Scanner: " + externalScanner
				+ "\n\nAndroid Version: " + Build.VERSION.RELEASE + "  SDK: " + Build.VERSION.SDK_INT + "\nGT Version: "
				+ GTConstants.version + "\nMode: " + GTConstants.APP_TYPE + "\nLicense #: " + GTConstants.LICENSE_ID
				+ "\nIMEI    #: " + GTConstants.UNIQUE_ID + "\nPhone type: " + GTConstants.PHONE_TYPE + "\nSim #:      "
				+ Utility.get_sim(ctx) + "\nRegistered: " + GTConstants.REGISTRATION + "\nPanic #: "
				+ GTConstants.PANIC_NUMBER + "\nTime Event: " + GTConstants.LOCATIONUPDATESINTERVAL + "\nNM Time: "
				+ GTConstants.LOCATIONUPDATEDISTANCEINTERVAL + "\nMotion S: "
				+ GTConstants.ACCELEROMETER_SPEED + "\n";

		// Replaces the entire text on every refresh, roughly every two seconds.
		textDiags.setText(message);
	}

	private String createDiagString() {
		// The record count is taken before the string is built, and the database is closed right
		// away.
		myDatabase.open();
		String logged = String.valueOf(myDatabase.getnumRecords());
		myDatabase.close();
		// $GD,id,connected,validgps,numsats,lat,lon,speed,files,logged
		String returnString = "$GD," + GTConstants.UNIQUE_ID + ",";
		returnString += Utility.isConnecting() + ",";
		returnString += Utility.isvalidGps() + ",";
		returnString += String.valueOf(GTConstants.locationInfoDTO.getNumSats()) + ",";
		returnString += String.valueOf(GTConstants.locationInfoDTO.getLatitude()) + ",";
		returnString += String.valueOf(GTConstants.locationInfoDTO.getLongitude()) + ",";
		returnString += GTConstants.locationInfoDTO.getGpsSpeed() + ",";
		returnString += String.valueOf(Utility.getnumFiles(new File(GTConstants.sendfileFolder))) + ",";
		returnString += logged;
		return returnString;
	}

	private void sendToServer(final String data) {
		// A new thread is created for every send, so rapid repeated taps start parallel sends.
		Thread newThread = new Thread() {
			public void run() {
				// Prepares a Looper on this worker thread. Looper.loop is never called, so nothing
				// posted to this thread's queue is processed.
				Looper.prepare();
				// The three boolean arguments are passed as fixed values. Their meaning is defined
				// by Utility.sendDataToServer.
				Utility.sendDataToServer(diagnostics.this, data, false, true, true);
			}
		};
		newThread.start();
	}
}
