/*
 * Robolectric tests for PanicScreen's panic and dial buttons, with TestServers started and UDP
 * sending on. Each case confirms a dialog, then checks three things: the DAR file line, a UDP
 * message in messages.log with its code (91 for panic, 90 for a contact call), and the ACTION_CALL
 * intent. setUp resets the shared GTConstants statics and loads two contacts through
 * Utility.phpUpdateContacts. The geofence test walks the GPS checks in order (no fix, outside the
 * zone, inside it). It then shows the spinner filling from the phone's contacts when
 * contactsDataBase is empty.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.Spinner;

import com.pelmevio.R;
import com.pelmevio.TestServers;
import com.pelmevio.db.contactsDataBase;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

// Panic, dial a contact
@RunWith(RobolectricTestRunner.class)
public class PanicScreenTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		// TestServers is started before any activity can send, so messages.log receives every UDP
		// line.
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		// GTConstants fields are static and outlive each test, so every value the screen reads is
		// set again here.
		GTConstants.sendUDP = true;
		GTConstants.isGeoFence = false;
		GTConstants.gpsTimeOut = 120;
		GTConstants.lastGeoFence = " ";
		// A single fence entry. geofenceRuleAndPhoneContactsFallback treats latitude 40.7200 as
		// outside it and 40.7129 as inside it, at the same longitude.
		GTConstants.geoFenceArray = new ArrayList<String>(Arrays.asList("40.7128&-74.0060&50.00&Main Gate&0"));
		// The panic test reads this file name back from dardestinationFolder.
		GTConstants.darfileName = "panic_dar.txt";
		GTConstants.srpfileName = " ";
		// Rows are split on ';' and fields on ','. The label is second field, third field, first
		// field, so "Brown,Tom,C" shows as "Tom C Brown"; the fourth field is the number dialled.
		Utility.phpUpdateContacts(app, "Brown,Tom,C,5551230001,,;Green,Ann,D,5551240001,,");
	}

	@After
	public void tearDown() {
		// These two values are the ones the geofence test changes, so they go back to their setUp
		// values.
		GTConstants.isGeoFence = false;
		GTConstants.gpsTimeOut = 120;
		// a send under way holds Utility's lock: let it end before the next test
		synchronized (Utility.class) {
		}
	}

	static String dialogMessage() {
		// The message of the most recent AlertDialog, as text.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Clicks the latest dialog's positive button, then drains the main looper so the work posted
	 * by the click has run before the asserts.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void panicButtonWritesDarSendsCode91AndCallsPanicNumber() throws Exception {
		// This ID appears as the second field of the expected "$GM" line.
		GTConstants.UNIQUE_ID = "4004";
		GTConstants.PANIC_NUMBER = "15550100111";
		PanicScreen panic = Robolectric.buildActivity(PanicScreen.class).setup().get();
		panic.findViewById(R.id.btn_sendPanicMessage).performClick();
		assertEquals("Do you want to make a Panic call to 15550100111", dialogMessage());
		ok();

		// The DAR line starts with the word Panic and the number, separated by "; ".
		assertTrue(Utility.read_from_file(app, GTConstants.dardestinationFolder + "panic_dar.txt", false)
				.startsWith("Panic; 15550100111;"));
		// A non-null line means the code-91 message reached messages.log.
		assertNotNull(TestServers.awaitLine("messages.log", "UDP $GM,4004,91,"));
		Intent call = shadowOf(panic).getNextStartedActivity();
		// Action and data are compared as one string, so a failure shows both.
		assertEquals(Intent.ACTION_CALL + " tel:15550100111", call.getAction() + " " + call.getDataString());
		// The toast uses a custom view that contains toast_image.
		assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_image));
	}

	@Test
	public void dialButtonCallsTheChosenContactWithCode90() throws Exception {
		GTConstants.UNIQUE_ID = "5005";
		PanicScreen panic = Robolectric.buildActivity(PanicScreen.class).setup().get();
		Spinner spinner = (Spinner) panic.findViewById(R.id.spinner_contacts);
		// The two contacts loaded in setUp, in their data order, so Tom's label is at index 0.
		assertEquals(2, spinner.getCount());
		assertEquals("Tom C Brown", spinner.getItemAtPosition(0));
		// Index 1 is Ann. Idling delivers the selection to the screen before the buttons are
		// pressed.
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// a panic press cancelled first leaves the chosen contact's number for the call
		GTConstants.PANIC_NUMBER = "15550100111";
		panic.findViewById(R.id.btn_sendPanicMessage).performClick();
		// The panic confirmation is cancelled here instead of being confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		panic.findViewById(R.id.btn_DialContact).performClick();
		// The confirmation names the selected contact by its label.
		assertEquals("Call Ann D Green?", dialogMessage());
		ok();

		assertNotNull(TestServers.awaitLine("messages.log", "UDP $GM,5005,90,"));
		Intent call = shadowOf(panic).getNextStartedActivity();
		// The call goes to Ann's number, not to PANIC_NUMBER.
		assertEquals(Intent.ACTION_CALL + " tel:5551240001", call.getAction() + " " + call.getDataString());

		// name parts "NA" are left out of each row's own name
		Utility.phpUpdateContacts(app, "Gate,NA,NA,5551220001,,;Lee,NA,Kim,5551250001,,");
		// A new activity is built because the spinner is filled when the screen is created.
		spinner = (Spinner) Robolectric.buildActivity(PanicScreen.class).setup().get().findViewById(R.id.spinner_contacts);
		assertEquals("Gate", spinner.getItemAtPosition(0));
		assertEquals("Kim Lee", spinner.getItemAtPosition(1));
	}

	@Test
	public void geofenceRuleAndPhoneContactsFallback() {
		// Geofencing is switched on before the screen is built.
		GTConstants.isGeoFence = true;
		PanicScreen panic = Robolectric.buildActivity(PanicScreen.class).setup().get();
		GTConstants.gpsTimeOut = Long.MAX_VALUE;
		// Status "V" is refused with the no-GPS-signal message.
		GTConstants.locationInfoDTO.setGpsStatus("V");
		panic.findViewById(R.id.btn_DialContact).performClick();
		assertEquals("Call cannot be placed. You must have GPS signal.", dialogMessage());

		// With status "A" the position is checked against the fence, and this point lies outside
		// it.
		GTConstants.locationInfoDTO.setGpsStatus("A");
		GTConstants.locationInfoDTO.setLatitude(40.7200);
		GTConstants.locationInfoDTO.setLongitude(-74.0060);
		panic.findViewById(R.id.btn_DialContact).performClick();
		assertEquals("Call cannot be placed. You are outside GPS calling zone", dialogMessage());

		GTConstants.locationInfoDTO.setLatitude(40.7129);
		panic.findViewById(R.id.btn_DialContact).performClick();
		// Inside the fence, the usual "Call ..." confirmation appears instead of a refusal.
		assertTrue(dialogMessage().startsWith("Call "));

		// no contacts in contactsDataBase: the phone's fill the spinner (a number without name as is)
		contactsDataBase contacts = new contactsDataBase(app);
		contacts.open();
		// Emptying contactsDataBase sends the screen to the phone's own contacts.
		contacts.deleteDB();
		contacts.close();
		// Two columns, display name and number. The second row has an empty name.
		final MatrixCursor phones = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
		phones.addRow(new Object[] {"Desk", "5550100222"});
		phones.addRow(new Object[] {"", "5550100333"});
		// Forwards moveToNext, getColumnIndex and getString to the matrix cursor. close does
		// nothing, so the matrix cursor is left as it is.
		shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, new BaseCursor() {
			public boolean moveToNext() {
				return phones.moveToNext();
			}

			public int getColumnIndex(String column) {
				return phones.getColumnIndex(column);
			}

			public String getString(int column) {
				return phones.getString(column);
			}

			public void close() {
			}
		});
		Spinner spinner = (Spinner) Robolectric.buildActivity(PanicScreen.class).setup().get()
				.findViewById(R.id.spinner_contacts);
		assertEquals(2, spinner.getCount());
		assertEquals("Desk", spinner.getItemAtPosition(0));
		// With an empty display name, the number itself becomes the label.
		assertEquals("5550100333", spinner.getItemAtPosition(1));
	}
}
