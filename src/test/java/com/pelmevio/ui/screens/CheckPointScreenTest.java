/*
 * Drives the check point screen under Robolectric. A GPS fix is fed through MainService's location
 * listener, and the screen's dialogs and buttons are pressed. Results are read back from the local
 * gps_loc_c and tag_chk_pnt parameters, from the web log, and from the parameters file under
 * TestServers.dataDir. The first test adds and deletes one GPS check point and one tag check
 * point, and checks the nearest-point text. The second checks the rules for empty names, no fix, +
 * suffixes, repeated names and repeated tags. Each helper idles the main looper after a click, so
 * posted work has run before the next assertion.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelmevio.R;
import com.pelmevio.TestServers;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.GTParams;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckPointScreenTest {

	/**
	 * A gps_loc_c value: latitude, longitude, the number typed after + in a name (10.00 when none
	 * is typed), the name, and a final 0.
	 */
	static final String GATE = "40.7128&-74.0060&50.00&Main Gate&0";

	Application app;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		GTConstants.REGISTRATION = true;
		GTConstants.LICENSE_ID = GTConstants.DEFAULT_LICENSE;
		GTConstants.useExternalScannerApp = false;
		GTConstants.gpsTimeOut = 120;
		Utility.setcurrentState(app, GTConstants.offShift);
		CheckPointScreen.setQRString(null);
	}

	// A real fix through MainService's GPS listener: readings a second apart, walking east ~1 m a second
	static ServiceController<MainService> fixNear(Application app, double lat, double lon) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
		double fed = 0;
		// At least three readings are fed; after that the loop stops as soon as the service's
		// longitude equals the last one fed, and six readings is the limit.
		for (int k = 0; k < 6 && (k < 3 || GTConstants.locationInfoDTO.getLongitude() != fed); k++) {
			if (k > 0)
				Thread.sleep(1005 - System.currentTimeMillis() % 1000);
			// Each longitude steps 0.000013 degrees east, and k = 2 sits exactly on lon: k = 0
			// gives lon - 0.000026 and k = 5 gives lon + 0.000039.
			fed = lon + (k - 2) * 0.000013;
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(fed);
			location.setAccuracy(5);
			// The elapsed-realtime stamps are 2, 4, 6 and so on in seconds, rising with each
			// reading.
			location.setElapsedRealtimeNanos((k + 1) * 2000000000L);
			shadowOf(lm).simulateLocation(location);
			// Idling the main looper delivers the simulated fix to the listener before the loop
			// tests the longitude again.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(GTConstants.locationInfoDTO.getGpsFix());
		assertEquals(lat, GTConstants.locationInfoDTO.getLatitude(), 0);
		// The fix must carry the last longitude fed, not lon, so callers read the longitude back
		// from the DTO.
		assertEquals(fed, GTConstants.locationInfoDTO.getLongitude(), 0);
		return service;
	}

	/**
	 * Builds and sets up the screen, which first asks for the check point type; the tests use
	 * BUTTON_POSITIVE for GPS check points and BUTTON_NEUTRAL for tag ones.
	 */
	ActivityController<CheckPointScreen> open(int type) {
		ActivityController<CheckPointScreen> screen = Robolectric.buildActivity(CheckPointScreen.class).setup();
		assertEquals("Which Type of Check Point?", message());
		click(type);
		return screen;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Idles the main looper after the click so the click handler's posted work has run.
	 */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void add(CheckPointScreen screen, String name) {
		((EditText) screen.findViewById(R.id.editCKText1)).setText(name);
		screen.findViewById(R.id.btn_AddCheckPoint).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Spinner item 0 is the prompt, so item n selects the nth stored row; the delete is then
	 * confirmed through the dialog.
	 */
	static void delete(CheckPointScreen screen, int item) {
		((Spinner) screen.findViewById(R.id.checkpoint_spinner)).setSelection(item);
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.btn_DeleteCheckPoint).performClick();
		assertEquals("Delete Check Point?", message());
		click(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Opens its own GTParams connection and returns column 2 of each row for the parameter, in
	 * cursor order, or an empty list when there are no rows.
	 */
	List<String> rows(String parameter) {
		GTParams gtDB = new GTParams(app);
		gtDB.open();
		Cursor c = gtDB.getRecordByParameter(parameter);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(2));
		c.close();
		gtDB.close();
		return values;
	}

	// Waits for the web stand-in's parameters file to hold (or no longer hold) a record
	static void awaitWebRecord(String record, boolean held) throws Exception {
		// Polls for up to 5 s, as 100 tries of 50 ms each; each line of the file is
		// parameter,value.
		for (int i = 0; i < 100; i++) {
			if (Files.readAllLines(TestServers.dataDir.resolve("678987654/parameters.txt")).contains(record) == held)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError((held ? "missing " : "still there ") + record);
	}

	@Test
	public void gpsAndTagCheckPointsAreKeptHereAndOnTheWebServer() throws Exception {
		GTParams gtDB = new GTParams(app);
		gtDB.open();
		gtDB.insertRecord("gps_loc_c", GATE);
		gtDB.close();
		GTConstants.geoFenceArray = Utility.getGpsGeoFence(app, 1);
		ServiceController<MainService> service = fixNear(app, 40.7130, -74.0060);

		ActivityController<CheckPointScreen> gpsScreen = open(DialogInterface.BUTTON_POSITIVE);
		CheckPointScreen screen = gpsScreen.get();
		TextView nearest = (TextView) screen.findViewById(R.id.textCheckPointData);
		// The nearest-point text is filled in later, so this polls for up to 5 s and idles the
		// looper on each pass.
		for (int i = 0; i < 100 && nearest.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 22 meters comes from the 0.0002 degree latitude gap between the fix at 40.7130 and Gate
		// at 40.7128, which is about 22.2 m; the few metres of east offset from fixNear leave the
		// distance at 22.
		assertEquals("Nearest Check Point is:\r\nMain Gate\r\n22 meters", nearest.getText().toString());

		add(screen, "Dock+20");
		assertEquals("Check Point added", ShadowToast.getTextOfLatestToast());
		// The double 40.7130 prints as 40.713; the +20 in the name becomes 20.00, and the stored
		// name loses the suffix.
		String dock = "40.713&" + GTConstants.locationInfoDTO.getLongitude() + "&20.00&Dock&0";
		assertEquals(Arrays.asList(GATE, dock), rows("gps_loc_c"));
		assertNotNull(TestServers.awaitLine("web.log", "php_put_parameter.php/?LicenseNumber=678987654&Parameter=gps_loc_c&Value=" + dock));
		awaitWebRecord("gps_loc_c," + dock, true);
		// Item 2 is Dock, because item 0 is the prompt and item 1 is Gate.
		delete(screen, 2);
		assertEquals(Arrays.asList(GATE), rows("gps_loc_c"));
		assertNotNull(TestServers.awaitLine("web.log", "php_delete_parameter.php/?LicenseNumber=678987654&Parameter=gps_loc_c&Value=" + dock));
		awaitWebRecord("gps_loc_c," + dock, false);
		gpsScreen.destroy();
		service.destroy();

		ActivityController<CheckPointScreen> tagScreen = open(DialogInterface.BUTTON_NEUTRAL);
		screen = tagScreen.get();
		add(screen, "Loading Bay");
		// Add on the tag screen starts the scanner, and the scanner is built from the intent that
		// button started.
		ScanBarCodeScreen scan = Robolectric.buildActivity(ScanBarCodeScreen.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		scan.handleResult(new Result("TAGJ12CHECKPT001", null, null, BarcodeFormat.QR_CODE));
		assertTrue(scan.isFinishing());
		// The scanned tag is stored when the screen resumes, so a pause and resume here plays the
		// return from the scanner.
		tagScreen.pause().resume();
		// A tag_chk_pnt value: the tag, the name, and a final 0.
		String tag = "TAGJ12CHECKPT001&Loading Bay&0";
		assertEquals(Arrays.asList(tag), rows("tag_chk_pnt"));
		awaitWebRecord("tag_chk_pnt," + tag, true);
		delete(screen, 1);
		assertEquals(Arrays.asList(), rows("tag_chk_pnt"));
		awaitWebRecord("tag_chk_pnt," + tag, false);
	}

	@Test
	public void checkPointRecordRules() throws Exception {
		ActivityController<CheckPointScreen> gpsScreen = open(DialogInterface.BUTTON_POSITIVE);
		CheckPointScreen gps = gpsScreen.get();
		add(gps, "");
		assertEquals("You must enter a check point name", message());
		// A zero timeout, with no fix fed yet, gives the No GPS Signal toast and stores nothing.
		GTConstants.gpsTimeOut = 0;
		add(gps, "Yard");
		assertEquals("No GPS Signal", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), rows("gps_loc_c"));

		GTConstants.gpsTimeOut = 120;
		ServiceController<MainService> service = fixNear(app, 40.7200, -74.0100);
		// 40.7200 prints as 40.72; the longitude is whatever fixNear left in the DTO.
		String at = "40.72&" + GTConstants.locationInfoDTO.getLongitude() + "&";
		add(gps, "Yard+12.5");
		add(gps, "Yard2");
		// +12.5 is kept as 12.5, while +20 becomes 20.00 and a name with no suffix gets 10.00.
		assertEquals(Arrays.asList(at + "12.5&Yard&0", at + "10.00&Yard2&0"), rows("gps_loc_c"));
		// Adding a name that already exists updates that row in place, here back to 10.00, instead
		// of adding a second Yard row.
		add(gps, "Yard");
		assertEquals("Check Point updated", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(at + "10.00&Yard&0", at + "10.00&Yard2&0"), rows("gps_loc_c"));
		add(gps, "Yard+20");
		assertEquals("Check Point updated", ShadowToast.getTextOfLatestToast());
		// a typed name is deleted while the spinner shows its prompt
		((EditText) gps.findViewById(R.id.editCKText1)).setText("Yard2");
		gps.findViewById(R.id.btn_DeleteCheckPoint).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(at + "20.00&Yard&0"), rows("gps_loc_c"));
		assertNotNull(TestServers.awaitLine("web.log", "php_delete_parameter.php/?LicenseNumber=678987654&Parameter=gps_loc_c&Value=" + at + "10.00&Yard2&0"));
		gpsScreen.destroy();
		service.destroy();

		ActivityController<CheckPointScreen> tags = open(DialogInterface.BUTTON_NEUTRAL);
		add(tags.get(), "");
		assertEquals("You must enter a check point name", message());
		String[] scans = {"TAGJ12RULES00001", "TAGJ12RULES00001", "TAGJ12RULES00002"};
		// Each pass types Gate, presses add, sets the QR string directly and resumes to store it;
		// the second pass repeats the first tag and is refused.
		for (int i = 0; i < scans.length; i++) {
			add(tags.get(), "Gate");
			CheckPointScreen.setQRString(scans[i]);
			tags.pause().resume();
			assertEquals(i == 1 ? "Tag already added" : "Check Point added", ShadowToast.getTextOfLatestToast());
		}
		// Only 00002 remains, because the second distinct tag under the same name Gate replaced
		// the first row.
		assertEquals(Arrays.asList("TAGJ12RULES00002&Gate&0"), rows("tag_chk_pnt"));
	}
}
