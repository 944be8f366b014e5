/*
 * Tests the diagnostics screen: its status text, each options-menu item, the four setting toggles
 * and clearing logged data, and then that Send diagnostics follows the network state. setUp fixes
 * the static GTConstants settings and builds a fresh screen, and tearDown puts the same settings
 * back. Each toggle writes to three places: shared preferences, GTParams and a put to the web
 * server. The app's worker threads do the sending, so the test waits on the web log and on
 * Utility's lock before it reads the static fields.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.pelmevio.R;
import com.pelmevio.TestServers;
import com.pelmevio.db.PelmeVioDB;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

	Application app;
	ActivityController<diagnostics> controller;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		// UNIQUE_ID is the ID checked in the UDP message later, and PANIC_NUMBER is checked in the
		// status text.
		GTConstants.UNIQUE_ID = "1313";
		GTConstants.LICENSE_ID = GTConstants.DEFAULT_LICENSE;
		GTConstants.PANIC_NUMBER = "15550100111";
		GTConstants.sendUDP = true;
		GTConstants.useExternalScannerApp = false;
		GTConstants.allowAssistedGps = false;
		GTConstants.isAllowAddOfficers = true;
		Utility.setcurrentState(app, GTConstants.offShift);
		// setup runs the screen through create, start and resume, so the status text is filled
		// before a test reads it.
		controller = Robolectric.buildActivity(diagnostics.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		// The toggled flags are static, so they are put back to setUp's values for the next test.
		controller.destroy();
		GTConstants.sendUDP = true;
		GTConstants.useExternalScannerApp = false;
		GTConstants.allowAssistedGps = false;
		GTConstants.isAllowAddOfficers = true;
		// the toggles' puts changed the stand-in's parameters: give the next sync the original ones
		Files.copy(Paths.get("stubs/data/678987654/parameters.txt"),
				TestServers.dataDir.resolve("678987654/parameters.txt"), StandardCopyOption.REPLACE_EXISTING);
	}

	// The app's worker threads send inside Utility's static synchronized methods: taking that lock
	// waits for a send that is under way
	static void settle() {
		// The empty block returns once no send holds the lock; a send that has not started yet is
		// not waited for.
		synchronized (Utility.class) {
		}
	}

	static void ok() {
		// Presses the dialog's positive button and idles the looper so its handler has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusMenuTogglesAndClearLoggedData() throws Exception {
		diagnostics diag = controller.get();
		String status = ((TextView) diag.findViewById(R.id.diagText)).getText().toString();
		assertTrue(status, status.contains("Data protocol: UDP") && status.contains("Panic #: 15550100111"));
		assertTrue(GTConstants.isDignostics);
		ShadowActivity shadow = shadowOf(diag);

		GTConstants.locationInfoDTO.setLatitude(12.5);
		GTConstants.locationInfoDTO.setLongitude(-3.25);
		// Menu item 0 builds a geo URI from the DTO position, with the comma and the spaces in the
		// label percent-encoded.
		shadow.clickMenuItem(0);
		assertEquals("geo:12.5,-3.25?q=12.5%2C-3.25(Your%20Location)&z=16",
				shadow.getNextStartedActivity().getDataString());
		shadow.clickMenuItem(2);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
		shadow.clickMenuItem(4);
		assertEquals(Settings.ACTION_APN_SETTINGS, shadow.getNextStartedActivity().getAction());
		shadow.clickMenuItem(3);
		// Advances the looper clock by 6 s so the work that item 3 posted with a delay runs;
		// afterwards the DTO shows latitude 0 and status V.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(0.0, GTConstants.locationInfoDTO.getLatitude(), 0);
		assertEquals("V", GTConstants.locationInfoDTO.getGpsStatus());

		shadow.clickMenuItem(1);
		assertEquals("Sending data...", ShadowToast.getTextOfLatestToast());
		// The send goes out as a UDP $GD message carrying ID 1313, which is read back from the
		// messages log.
		assertNotNull(TestServers.awaitLine("messages.log", "UDP $GD,1313,"));
		settle();

		// Items 5 to 8 each ask for confirmation, and each flips one setting away from its setUp
		// value.
		for (int item = 5; item <= 8; item++) {
			shadow.clickMenuItem(item);
			ok();
		}
		// preference key, value, web parameter, GTParams parameter of each toggle
		String[][] toggles = {{"sendUDP", "false", "sendUDP", "sendUDP"},
				{"useExternalScannerApp", "true", "externalScannerApp", "externalScanner"},
				{"allowAssistedGps", "true", "allowAssistedGps", "allowAssistedGps"},
				{"isAllowAddOfficers", "false", "isAllowAddOfficers", "isAllowAddOfficers"}};
		// Each new value is checked in the web log, in shared preferences and in GTParams; the
		// external scanner toggle uses a different name in each of the three.
		for (String[] t : toggles) {
			assertNotNull(t[2], TestServers.awaitLine("web.log",
					"/php_put_parameter.php/?LicenseNumber=678987654&Parameter=" + t[2] + "&Value=" + t[1]));
			assertEquals(t[1], Utility.getsharedPreference(app, t[0]));
			assertEquals(t[1], Utility.get_from_GTParamsDataBase(app, t[3]));
		}
		settle();
		assertTrue(!GTConstants.sendUDP && GTConstants.useExternalScannerApp && GTConstants.allowAssistedGps
				&& !GTConstants.isAllowAddOfficers);

		PelmeVioDB db = new PelmeVioDB(app);
		db.open();
		// Status 0 rows count as logged data and status 1 rows as logged php, and clearing must
		// empty both.
		db.insertRecord("$GM,1313,01", "0", "date");
		db.insertRecord("php_put_parameter.php/?x", "1", "date");
		db.close();
		shadow.clickMenuItem(9);
		assertEquals("Clear logged data?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		assertEquals(0, Utility.getNumLoggedData(app) + Utility.getNumLoggedPhp(app));

		// Leaving the screen clears the diagnostics flag and writes GTParams.txt, which must hold
		// each toggle's parameter,value pair.
		diag.onBackPressed();
		assertFalse(GTConstants.isDignostics);
		String file = Utility.read_from_file(app, GTConstants.syncfileFolder + "GTParams.txt", true);
		for (String[] t : toggles)
			assertTrue(file, file.contains(t[3] + "," + t[1]));
	}

	@Test
	public void sendDiagnosticsIsEnabledOnlyWithANetwork() {
		diagnostics diag = controller.get();
		RoboMenu menu = new RoboMenu(diag);
		diag.onCreateOptionsMenu(menu);
		assertEquals("Send diagnostics", menu.getItem(1).getTitle());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back after the null case.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network item 1 is disabled, and putting the network back enables it
		// again.
		diag.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(1).isEnabled());
		shadowOf(cm).setActiveNetworkInfo(network);
		diag.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(1).isEnabled());
	}
}
