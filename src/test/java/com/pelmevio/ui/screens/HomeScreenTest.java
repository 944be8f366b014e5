/*
 * Tests the home screen: that creating it starts MainService, what its buttons and menu open,
 * starting and ending a shift, tag scans written to the shift's DAR file, a refused registration,
 * and the user-code extras. setUp resets the static GTConstants settings, the DAR file, and
 * HomeScreen's static last-tag and extra values, because they outlive a test. Scans and extras
 * reach the screen through those static values and take effect when it resumes. The tests
 * therefore pause and resume the same controller to replay them.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelmevio.R;
import com.pelmevio.TestServers;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.incidentReportDataBase;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		GTConstants.REGISTRATION = false;
		GTConstants.LICENSE_ID = GTConstants.DEFAULT_LICENSE;
		GTConstants.UNIQUE_ID = "2024";
		GTConstants.sendUDP = true;
		GTConstants.useExternalScannerApp = false;
		GTConstants.service_intent = null;
		GTConstants.COMPANY_NAME = "Acme Security";
		GTConstants.report_name = "Pat Guard";
		GTConstants.darfileName = "home_test.dar";
		// The file is deleted so that what is read back holds only this test's lines.
		new File(dar()).delete();
		Utility.setcurrentState(app, GTConstants.offShift);
		HomeScreen.setlasttagScanned("");
		HomeScreen.setExtra("");
	}

	static String dar() {
		// darfileName changes when a shift starts, so this path follows whichever name is current.
		return GTConstants.dardestinationFolder + GTConstants.darfileName;
	}

	static String next(ShadowActivity home) {
		// Takes the next started activity off the queue and returns its class name.
		return home.getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeStartsTheServiceOpensEachScreenAndRunsTheShift() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ShadowActivity shadow = shadowOf(home);
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Acme Security", ((TextView) home.findViewById(R.id.titleText)).getText().toString());
		assertEquals("Pat Guard", ((TextView) home.findViewById(R.id.textUsername)).getText().toString());

		home.findViewById(R.id.btn_goto_scan).performClick();
		Intent scan = shadow.getNextStartedActivity();
		assertEquals(ScanBarCodeScreen.class.getName(), scan.getComponent().getClassName());
		assertEquals("yes", scan.getStringExtra("tagScan"));
		home.findViewById(R.id.btn_goto_dial).performClick();
		assertEquals(PanicScreen.class.getName(), next(shadow));
		home.findViewById(R.id.btn_goto_report).performClick();
		// Item 2 of the report list opens a traffic report of type Parking Violation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent report = shadow.getNextStartedActivity();
		assertEquals(ReportScreen.class.getName(), report.getComponent().getClassName());
		assertEquals("yes", report.getStringExtra("traffic"));
		assertEquals("Parking Violation", report.getStringExtra("type"));

		String[] screens = {CheckPointScreen.class.getName(), PostOrderScreen.class.getName(),
				diagnostics.class.getName(), OptionsScreen.class.getName()};
		// Menu items 1 to 4 open these screens in order; item 0 is the shift toggle.
		for (int i = 0; i < screens.length; i++) {
			shadow.clickMenuItem(i + 1);
			assertEquals(screens[i], next(shadow));
		}

		// Starting a shift gives the DAR file a name that starts with the 2024_ ID prefix, and
		// stores a service string that begins with sendData and that file name.
		shadow.clickMenuItem(0);
		assertEquals(GTConstants.onShift, Utility.getsharedPreference(app, "ShiftState"));
		assertTrue(GTConstants.darfileName.startsWith("2024_"));
		assertTrue(Utility.getsharedPreference(app, "serviceString").startsWith(GTConstants.sendData + "," + GTConstants.darfileName + ","));
		shadow.clickMenuItem(0);
		assertEquals(GTConstants.offShift, Utility.getsharedPreference(app, "ShiftState"));
		String text = Utility.read_from_file(app, dar(), true);
		// The renamed file holds a Start Shift line with the name, a field of digits and colons
		// and a field of digits and dashes, then a CRLF and the End Shift line.
		assertTrue(text, text.matches("Start Shift;Pat Guard;[0-9:]+;[0-9-]+\r\nEnd Shift;Pat Guard;.*"));
	}

	@Test
	public void tagScannedOnShiftIsWrittenToTheDar() {
		GTConstants.REGISTRATION = true;
		// The device is registered and on shift, so a scan is expected to be written to the DAR.
		Utility.setcurrentState(app, GTConstants.onShift);
		ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
		home.get().findViewById(R.id.btn_goto_scan).performClick();
		ScanBarCodeScreen scan = Robolectric.buildActivity(ScanBarCodeScreen.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		scan.handleResult(new Result("TAGJ2HOMESCAN001", null, null, BarcodeFormat.QR_CODE));
		// Resuming takes the scanned tag and writes a Tag Scan line at the start of the file.
		home.pause().resume();
		assertTrue(Utility.read_from_file(app, dar(), true).startsWith("Tag Scan;TAGJ2HOMESCAN001;"));

		Utility.setcurrentState(app, GTConstants.offShift);
		HomeScreen.setlasttagScanned("TAGJ2OFFSHIFT001");
		// Off shift, the tag set directly is not written.
		home.pause().resume();
		assertFalse(Utility.read_from_file(app, dar(), true).contains("TAGJ2OFFSHIFT001"));
	}

	@Test
	public void registrationCodeIsRefusedByTheLicenceServer() throws Exception {
		// A scanned code present at creation is sent as a registration request, with device ID
		// 2024.
		HomeScreen.setlasttagScanned("AD12345678901234");
		Robolectric.buildActivity(HomeScreen.class).setup();
		// The refusal arrives later, so this polls for up to 10 s for a toast and idles the looper
		// on each pass.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Registration refused", ShadowToast.getTextOfLatestToast());
		assertNotNull(TestServers.awaitLine("web.log", "php_register.php/?LicenseNumber=AD12345678901234&ID=2024"));
		// After the refusal the app stays unregistered and keeps the default licence.
		assertFalse(GTConstants.REGISTRATION);
		assertEquals(GTConstants.DEFAULT_LICENSE, GTConstants.LICENSE_ID);
	}

	@Test
	public void userCodeChoicesAreCarriedOut() throws Exception {
		// GTXDBClear sends a $GR message and writes an All Clear activity line to the DAR.
		HomeScreen.setExtra("GTXDBClear");
		ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
		assertNotNull(TestServers.awaitLine("messages.log", "$GR,2024,1,"));
		assertNotNull(TestServers.awaitLine("messages.log", ",Pat Guard,All Clear"));
		assertTrue(Utility.read_from_file(app, dar(), true).startsWith("Activity;Pat Guard;All Clear;"));

		HomeScreen.setExtra("GTXDBNote");
		home.pause().resume();
		Intent report = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ReportScreen.class.getName(), report.getComponent().getClassName());
		assertEquals("Activity Report", report.getStringExtra("type"));

		HomeScreen.setExtra("GTXDBReport");
		home.pause().resume();
		// With no incident types stored, GTXDBReport opens a plain Incident Report.
		assertEquals("Incident Report", shadowOf(home.get()).getNextStartedActivity().getStringExtra("type"));

		incidentReportDataBase incidents = new incidentReportDataBase(app);
		incidents.open();
		// Once an incident type exists, GTXDBReport offers a list to choose from.
		incidents.insertRecord("Theft", "Theft Report", "101", "Was police called*Y/N");
		incidents.close();
		HomeScreen.setExtra("GTXDBReport");
		home.pause().resume();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		report = shadowOf(home.get()).getNextStartedActivity();
		// The name joins the second and third fields with a colon, and incident is the second
		// field.
		assertEquals("Theft Report:101", report.getStringExtra("name"));
		assertEquals("Theft Report", report.getStringExtra("incident"));
	}
}
