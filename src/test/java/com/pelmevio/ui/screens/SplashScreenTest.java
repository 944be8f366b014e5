/*
 * Covers start-up. The splash screen checks its PERMISSIONS, loads stored preferences into
 * GTConstants, creates the GT folders, then syncs settings and lists from the test servers on its
 * thread before opening HomeScreen. An on-shift state skips straight to home. Tests join that
 * thread and idle the main looper for 5 s of clock time so its posted work has run. setUp clears
 * the company name and sets the default licence, so each start begins unsynced.
 * phpUpdateParameters is also fed a parameter string directly.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pelmevio.R;
import com.pelmevio.TestServers;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.db.contactsDataBase;
import com.pelmevio.db.officerDataBase;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		GTConstants.COMPANY_NAME = "";
		GTConstants.LICENSE_ID = GTConstants.DEFAULT_LICENSE;
	}

	static void grantPermissions(Application app) {
		// Grants exactly the array a fresh SplashScreen declares, so the granted list always
		// matches the screen's own.
		shadowOf(app).grantPermissions(new SplashScreen().PERMISSIONS);
	}

	@Test
	public void startUpLoadsSettingsSyncsAndOpensHome() throws Exception {
		grantPermissions(app);
		PreferenceDB preferenceDB = new PreferenceDB(app);
		preferenceDB.open();
		// Among the stored values are the local address and SERVERPORT, so sync reaches
		// TestServers, plus panic number 15550109999 and unique id 4711, which the asserts read
		// back.
		preferenceDB.insertRecord("120000", "600000", "127.0.0.1", String.valueOf(GTConstants.SERVERPORT), "15550109999",
				"4711", "75", "0012345678987654", "GSM", "false");
		preferenceDB.close();

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Waits up to 20 s for the sync thread, then runs what it posted to the main looper.
		splash.thread.join(20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertEquals("15550109999", GTConstants.PANIC_NUMBER);
		assertEquals("4711", GTConstants.UNIQUE_ID);
		// Each of these folders must exist under GT on external storage.
		for (String folder : new String[] {"s", "r", "sync", "temp", "docs"})
			assertTrue(folder, new File(Environment.getExternalStorageDirectory(), "GT/" + folder).isDirectory());
		assertEquals("Acme Security", GTConstants.COMPANY_NAME);
		officerDataBase officers = new officerDataBase(app);
		officers.open();
		// Two officers, two contacts, the incident email and one geofence all come from the sync.
		assertEquals(2, officers.getNumRecords());
		officers.close();
		contactsDataBase contacts = new contactsDataBase(app);
		contacts.open();
		assertEquals(2, contacts.getNumRecords());
		contacts.close();
		assertEquals("incidents@example.com", Utility.getCurrentAccountEmail(app, "incident"));
		assertEquals(1, GTConstants.geoFenceArray.size());

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class, next).setup().get();
		assertEquals("Acme Security", ((TextView) home.findViewById(R.id.titleText)).getText().toString());
	}

	@Test
	public void parameterSyncSetsConstantsButLeavesTheLicenceCheck() {
		GTConstants.REGISTRATION = false;
		GTConstants.sendPing = false;
		// Entries are name,value pairs separated by semicolons. Repeated sch_msg entries collect
		// in order in schMessageArray, while the REGISTRATION value from the server is not
		// applied.
		Utility.phpUpdateParameters(app, "sendPing,true;REGISTRATION,true;low_bat_level,20;sch_msg,08:00&Gate;"
				+ "sch_msg,17:00&Lock up;makemodel,Ford&Focus;gps_loc_c,1.0&2.0&5.00&Dock&0");
		assertTrue(GTConstants.sendPing);
		assertEquals(20, GTConstants.low_bat_level);
		assertEquals(false, GTConstants.REGISTRATION);
		assertEquals("[08:00&Gate, 17:00&Lock up]", GTConstants.schMessageArray.toString());
		assertEquals("[1.0&2.0&5.00&Dock&0]", GTConstants.geoFenceArray.toString());
		// A later gps_loc_c update replaces the geofence list instead of adding to it. GTParams
		// still answers sch_msg with the first value.
		Utility.phpUpdateParameters(app, "gps_loc_c,3.0&4.0&5.00&Gate&0");
		assertEquals("[3.0&4.0&5.00&Gate&0]", GTConstants.geoFenceArray.toString());
		assertEquals("08:00&Gate", Utility.get_from_GTParamsDataBase(app, "sch_msg"));
		// Puts low_bat_level to 30 so later tests in the same process do not see 20.
		GTConstants.low_bat_level = 30;
	}

	@Test
	public void onShiftOpensHomeAtOnce() {
		// With ShiftState stored as on shift, the screen starts HomeScreen and finishes even
		// though no permissions were granted.
		Utility.storesharedPreference(app, "ShiftState", GTConstants.onShift);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(HomeScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void missingPermissionsAreAskedForThenGrantedOrDenied() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Missing permissions show a Set permissions dialog and start nothing. Its OK requests
		// every PERMISSIONS entry with code 221.
		assertEquals("Set permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(221, request.requestCode);
		assertEquals(Arrays.asList(splash.PERMISSIONS), Arrays.asList(request.requestedPermissions));

		// The first permission granted and another denied is not enough
		SplashScreen partly = Robolectric.buildActivity(SplashScreen.class).setup().get();
		partly.onRequestPermissionsResult(221, partly.PERMISSIONS,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertTrue(partly.isFinishing());
		// Denied while the permissions are still missing, so no sync thread outlives the test
		SplashScreen denied = Robolectric.buildActivity(SplashScreen.class).setup().get();
		denied.onRequestPermissionsResult(221, denied.PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(denied.isFinishing());
		assertEquals("permission denied.  Goodbye", ShadowToast.getTextOfLatestToast());

		grantPermissions(app);
		// Once the permissions are granted, the same result on the first screen starts the sync
		// thread, which ends by opening HomeScreen.
		splash.onRequestPermissionsResult(221, splash.PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
		splash.thread.join(20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(HomeScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
