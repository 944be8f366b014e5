/*
 * Robolectric tests for ReportScreen, the field-by-field report form opened from HomeScreen's
 * Report button. openFromHome picks the activity, incident or parking report (and an incident
 * type) and builds ReportScreen from the intent HomeScreen starts; next, type and prompt then
 * drive one field at a time. Forms come from parameter strings such as THEFT loaded through
 * Utility.phpUpdateParameters, or from a .trf file in the documents folder. Results go to a .txt
 * report and .jpg files in sendfileFolder, a line in the DAR file, and messages read back from
 * messages.log. setUp moves all four folders under one temp external root and resets the
 * GTConstants statics; tearDown restores the folders and deletes every file.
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
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmevio.R;
import com.pelmevio.TestServers;
import com.pelmevio.db.trafficDataBase;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

// Activity report, incident report, parking report
@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {

	/**
	 * As fillTheft traces it, fields are split on ':' and the text after '*' picks the input. T/T
	 * opens a time picker, D/P a date picker, L/L a plate field, D/D a drop-down of the listed
	 * values, and C/B check boxes. Y/N gives yes/no buttons, a bare name plain text, and "!@"
	 * prefills the report name. The last part, 00000101, becomes the report ID.
	 */
	static final String THEFT = "incident,Theft Report&Theft&101&!@Officer :Time*T/T:Date*D/P:Vehicle*L/L:Color*D/D-Red-Blue"
			+ ":Conditions*C/B-2-Rain-Dark:Injuries*Y/N:Photo*Y/N:Signature*Y/N:Details:00000101";
	// One folder for the run: FileProvider keeps the external root it first found
	static Path ext;
	/**
	 * The application, shared by setUp and the tests that insert into its databases or read its
	 * broadcasts.
	 */
	Application app;
	/**
	 * The four folder statics as they were before setUp, restored in the same order by tearDown.
	 */
	String[] folders;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		// External storage as on a phone: the report names are cut at '_', so no '_' in the folders
		if (ext == null)
			ext = Files.createTempDirectory("gtext");
		// Applied in every setUp, although the temp folder itself is created only once per run.
		ShadowEnvironment.setExternalStorageDirectory(ext);
		folders = new String[] {GTConstants.sendfileFolder, GTConstants.receivefileFolder, GTConstants.documentfileFolder,
				GTConstants.dardestinationFolder};
		// Each folder ends in '/' because the screen appends file names straight onto it.
		GTConstants.sendfileFolder = ext + "/GT/s/";
		GTConstants.receivefileFolder = ext + "/GT/r/";
		GTConstants.documentfileFolder = ext + "/GT/docs/";
		GTConstants.dardestinationFolder = ext + "/GT/temp/";
		// Creates the four folders named above, so writes into them cannot fail on a missing
		// parent.
		for (String folder : new String[] {"s", "r", "docs", "temp"})
			new File(ext.toFile(), "GT/" + folder).mkdirs();
		// Unregistered by default. reportsNeedRegistrationAndAPlate relies on this, and every test
		// that sends sets it to true.
		GTConstants.REGISTRATION = false;
		GTConstants.UNIQUE_ID = "4711";
		GTConstants.LICENSE_ID = GTConstants.DEFAULT_LICENSE;
		// The name that prefills "!@" fields and appears in the activity report line.
		GTConstants.report_name = "Ivan Petrov";
		GTConstants.report_activity = "";
		// The DAR file that the activity, incident and parking tests read back.
		GTConstants.darfileName = "4711_shift.dar";
		GTConstants.srpfileName = " ";
		GTConstants.sendUDP = true;
		GTConstants.new_report = true;
		// savedReportReopensFromDocumentsWithEveryAnswer checks that reopening a report with a
		// signature turns this back on.
		GTConstants.isSignature = false;
		GTConstants.rcptEmailList = "";
		// Pairs are separated by ';' and name from value by ','. The parking report's "Email:"
		// line takes the parking value.
		Utility.phpUpdateParameters(app, "incidentEmail,incidents@example.com;parkingEmail,parking@example.com");
	}

	@After
	public void tearDown() throws Exception {
		GTConstants.REGISTRATION = false;
		GTConstants.sendfileFolder = folders[0];
		GTConstants.receivefileFolder = folders[1];
		GTConstants.documentfileFolder = folders[2];
		GTConstants.dardestinationFolder = folders[3];
		try (Stream<Path> files = Files.walk(ext)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	// HomeScreen's Report button, the report chosen (and the incident named), ReportScreen started
	ActivityController<ReportScreen> openFromHome(int report, int incident) {
		// HomeScreen is built for each call, so every report starts from its own home screen.
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(R.id.btn_goto_report).performClick();
		// Item 0 is the activity report, 1 the incident report and 2 the parking report, as the
		// tests use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(report);
		// -1 skips the second choice. An incident report then opens the built-in form, as when no
		// incident rows exist.
		if (incident >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(incident);
		// The controller is returned, not the activity, so fillTheft can pause and resume the
		// screen around the signature.
		return Robolectric.buildActivity(ReportScreen.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		// Every click is followed by idling, so dialog handlers and the next field are in place
		// before the caller asserts.
		dialog.getButton(button).performClick();
		idle();
	}

	static void next(Activity r) {
		// The same button moves to the next field, and on the last field it acts as Done.
		r.findViewById(R.id.btn_next_done).performClick();
		idle();
	}

	static void type(Activity r, String text) {
		((EditText) r.findViewById(R.id.dataField)).setText(text);
	}

	static String prompt(Activity r) {
		return ((TextView) r.findViewById(R.id.promptText)).getText().toString();
	}

	// The photo description dialog: a description typed, OK
	static void describe(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	// The message the stand-in got, once the sending thread is done with it
	static String awaitSent(String text) throws Exception {
		// Waiting only for the line is not enough. The loop then polls isTransmitBusy every 10 ms
		// until the sender has finished.
		String line = TestServers.awaitLine("messages.log", text);
		while (Utility.isTransmitBusy())
			Thread.sleep(10);
		return line;
	}

	static String read(String path) throws Exception {
		// Read as UTF-8, so the report lines compare as text.
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	// Answers every field of the THEFT form: text, time, date, plate, drop-down, check boxes, yes/no,
	// a photo from the gallery and one from the camera, and the signature, whose file name it returns
	String fillTheft(ActivityController<ReportScreen> rc) throws Exception {
		ReportScreen r = rc.get();
		// The prompt keeps the trailing space from "Officer " in THEFT, and the "!@" field is
		// already filled with the report name.
		assertEquals("Officer ", prompt(r));
		assertEquals("Ivan Petrov", ((EditText) r.findViewById(R.id.dataField)).getText().toString());
		next(r);
		assertEquals("Time", prompt(r));
		// Reaching a T/T field opens a TimePickerDialog, which is the latest dialog.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// This time appears as "Time: 21:05" in the report.
		time.updateTime(21, 5);
		click(time, DialogInterface.BUTTON_POSITIVE);
		next(r);
		assertEquals("Date", prompt(r));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month argument 2 appears as 03 in the report.
		date.updateDate(2025, 2, 7);
		click(date, DialogInterface.BUTTON_POSITIVE);
		next(r);
		assertEquals("Vehicle", prompt(r));
		type(r, "ABC123");
		next(r);
		assertEquals("Color", prompt(r));
		// The drop-down reuses spinner_state. "Red-Blue" gives two entries, and index 1 ends up as
		// "Color: Blue".
		Spinner colors = (Spinner) r.findViewById(R.id.spinner_state);
		assertEquals(2, colors.getCount());
		colors.setSelection(1);
		idle();
		next(r);
		assertEquals("Conditions", prompt(r));
		((CheckBox) r.findViewById(0)).setChecked(true);
		next(r);
		assertEquals("Injuries", prompt(r));
		// Yes on a Y/N field is written as "   Yes" after the field text.
		r.findViewById(R.id.radioYes).performClick();
		next(r);

		assertEquals("Photo", prompt(r));
		// A picture in the phone's gallery (Robolectric's media store)
		ContentValues picture = new ContentValues();
		// The gallery picture is inserted into Robolectric's media store, and bytes are written at
		// the DATA path it reports so the screen has a real file to copy.
		picture.put(MediaStore.Images.Media.DISPLAY_NAME, "gate.jpg");
		picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri image = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
		Cursor stored = app.getContentResolver().query(image, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		stored.moveToFirst();
		File file = new File(stored.getString(0));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		stored.close();
		// Yes on the Photo field asks whether to select or take a photo.
		r.findViewById(R.id.radioYes).performClick();
		assertEquals("Select or take a photo?", shadowOf(dialog()).getMessage().toString());
		// Neutral here starts the gallery pick, and the picked uri is returned with RESULT_OK.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		describe("Side gate");
		// After a description, the "Photo attached!" dialog offers another photo. Its neutral
		// button starts the camera.
		assertEquals("Photo attached!", shadowOf(dialog()).getTitle().toString());
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent snap = shadowOf(r).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, snap.getAction());
		Uri output = snap.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture target is a FileProvider uri, so the picture is written to the matching file
		// before the result comes back.
		assertEquals("com.pelmevio.fileprovider", output.getAuthority());
		// The camera app writes the picture where the FileProvider uri (GT/ as "gt") points
		Files.write(new File(ext.toFile(), "GT" + output.getPath().substring(3)).toPath(), new byte[] {4, 5, 6});
		// The camera result carries no data. The screen must use the output uri it handed out.
		shadowOf(r).receiveResult(snap, Activity.RESULT_OK, null);
		describe("Plate");
		// Negative ends photo taking with two photos attached.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		next(r);

		assertEquals("Signature", prompt(r));
		// Yes on Signature starts SignatureScreen, whose intent carries the signature file name.
		r.findViewById(R.id.radioYes).performClick();
		Intent sign = shadowOf(r).getNextStartedActivity();
		assertEquals(SignatureScreen.class.getName(), sign.getComponent().getClassName());
		// The report is paused while SignatureScreen runs and resumed after capture, as when the
		// user leaves and comes back.
		rc.pause();
		SignatureScreen signature = Robolectric.buildActivity(SignatureScreen.class, sign).setup().get();
		View pad = ((LinearLayout) signature.findViewById(R.id.linearLayout1)).getChildAt(0);
		// A down at (10,10) and an up at (90,40) nine milliseconds later draw one stroke on the
		// pad.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 40, 0));
		signature.findViewById(R.id.capture_signature).performClick();
		rc.resume();
		// The Yes answer survives the pause and resume.
		assertTrue(((android.widget.RadioButton) r.findViewById(R.id.radioYes)).isChecked());
		next(r);
		assertEquals("Details", prompt(r));
		// A typed line feed is written as CRLF in the report, as the "Details" line expects.
		type(r, "Window broken\nnobody hurt");
		next(r);
		return sign.getStringExtra("file_name");
	}

	@Test
	public void activityReportWritesDarAndSendsReport() throws Exception {
		// Registration is required for the report to be written and sent.
		GTConstants.REGISTRATION = true;
		// The activity report, with no incident choice.
		ReportScreen r = openFromHome(0, -1).get();
		assertEquals("Activity Report", ((TextView) r.findViewById(R.id.bannerText1)).getText().toString());
		((EditText) r.findViewById(R.id.editActivity1)).setText("Gate 3 locked at 22h");
		r.findViewById(R.id.send_report1).performClick();

		String line = awaitSent("Gate 3 locked at 22h");
		assertNotNull(line);
		// "$GR" with the unique ID 4711 and code 1.
		assertTrue(line, line.contains("$GR,4711,1,"));
		assertTrue(line, line.contains(",Ivan Petrov,Gate 3 locked at 22h"));
		// The DAR line starts with the type, reporter and text, separated by ';'.
		assertTrue(read(GTConstants.dardestinationFolder + GTConstants.darfileName)
				.startsWith("Activity;Ivan Petrov;Gate 3 locked at 22h;"));
		assertTrue(r.isFinishing());
	}

	@Test
	public void incidentReportWithEveryFieldKindIsSent() throws Exception {
		GTConstants.REGISTRATION = true;
		// THEFT plus two recipients and one customer location, each given as name&address.
		Utility.phpUpdateParameters(app, THEFT + ";rcpt,Supervisor&supervisor@example.com;rcpt,Chief&chief@example.com"
				+ ";cust_loc,North Lot&northlot@example.com");
		// Incident report, first incident type, which is Theft from THEFT.
		ActivityController<ReportScreen> rc = openFromHome(1, 0);
		ReportScreen r = rc.get();
		assertEquals("Theft Report", ((TextView) r.findViewById(R.id.bannerText)).getText().toString());
		// The location dialog opens on top of the recipients dialog
		assertEquals("Select a Location", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(0);
		// The location dialog is the latest shown, so the recipients dialog is the one before it
		// in the shown list.
		AlertDialog recipients = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		// Item 1 is Chief, so the report's Email line carries Chief's address.
		shadowOf(recipients).clickOnItem(1);
		click(recipients, DialogInterface.BUTTON_POSITIVE);
		String signature = fillTheft(rc);
		assertEquals("Send or Save report?", shadowOf(dialog()).getMessage().toString());
		// Positive sends. Neutral saves, as the saved-report tests use it.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);

		File[] reports = new File(GTConstants.sendfileFolder).listFiles((d, n) -> n.endsWith(".txt"));
		assertEquals(1, reports.length);
		String report = read(reports[0].getPath());
		assertTrue(report.startsWith("Theft Report\r\nVersion:"));
		// Expected lines for each answer kind. Plates and text are wrapped as "< text />", and the
		// boxes answer "2-true-false" (two boxes, Rain ticked, Dark not). Each photo's description
		// is followed by the next photo file or the signature marker.
		for (String line : new String[] {"Email:chief@example.com", "ID:00000101", "Location:North Lot", "$GM,4711,19,",
				"Incident Type: Theft", "Officer : < Ivan Petrov />", "Time: 21:05", "Date: 03-07-2025",
				"Vehicle*L/L: < ABC123 />", "Color: Blue", "Conditions*C/B-2-Rain-Dark: 2-true-false", "Injuries*Y/N:   Yes",
				"Photo*Y/N:   Yes", "Signature*Y/N:   Yes", "Details: < Window broken\r\nnobody hurt />",
				";0;NA;Side gate\r\n678987654_", ";0;NA;Plate\r\n***SIGNATURE***", "***SIGNATURE***\r\n" + signature})
			assertTrue(line, report.contains(line));
		// Both photos are copied into sendfileFolder as .jpg files.
		assertEquals(2, new File(GTConstants.sendfileFolder).listFiles((d, n) -> n.endsWith(".jpg")).length);
		assertEquals(1, new File(GTConstants.receivefileFolder).listFiles().length);
		// A media-scanner broadcast is sent for the saved files.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
		assertTrue(new File(GTConstants.sendfileFolder + signature).exists());
		// The report file name is split on '_' and '.'. Its second and third parts name the PDF in
		// the DAR line, which is why the folders must not contain '_'.
		String[] name = reports[0].getName().split("[_.]");
		String dar = read(GTConstants.dardestinationFolder + GTConstants.darfileName);
		assertTrue(dar, dar.startsWith("Incident Report;Theft;678987654_" + name[1] + "_" + name[2] + ".pdf;"));
		assertTrue(r.isFinishing());
	}

	@Test
	public void savedReportReopensFromDocumentsWithEveryAnswer() throws Exception {
		GTConstants.REGISTRATION = true;
		Utility.phpUpdateParameters(app, THEFT);
		ActivityController<ReportScreen> rc = openFromHome(1, 0);
		ReportScreen r = rc.get();
		String signature = fillTheft(rc);
		// Neutral saves the report instead of sending it.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		// Six seconds of main-looper time are run, so delayed work posted by the save has finished
		// before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(r.isFinishing());
		// A saved report puts nothing in the send folder.
		assertEquals(0, new File(GTConstants.sendfileFolder).listFiles((d, n) -> n.endsWith(".txt")).length);

		PostOrderScreen docs = Robolectric.buildActivity(PostOrderScreen.class).setup().get();
		ListView list = (ListView) docs.findViewById(R.id.documentListView);
		assertEquals(1, list.getCount());
		String saved = list.getItemAtPosition(0).toString();
		// Only the shape of the saved name is checked: the incident type, then groups of three
		// letters, two, four and four digits, and ".ird".
		assertTrue(saved, saved.matches("Theft \\w{3} \\d\\d \\d{4} \\d{4}\\.ird"));
		shadowOf(list).performItemClick(0);
		// The report is reopened through the intent that PostOrderScreen starts.
		ReportScreen again = Robolectric.buildActivity(ReportScreen.class, shadowOf(docs).getNextStartedActivity()).setup().get();
		assertEquals("Theft Report", ((TextView) again.findViewById(R.id.bannerText)).getText().toString());
		assertEquals("Theft", ((TextView) again.findViewById(R.id.incidentTypeText)).getText().toString());
		assertEquals("Ivan Petrov", ((EditText) again.findViewById(R.id.dataField)).getText().toString());
		// Fields, answers, photos, parsed questions, ID and signature all come back equal.
		assertEquals(r.incidentFieldsArray, again.incidentFieldsArray);
		// A saved line break comes back as a bare line feed
		assertEquals(r.replyFieldsArray.toString().replace("\r\n", "\n"), again.replyFieldsArray.toString());
		assertEquals(2, again.selectedphotoArray.size());
		assertEquals(r.selectedphotoArray, again.selectedphotoArray);
		assertEquals(Arrays.asList(r.parseQA), Arrays.asList(again.parseQA));
		assertEquals("00000101", again.ID);
		assertEquals(signature, again.signaturefileName);
		// Reopening a report that has a signature turns isSignature on again.
		assertTrue(GTConstants.isSignature);
	}

	// The parking form of traffic_fields: plate, state, make, colour, violation, notes; Done at the end
	static void fillParking(ReportScreen r, String plate, int state) {
		assertEquals("License Plate", prompt(r));
		type(r, plate);
		next(r);
		assertEquals("State", prompt(r));
		((Spinner) r.findViewById(R.id.spinner_state)).setSelection(state);
		idle();
		// These four presses leave State, then Make, Colour and Violation at their defaults,
		// ending on Notes.
		for (int i = 0; i < 4; i++)
			next(r);
		type(r, "Blocking the exit");
		// This press on the last field is Done.
		next(r);
	}

	@Test
	public void parkingReportCountsViolationAndSendsIt() throws Exception {
		GTConstants.REGISTRATION = true;
		ReportScreen r = openFromHome(2, -1).get();
		assertEquals("Parking Violation", ((TextView) r.findViewById(R.id.bannerText)).getText().toString());
		// State index 4 shows up as "CA" in the message and the report.
		fillParking(r, "KLM456", 4);

		String today = Utility.getLocalDate();
		String line = awaitSent("$GV,678987654,CA,KLM456,");
		assertNotNull(line);
		// A plate seen for the first time has today as both of its dates and a count of 1.
		assertTrue(line, line.endsWith("," + today + "," + today + ",1"));
		// The send-or-save dialog comes up after the violation message.
		assertEquals("Send or Save report?", shadowOf(dialog()).getMessage().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		File[] reports = new File(GTConstants.sendfileFolder).listFiles((d, n) -> n.endsWith(".txt"));
		String report = read(reports[0].getPath());
		// The built-in parking form has ID 00000000 and uses the parking email parameter.
		for (String text : new String[] {"Parking Violation Report\r\n", "Email:parking@example.com", "ID:00000000",
				"License Plate*L/L: < KLM456 />", "State: CA", "Notes: < Blocking the exit />"})
			assertTrue(text, report.contains(text));
		assertTrue(read(GTConstants.dardestinationFolder + GTConstants.darfileName).startsWith("Incident Report;Parking Violation;"));
	}

	@Test
	public void reportsNeedRegistrationAndAPlate() throws Exception {
		// No incident rows: the custom report of incident_fields, first field filled with the name, ID 00000000
		ReportScreen r = openFromHome(1, -1).get();
		// The built-in incident form has ten fields.
		assertEquals(10, r.incidentFieldsArray.size());
		assertEquals("Reported By ", prompt(r));
		assertEquals("Ivan Petrov", ((EditText) r.findViewById(R.id.dataField)).getText().toString());
		assertEquals("00000000", r.ID);
		// Ten presses pass every field and reach Done.
		for (int i = 0; i < 10; i++)
			next(r);
		// Unregistered: Done only offers to leave; nothing is written or sent
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Are you sure you want to exit?"));
		// Confirming the exit finishes the screen.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(r.isFinishing());
		assertEquals(0, new File(GTConstants.sendfileFolder).listFiles().length);
		assertFalse(new File(GTConstants.dardestinationFolder + GTConstants.darfileName).exists());

		GTConstants.REGISTRATION = true;
		r = openFromHome(2, -1).get();
		// An empty plate with state index 0.
		fillParking(r, "", 0);
		assertEquals("License Plate # Required!", shadowOf(dialog()).getMessage().toString());
		trafficDataBase traffic = new trafficDataBase(app);
		traffic.open();
		// The refused plate leaves no record in trafficDataBase.
		assertEquals(0, traffic.getNumRecords());
		traffic.close();
	}

	@Test
	public void trafficFileDefinesTheFormAndAKnownPlateCountsOn() throws Exception {
		GTConstants.REGISTRATION = true;
		// The file defines three fields and the ID TRF001. Zone is a drop-down of North and South.
		Files.write(new File(GTConstants.documentfileFolder + "traffic.trf").toPath(),
				"3,!@Officer ,Plate*L/L,Zone*D/D-North-South,TRF001\r\n".getBytes());
		trafficDataBase traffic = new trafficDataBase(app);
		traffic.open();
		// Plate ABC123 is already known in NY with a count of 3.
		traffic.insertRecord("NY", "ABC123", "01-02-2025", "01-02-2025", "3");
		traffic.close();
		ReportScreen r = openFromHome(2, -1).get();
		// The ID comes from the traffic file.
		assertEquals("TRF001", r.ID);
		assertEquals("Ivan Petrov", ((EditText) r.findViewById(R.id.dataField)).getText().toString());
		next(r);
		type(r, "ABC123");
		next(r);
		assertEquals("Zone", prompt(r));
		Spinner zones = (Spinner) r.findViewById(R.id.spinner_state);
		assertEquals("South", zones.getItemAtPosition(1));
		// This press on Zone, the last field, is Done and sends the message.
		next(r);

		// The stored state and first date are kept, since this form has no state field.
		String line = awaitSent("$GV,678987654,NY,ABC123,01-02-2025,");
		assertNotNull(line);
		// The last date becomes today and the count goes from 3 to 4.
		assertTrue(line, line.endsWith("," + Utility.getLocalDate() + ",4"));
	}

	@Test
	public void savedParkingReportReopensWithItsFieldsOnce() throws Exception {
		GTConstants.REGISTRATION = true;
		ReportScreen r = openFromHome(2, -1).get();
		fillParking(r, "KLM456", 4);
		assertNotNull(awaitSent("$GV,678987654,CA,KLM456,"));
		// The report is saved, and the looper is run on so the save's delayed work completes.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		PostOrderScreen docs = Robolectric.buildActivity(PostOrderScreen.class).setup().get();
		// The saved parking report is the only document, at position 0.
		shadowOf((ListView) docs.findViewById(R.id.documentListView)).performItemClick(0);
		ReportScreen again = Robolectric.buildActivity(ReportScreen.class, shadowOf(docs).getNextStartedActivity()).setup().get();
		// Equal arrays show the reopened form neither duplicates its fields nor changes the
		// answers.
		assertEquals(r.incidentFieldsArray, again.incidentFieldsArray);
		assertEquals(r.replyFieldsArray, again.replyFieldsArray);
	}

	@Test
	public void cancelledSnapshotAddsNoPhoto() {
		ReportScreen r = openFromHome(1, -1).get();
		// Eight presses reach the Photo field of the built-in form.
		for (int i = 0; i < 8; i++)
			next(r);
		assertEquals("Photo", prompt(r));
		r.findViewById(R.id.radioYes).performClick();
		// Positive starts an activity for result. It is answered with RESULT_CANCELED.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent snap = shadowOf(r).getNextStartedActivityForResult().intent;
		shadowOf(r).receiveResult(snap, Activity.RESULT_CANCELED, null);
		// A cancelled capture leaves the media list empty.
		assertTrue(r.mediaList.isEmpty());
	}

	@Test
	public void toastKeepsTheScreensContainer() {
		ReportScreen r = openFromHome(0, -1).get();
		ViewGroup content = (ViewGroup) r.findViewById(android.R.id.content);
		int children = content.getChildCount();
		// Both toast helpers are given the activity's content container, and each toast's view
		// must come back without a parent.
		ToastMessage.displayToastFromResource(r, 3, Gravity.CENTER, content);
		assertNull(ShadowToast.getLatestToast().getView().getParent());
		ToastMessage.displayNegativeToastFromResource(r, 3, Gravity.CENTER, content);
		assertNull(ShadowToast.getLatestToast().getView().getParent());
		// The container keeps its original number of children.
		assertEquals(children, content.getChildCount());
	}
}
