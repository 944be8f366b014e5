/*
 * Runs the main screen: it restores the shift state, starts the background service when
 * GTConstants.service_intent is still null, and wires the scan, report and dial buttons and the
 * options menu. Other screens leave work in the static fields lasttagScanned and extra. onResume
 * reads and clears them, so each pending tag or action is handled once. Reports open ReportScreen
 * with extras chosen by chooseReport or chooseIncident. A shift change writes a DAR line, stores
 * the new state and the service settings, and starts or pauses the location listener.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.db.incidentReportDataBase;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.util.ArrayList;
import java.util.List;

//*************************** Home Screen ****************************
// The hub: scan, report and dial buttons, the shift and the screens of the options menu
public class HomeScreen extends Activity {

	/**
	 * Set through setShowWait before this screen is created; onCreate clears it and shows the
	 * loading dialog once.
	 */
	static boolean showWait = false;
	/**
	 * Hand-off slots that other screens fill through the static setters; onResume consumes each
	 * one and resets it to empty.
	 */
	static String lasttagScanned = "";
	static String extra = "";
	TextView companyText, userText;

	// ***************************** setShowWait *****************************
	public static void setShowWait() {
		showWait = true;
	}

	// ***************************** setlasttagScanned *****************************
	public static void setlasttagScanned(String tag) {
		lasttagScanned = tag;
	}

	// ***************************** setExtra *****************************
	public static void setExtra(String value) {
		extra = value;
	}

	// ***************************** onCreate *****************************
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);

		// An empty preference, as on the first run, falls back to off shift, and setcurrentState
		// writes the chosen value back.
		String state = Utility.getsharedPreference(this, "ShiftState");
		Utility.setcurrentState(this, state.length() > 0 ? state : GTConstants.offShift);
		// Loads the GPS check points from GTParams into the shared array that the geofence checks
		// read.
		GTConstants.geoFenceArray = Utility.getGpsGeoFence(this, 1);
		// The intent is kept in a static field, so recreating this screen does not start the
		// service a second time.
		if (GTConstants.service_intent == null) {
			GTConstants.service_intent = new Intent(this, MainService.class);
			startService(GTConstants.service_intent);
		}

		companyText = (TextView) findViewById(R.id.titleText);
		userText = (TextView) findViewById(R.id.textUsername);

		findViewById(R.id.btn_goto_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(HomeScreen.this, ScanBarCodeScreen.class);
				intent.putExtra("tagScan", "yes");
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_goto_report).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseReport();
			}
		});
		findViewById(R.id.btn_goto_dial).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeScreen.this, PanicScreen.class));
			}
		});

		if (showWait) {
			showWait = false;
			final ProgressDialog pdialog = ProgressDialog.show(this, "Please wait", "Loading ...", true);
			// The ticks do nothing; only onFinish matters, and it dismisses the dialog after 3000
			// ms.
			new CountDownTimer(3000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					pdialog.dismiss();
				}
			}.start();
		}
	}

	// ***************************** onResume *****************************
	// Shows company and user, then carries out what the scan screen left
	@Override
	public void onResume() {
		super.onResume();
		companyText.setText(GTConstants.COMPANY_NAME);
		userText.setText(GTConstants.report_name);

		// The tag is read and cleared before use, so a later resume without a new scan does
		// nothing.
		String tag = lasttagScanned;
		lasttagScanned = "";
		// A 16-character code that starts with AD is treated as a licence code. Any other
		// non-empty tag is logged as a scan, but only while on shift. For example,
		// "AD12345678901234" registers the device, while "T0001" scanned off shift is dropped.
		if (tag.length() == 16 && tag.startsWith("AD")) {
			registerDevice(tag);
		} else if (tag.length() > 0 && Utility.getcurrentState().equals(GTConstants.onShift)) {
			Utility.write_to_file(this, GTConstants.dardestinationFolder + GTConstants.darfileName,
					"Tag Scan;" + tag + ";" + Utility.getLocalTime() + ";" + Utility.getLocalDate() + "\r\n", true);
		}

		String action = extra;
		extra = "";
		// GTXDBClear writes the All Clear line to the DAR file at once, then transmits the report
		// on a worker thread.
		if (action.equals("GTXDBClear")) {
			final String message = Utility.getReportMessage("1", Utility.getLocalTime(), Utility.getLocalDate(),
					GTConstants.report_name, "All Clear");
			Utility.write_to_file(this, GTConstants.dardestinationFolder + GTConstants.darfileName,
					"Activity;" + GTConstants.report_name + ";All Clear;" + Utility.getLocalTime() + ";"
							+ Utility.getLocalDate() + "\r\n", true);
			// The network work runs off the UI thread, and Looper.prepare lets anything on this
			// thread that needs a Looper be created. The loop polls every 100 ms until no transmit
			// is in progress, then sends with logOnFail and sendLogged set. A failure is stored,
			// and a success also flushes the stored backlog.
			new Thread() {
				public void run() {
					Looper.prepare();
					while (Utility.isTransmitBusy())
						Utility.Sleep(100);
					Utility.sendDataToServer(HomeScreen.this, message, true, false, true);
				}
			}.start();
		} else if (action.equals("GTXDBNote")) {
			openReport("Activity Report", "no", "custom:000000");
		} else if (action.equals("GTXDBReport")) {
			chooseIncident();
		}
	}

	// ***************************** registerDevice *****************************
	// Asks the licence server; only the reply "registered" registers the device
	private void registerDevice(final String code) {
		new Thread() {
			public void run() {
				// This runs on a worker thread because phpCall blocks for up to its 5 s connect
				// and 5 s read timeouts.
				String reply = Utility.phpCall(GTConstants.phpURL + "/php_register.php/?LicenseNumber=" + code + "&ID="
						+ GTConstants.UNIQUE_ID);
				// A failed call (null) or any reply other than "registered" counts as refused.
				final boolean registered = reply != null && reply.trim().equals("registered");
				if (registered) {
					GTConstants.REGISTRATION = true;
					GTConstants.LICENSE_ID = code;
					saveRegistration();
				}
				// The toast is posted back to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(HomeScreen.this, registered ? "Device registered" : "Registration refused",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}

	// ***************************** saveRegistration *****************************
	// Licence and registration into PreferenceDB row 1, the other columns kept
	private void saveRegistration() {
		PreferenceDB preferenceDB = new PreferenceDB(this);
		// When checkDataBase reports false, no row is read and the else branch inserts a new one.
		boolean exists = preferenceDB.checkDataBase();
		preferenceDB.open();
		Cursor c = exists ? preferenceDB.getRecordByRowID("1") : null;
		if (c != null && c.moveToFirst()) {
			// Columns 1 to 7 and 9 are copied back unchanged, column 8 takes the licence, and the
			// last column becomes "true".
			preferenceDB.UpdateRecord(1L, c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
					c.getString(6), c.getString(7), GTConstants.LICENSE_ID, c.getString(9), "true");
		} else {
			// With no row 1, a full row is built from the current GTConstants values.
			preferenceDB.insertRecord(GTConstants.LOCATIONUPDATESINTERVAL, GTConstants.LOCATIONUPDATEDISTANCEINTERVAL,
					GTConstants.SERVERIP, String.valueOf(GTConstants.SERVERPORT), GTConstants.PANIC_NUMBER,
					GTConstants.UNIQUE_ID, String.valueOf(GTConstants.ACCELEROMETER_SPEED), GTConstants.LICENSE_ID,
					GTConstants.PHONE_TYPE, "true");
		}
		if (c != null)
			c.close();
		preferenceDB.close();
	}

	// ***************************** chooseReport *****************************
	private void chooseReport() {
		// The tapped position picks the branch below: 0 is an activity report, 1 opens the
		// incident list, and 2 is a parking violation with traffic set to "yes".
		final String[] items = {"Activity Report", "Incident Report", "Parking Violation"};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Report");
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					openReport(items[0], "no", "custom:000000");
				else if (which == 1)
					chooseIncident();
				else
					openReport(items[2], "yes", "custom:000000");
			}
		});
		dialog.show();
	}

	// ***************************** chooseIncident *****************************
	// The incident names of incidentReportDataBase, else the custom report
	private void chooseIncident() {
		// Each entry joins column 2 and column 3 with ':'. The part before the first ':' becomes
		// the label, and the whole entry is passed to openReport as the name.
		final List<String> names = new ArrayList<String>();
		// Any database failure leaves the list empty, which falls back to the custom incident
		// report below.
		try {
			incidentReportDataBase irdatabase = new incidentReportDataBase(this);
			irdatabase.open();
			Cursor c = irdatabase.getallRecords();
			while (c != null && c.moveToNext())
				names.add(c.getString(2) + ":" + c.getString(3));
			if (c != null)
				c.close();
			irdatabase.close();
		} catch (Exception e) {
		}
		if (names.isEmpty()) {
			openReport("Incident Report", "no", "custom:000000");
			return;
		}
		String[] items = new String[names.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = names.get(i).split(":")[0];
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Incident Report");
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openReport("Incident Report", "no", names.get(which));
			}
		});
		dialog.show();
	}

	// ***************************** openReport *****************************
	private void openReport(String type, String traffic, String name) {
		Intent intent = new Intent(this, ReportScreen.class);
		intent.putExtra("traffic", traffic);
		intent.putExtra("fromFile", "no");
		intent.putExtra("type", type);
		// The incident extra is the report type for a "custom" name, and otherwise the part before
		// ':'. For example, "Theft:5" gives "Theft", while "custom:000000" with type "Incident
		// Report" gives "Incident Report".
		intent.putExtra("incident", name.split(":")[0].equals("custom") ? type : name.split(":")[0]);
		intent.putExtra("name", name);
		startActivity(intent);
	}

	// ***************************** Options menu *****************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 4 are the cases handled in onOptionsItemSelected. Item 0 is retitled in
		// onPrepareOptionsMenu before each display.
		menu.add(1, 0, 0, "Start Shift");
		menu.add(1, 1, 1, "Check Points");
		menu.add(1, 2, 2, "Documents");
		menu.add(1, 3, 3, "Diagnostics");
		menu.add(1, 4, 4, "Options");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Any state other than off shift, such as lunch or break, shows End Shift.
		menu.getItem(0).setTitle(Utility.getcurrentState().equals(GTConstants.offShift) ? "Start Shift" : "End Shift");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Off shift starts a shift; any other state ends it.
			setShift(Utility.getcurrentState().equals(GTConstants.offShift));
			return true;
		case 1:
			startActivity(new Intent(this, CheckPointScreen.class));
			return true;
		case 2:
			startActivity(new Intent(this, PostOrderScreen.class));
			return true;
		case 3:
			startActivity(new Intent(this, diagnostics.class));
			return true;
		case 4:
			startActivity(new Intent(this, OptionsScreen.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ***************************** setShift *****************************
	// Start Shift opens a new DAR file; the service reads the file names from "serviceString"
	private void setShift(boolean start) {
		// Order matters. A start changes the state and names a new DAR file first, so the Start
		// Shift line opens that file. An end writes End Shift to the current file and only then
		// goes off shift.
		if (start) {
			Utility.setcurrentState(this, GTConstants.onShift);
			GTConstants.darfileName = Utility.createFileName() + ".dar";
		}
		Utility.write_to_file(this, GTConstants.dardestinationFolder + GTConstants.darfileName,
				(start ? "Start Shift;" : "End Shift;") + GTConstants.report_name + ";" + Utility.getLocalTime() + ";"
						+ Utility.getLocalDate() + "\r\n", true);
		if (!start)
			Utility.setcurrentState(this, GTConstants.offShift);
		// Twenty settings are joined by commas in a fixed order. A value that contains a comma
		// would shift every later field for whatever splits this string.
		Utility.storesharedPreference(this, "serviceString", GTConstants.sendData + "," + GTConstants.darfileName + ","
				+ GTConstants.tarfileName + "," + GTConstants.trpfilename + "," + GTConstants.srpfileName + ","
				+ GTConstants.tourName + "," + GTConstants.darTemplate + "," + GTConstants.tcpPort + ","
				+ GTConstants.tcpAddress + "," + GTConstants.useExternalScannerApp + ","
				+ GTConstants.isOnlineTimeandAttendance + "," + GTConstants.isLoginRequired + "," + GTConstants.sendPing
				+ "," + GTConstants.isAppSuspended + "," + GTConstants.startShiftOnOfficerSwap + ","
				+ GTConstants.allowAssistedGps + "," + GTConstants.offShiftTracking + "," + GTConstants.isTagScanReports
				+ "," + GTConstants.isUniqueTagScanReports + "," + GTConstants.isAllowAddOfficers);
		// Tracking follows the shift: it is started on Start Shift and paused on End Shift.
		if (start)
			MainService.openLocationListener();
		else
			MainService.pauseLocationListener();
		Toast.makeText(this, start ? "Shift started" : "Shift ended", Toast.LENGTH_SHORT).show();
	}
}
