/*
 * Robolectric tests for OptionsScreen's Save button. The first drives both spinners, three text
 * fields and the seek bar, then checks that the values land in row 1 of PreferenceDB and in the
 * static GTConstants fields, and that confirming the dialog shown after saving starts MainService.
 * It then checks that an empty field or an oversized port is refused while the constants keep
 * their earlier values. The second seeds a full row, saves without phone-state permission, and
 * checks that the stored unique ID survives. Both read PreferenceDB columns by position, so the
 * expected column order must follow OptionsScreen's writes.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.pelmevio.R;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.util.GTConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsScreenTest {

	@Test
	public void savedOptionsGoToRowOneAndConstants() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted before the activity is built. The second test skips this step,
		// which is what lets it save without phone state.
		SplashScreenTest.grantPermissions(app);
		OptionsScreen options = Robolectric.buildActivity(OptionsScreen.class).setup().get();
		((Spinner) options.findViewById(R.id.spinner_time)).setSelection(0);
		((Spinner) options.findViewById(R.id.spinner_distance)).setSelection(3);
		// Spinner selections reach their listeners through the main looper, so it is drained
		// before Save reads the chosen values.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) options.findViewById(R.id.edit_addr)).setText("127.0.0.1");
		((EditText) options.findViewById(R.id.edit_Port)).setText("6543");
		((EditText) options.findViewById(R.id.edit_PanicCall)).setText("15550107777");
		((SeekBar) options.findViewById(R.id.seekbar)).setProgress(40);
		options.findViewById(R.id.btn_save).performClick();

		// The expected values come from the same string arrays the spinners show, at the indexes 0
		// and 3 selected above.
		String minutes = app.getResources().getStringArray(R.array.TimeUpdate)[0];
		String distance = app.getResources().getStringArray(R.array.Distanceinterval)[3];
		PreferenceDB preferenceDB = new PreferenceDB(app);
		preferenceDB.open();
		Cursor c = preferenceDB.getRecordByRowID("1");
		// The minutes entry is stored in milliseconds, so an entry of 2 would be kept as "120000".
		assertEquals(String.valueOf(Long.parseLong(minutes) * 60000), c.getString(1));
		assertEquals(String.valueOf(Long.parseLong(distance) * 60000), c.getString(2));
		assertEquals("127.0.0.1", c.getString(3));
		assertEquals("6543", c.getString(4));
		assertEquals("15550107777", c.getString(5));
		// Column 6 must be a positive decimal with no leading zero. The value itself is the
		// failure message, so a bad ID shows up in the report.
		assertTrue(c.getString(6), c.getString(6).matches("[1-9][0-9]*"));
		assertEquals("40", c.getString(7));
		// The ID written to the row is also pushed into GTConstants.UNIQUE_ID.
		assertEquals(c.getString(6), GTConstants.UNIQUE_ID);
		c.close();
		preferenceDB.close();
		assertEquals("127.0.0.1", GTConstants.SERVERIP);
		assertEquals(6543, GTConstants.SERVERPORT);
		assertEquals("15550107777", GTConstants.PANIC_NUMBER);
		assertEquals(40, GTConstants.ACCELEROMETER_SPEED);

		// OK on "Saved" restarts the service
		shadowOf(app).clearStartedServices();
		// Started services were cleared just before this click, so the next started service can
		// only come from this OK and not from the activity's setup.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// An empty field is refused
		((EditText) options.findViewById(R.id.edit_Port)).setText("");
		options.findViewById(R.id.btn_save).performClick();
		assertEquals("Please fill all the Fields", ShadowToast.getTextOfLatestToast());
		// The port keeps its earlier value of 6543, showing that the refused save left GTConstants
		// alone.
		assertEquals(6543, GTConstants.SERVERPORT);

		// A port too long for a number is refused before anything is stored
		((EditText) options.findViewById(R.id.edit_Port)).setText("99999999999");
		((EditText) options.findViewById(R.id.edit_addr)).setText("10.0.0.9");
		// Eleven digits exceed the int maximum of 2147483647. The address was also changed, and
		// the check below shows it was not stored either.
		options.findViewById(R.id.btn_save).performClick();
		assertEquals("Invalid port number", ShadowToast.getTextOfLatestToast());
		assertEquals("127.0.0.1", GTConstants.SERVERIP);
	}

	@Test
	public void savingWithoutPhoneStateKeepsTheStoredId() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceDB preferenceDB = new PreferenceDB(app);
		preferenceDB.open();
		// Arguments go in column order: time, distance, address, port, panic number, unique ID
		// 4711, seek bar, then three more values. Row 1 is the only row this test reads back.
		preferenceDB.insertRecord("120000", "600000", "127.0.0.1", "6543", "15550109999", "4711", "75", "0012345678987654", "GSM", "false");
		preferenceDB.close();
		// The activity is built after the insert, so it loads the seeded row into its fields.
		OptionsScreen options = Robolectric.buildActivity(OptionsScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Save is pressed with the fields exactly as loaded. No phone-state permission was granted
		// in this test.
		options.findViewById(R.id.btn_save).performClick();
		preferenceDB.open();
		Cursor c = preferenceDB.getRecordByRowID("1");
		// The saved ID is still 4711.
		assertEquals("4711", c.getString(6));
		c.close();
		preferenceDB.close();
	}
}
