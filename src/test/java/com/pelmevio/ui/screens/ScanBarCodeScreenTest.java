/*
 * Drives the barcode scan screen under Robolectric. Each test opens the screen with the tagScan
 * extra and feeds it a decoded result, either straight into handleResult or as a faked reply from
 * the external ZXing scanner app. It then checks dialogs, toasts, static fields on HomeScreen and
 * GTConstants, and the lines that reach the TestServers message log. setUp restarts TestServers
 * and resets the statics the screen reads directly: registered, device id 2024, UDP on, internal
 * scanner, off shift, and no stored key or last tag. Helpers that fire clicks or results idle the
 * main looper afterwards, so work posted by the screen runs before the asserts.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelmevio.R;
import com.pelmevio.TestServers;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class ScanBarCodeScreenTest {

	/**
	 * Licence payload that the asserts expect to yield last name DOE, first name JOHN, number
	 * D1234567 and address 100 MAIN ST; licenceParsingRules swaps its DL markers for ID.
	 */
	static final String DL = "@\n\u001e\rANSI 636014040002DL00410278ZC03190008DLDAQD1234567\nDCSDOE\nDACJOHN\n"
			+ "DBB01151980\nDAG100 MAIN ST\nDAIANYTOWN\nDAJCA\nDBA01152028\r";
	/**
	 * Registration payload that is expected to yield VIN WBA12345678901234 and plate 7ABC123, and
	 * that the parser reports as type RG.
	 */
	static final String REG = "@\n\u001e\rANSI 636014040002RG00410100\nVINWBA12345678901234\nPLT7ABC123\r";

	Application app;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		GTConstants.REGISTRATION = true;
		GTConstants.UNIQUE_ID = "2024";
		GTConstants.sendUDP = true;
		GTConstants.useExternalScannerApp = false;
		GTConstants.dataBaseKey = "";
		// Off shift by default; tests that need the on-shift send path set it themselves before
		// opening the screen.
		Utility.setcurrentState(app, GTConstants.offShift);
		HomeScreen.setlasttagScanned("");
		HomeScreen.setExtra("");
	}

	ScanBarCodeScreen open() {
		Intent intent = new Intent(app, ScanBarCodeScreen.class).putExtra("tagScan", "yes");
		// setup() runs create, start and resume, so the scanner view is live by the time get()
		// returns.
		return Robolectric.buildActivity(ScanBarCodeScreen.class, intent).setup().get();
	}

	static void scan(ScanBarCodeScreen screen, String text) {
		// Calls the scanner callback directly with a QR result that carries only the text,
		// bypassing the camera. Idling afterwards runs whatever handleResult posted to the main
		// thread.
		screen.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		// Returns the latest dialog shown in the process, which can come from an earlier screen; a
		// test that expects no dialog calls ShadowAlertDialog.reset first.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void store(Application app, String key, String value) {
		GTParams gtDB = new GTParams(app);
		gtDB.open();
		gtDB.insertRecord(key, value);
		gtDB.close();
	}

	/**
	 * Registers a package under the ZXing scanner app's name with the shadow package manager. The
	 * screen then finds the scanner installed and starts its SCAN intent instead of offering the
	 * Play Store.
	 */
	static void installScannerApp(Application app) {
		PackageInfo scanner = new PackageInfo();
		scanner.packageName = "com.google.zxing.client.android";
		scanner.applicationInfo = new ApplicationInfo();
		scanner.applicationInfo.packageName = scanner.packageName;
		shadowOf(app.getPackageManager()).installPackage(scanner);
	}

	static void externalScan(ScanBarCodeScreen screen, String text) {
		// Takes the SCAN request the screen started for a result and answers it with RESULT_OK and
		// the text under SCAN_RESULT, as the scanner app replies.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagScannedOnShiftIsSentAndHandedHome() throws Exception {
		// On shift, a tag code is sent as a $GM line with device id 2024. The screen then finishes
		// and leaves the tag in HomeScreen.lasttagScanned.
		Utility.setcurrentState(app, GTConstants.onShift);
		ScanBarCodeScreen screen = open();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		// With the internal scanner, the ZXingScannerView is the content view itself and replaces
		// the layout.
		assertTrue(content.getChildAt(0) instanceof ZXingScannerView);

		scan(screen, "TAGJ11ONSHIFT001");

		assertNotNull(TestServers.awaitLine("messages.log", "$GM,2024,TAGJ11ONSHIFT001,"));
		assertTrue(screen.isFinishing());
		assertEquals("TAGJ11ONSHIFT001", HomeScreen.lasttagScanned);

		// A GTXDA code carries a three-letter US weekday. Using today's name makes the code count,
		// so on shift it is also sent as a $GM line.
		String today = new SimpleDateFormat("EEE", Locale.US).format(new Date());
		scan(open(), "GTXDA" + today + "Check the gate");
		assertNotNull(TestServers.awaitLine("messages.log", "$GM,2024,GTXDA" + today + ","));
	}

	// The camera the scanner view opened, once it is open
	static Camera camera(ScanBarCodeScreen screen) throws Exception {
		ZXingScannerView view = ReflectionHelpers.getField(screen, "mScannerView");
		// The camera opens off the main thread, so this polls up to 100 times, 20 ms apart (about
		// 2 s), idling the looper each time until the wrapper field is set.
		for (int i = 0; i < 100 && ReflectionHelpers.getField(view, "mCameraWrapper") == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((CameraWrapper) ReflectionHelpers.getField(view, "mCameraWrapper")).mCamera;
	}

	@Test
	public void scannerViewFreesItsCameraWhenLeftOrReplaced() throws Exception {
		ActivityController<ScanBarCodeScreen> controller = Robolectric.buildActivity(ScanBarCodeScreen.class,
				new Intent(app, ScanBarCodeScreen.class).putExtra("tagScan", "yes")).setup();
		ScanBarCodeScreen screen = controller.get();
		Camera camera = camera(screen);
		// Pausing must release the camera. Resuming opens a new one, so the handle is fetched
		// again before checking it.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		controller.resume();
		camera = camera(screen);
		assertFalse(shadowOf(camera).isReleased());

		// A rejected scan releases the camera. A fresh handle is fetched before the licence scan,
		// whose dialog's positive click releases that camera and leaves a newly opened one.
		scan(screen, "ABCDEFGHIJKL");
		assertTrue(shadowOf(camera).isReleased());
		camera = camera(screen);
		scan(screen, DL);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(shadowOf(camera(screen)).isReleased());
	}

	@Test
	public void unregisteredDeviceTakesOnlyARegistrationCode() {
		// With REGISTRATION false, the hint asks for a licence tag. A GTXID code only changes the
		// hint and keeps the screen open, while the AD code becomes the last tag and finishes the
		// screen without turning REGISTRATION on.
		GTConstants.REGISTRATION = false;
		ScanBarCodeScreen screen = open();
		EditText hint = (EditText) screen.findViewById(R.id.editText1);
		assertEquals("Scan license tag", hint.getText().toString());
		screen.findViewById(R.id.btn_scan).performClick();

		scan(screen, "GTXIDJohn Smith");
		assertEquals("Not a registration code!", hint.getText().toString());
		assertFalse(screen.isFinishing());

		scan(screen, "AD12345678901234");
		assertEquals("AD12345678901234", HomeScreen.lasttagScanned);
		assertTrue(screen.isFinishing());
		assertFalse(GTConstants.REGISTRATION);
	}

	@Test
	public void codesShowTheirMessagesAndUserCodesOfferChoices() {
		String today = new SimpleDateFormat("EEE", Locale.US).format(new Date());
		// 86400000 ms is one day, so otherDay is tomorrow's weekday name and never matches
		// today's.
		String otherDay = new SimpleDateFormat("EEE", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
		// Both texts are stored in GTParams, keyed by the code that is later scanned. The leading
		// ^# of the USR text is not shown in its dialog.
		store(app, "MSG0000000000001", "Lock the back door");
		store(app, "USR0000000000001", "^#Choose an action");

		ScanBarCodeScreen screen = open();
		// The text after the code and one space becomes the dialog message; OK finishes the
		// screen.
		scan(screen, "GTXQR00000000001 Hello guard");
		assertEquals("Hello guard", message());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());

		scan(open(), "GTXDA" + today + "Check the gate");
		assertEquals("Check the gate", message());
		ShadowAlertDialog.reset();
		scan(open(), "GTXDA" + otherDay + "Check the gate");
		assertNull(dialog());

		screen = open();
		// A GTXID code sets report_name, toasts the name with an ID: prefix and finishes the
		// screen.
		scan(screen, "GTXIDJane Doe");
		assertEquals("Jane Doe", GTConstants.report_name);
		assertEquals("ID: Jane Doe", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		scan(open(), "MSG0000000000001");
		assertEquals("Lock the back door", message());

		// Each of the three USR dialog buttons hands its own GTXDB extra to HomeScreen: positive
		// gives Clear, neutral gives Note, negative gives Report.
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
		String[] extras = {"GTXDBClear", "GTXDBNote", "GTXDBReport"};
		for (int i = 0; i < 3; i++) {
			screen = open();
			scan(screen, "USR0000000000001");
			assertEquals("Choose an action", message());
			click(buttons[i]);
			assertEquals(extras[i], HomeScreen.extra);
			assertTrue(screen.isFinishing());
		}

		screen = open();
		// The plain word options opens OptionsScreen.
		scan(screen, "options");
		assertEquals(OptionsScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	// The send button stays on screen with the external scanner app only (the internal view replaces the layout)
	@Test
	public void vinWithDriverIdIsSentAsGX29() throws Exception {
		Utility.setcurrentState(app, GTConstants.onShift);
		GTConstants.useExternalScannerApp = true;
		installScannerApp(app);
		ScanBarCodeScreen screen = open();
		// A VIN scan asks for a driver ID. The typed 4711 follows the VIN after a comma, and the
		// send button sends it as a UDP $GX line with device 2024 and type 29.
		externalScan(screen, "WBA12345678901234");
		assertEquals("Add a Driver ID?", message());
		((EditText) shadowOf(dialog()).getView()).setText("4711");
		click(DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.btn_sendInfo).performClick();

		String line = TestServers.awaitLine("messages.log", "WBA12345678901234,4711");
		assertNotNull(line);
		assertTrue(line, line.startsWith("UDP $GX,2024,29,"));
	}

	@Test
	public void licenceThenRegistrationAreParsedAndSentWithOneKey() throws Exception {
		// Scanning the licence shows its fields, asks for the registration scan and sets a
		// non-empty dataBaseKey that both sends share.
		ScanBarCodeScreen screen = open();
		scan(screen, DL);
		assertEquals("License Scan", shadowOf(dialog()).getTitle().toString());
		assertTrue(message(), message().startsWith("Last Name: DOE\r\nFirst Name: JOHN\r\nLicense #: D1234567\r\n"));
		assertTrue(message().endsWith("Scan Registration?"));
		String key = GTConstants.dataBaseKey;
		assertFalse(key.isEmpty());
		click(DialogInterface.BUTTON_POSITIVE);

		scan(screen, REG);
		assertEquals("Registration Scan", shadowOf(dialog()).getTitle().toString());
		assertEquals("VIN: WBA12345678901234\r\nPLT: 7ABC123\r\n", message());

		// Both documents reach the server as $GD data, and the key line appears exactly twice,
		// once per document. The final OK resets the key.
		assertNotNull(TestServers.awaitLine("messages.log", "$GD,2024,"));
		assertNotNull(TestServers.awaitLine("messages.log", "VIN: WBA12345678901234"));
		assertEquals(2, Files.readAllLines(TestServers.dataDir.resolve("messages.log")).stream()
				.filter(l -> l.equals("Key: " + key)).count());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", GTConstants.dataBaseKey);
	}

	@Test
	public void licenceParsingRules() {
		// The result splits on ~ into the fields block, the two-letter document type, and a flag
		// that is true here only for the DL type.
		String[] dl = Utility.parseDriversLicense(app, DL).split("~");
		assertEquals("DL", dl[1]);
		assertEquals("true", dl[2]);
		assertTrue(dl[0].contains("Address: 100 MAIN ST\r\n"));
		String[] id = Utility.parseDriversLicense(app, DL.replace("DL", "ID")).split("~");
		assertEquals("ID", id[1]);
		assertEquals("false", id[2]);
		String[] reg = Utility.parseDriversLicense(app, REG).split("~");
		assertEquals("RG", reg[1]);
		assertEquals("false", reg[2]);
		// The Mobi form is comma-separated: last name, first name, an empty field, number, then
		// the birth date as it appears in the payload.
		assertTrue(Utility.parseMobiDriversLicense(app, DL).startsWith("DOE,JOHN,,D1234567,01151980,"));
	}

	@Test
	public void externalScannerAppAndBadScans() {
		ScanBarCodeScreen screen = open();
		// A 10-character input gives Scan error, and an unknown 12-character code gives Not a
		// valid code.
		scan(screen, "SHORT12345");
		assertEquals("Scan error", ShadowToast.getTextOfLatestToast());
		scan(screen, "ABCDEFGHIJKL");
		assertEquals("Not a valid code ", ShadowToast.getTextOfLatestToast());

		// With the external app chosen but not installed, the screen asks for it. Its neutral
		// button opens the Play Store search for the scanner package.
		GTConstants.useExternalScannerApp = true;
		screen = open();
		assertEquals("Barcode Scanner must be installed. Please install it.", message());
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("https://play.google.com/store/search?q=pname:com.google.zxing.client.android",
				shadowOf(screen).getNextStartedActivity().getDataString());

		installScannerApp(app);
		screen = open();
		externalScan(screen, "GTXIDJohn Smith");
		assertEquals("John Smith", GTConstants.report_name);
		assertTrue(screen.isFinishing());
	}
}
