/*
 * Exercises the app's local table classes under Robolectric, each opened on the application
 * context and closed before the next one opens. The first test takes each table through the same
 * path: it inserts rows, keeps the returned row id, updates or looks up by one field, deletes, and
 * then checks the row count. The second test checks how some fields come back: a date string kept
 * exactly, a password column that does not hold the given text, a lookup that must pass a row with
 * a null field, and checkDataBase on a file made directly through the context.
 */
package com.pelmevio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

// Local tables: each table's insert, query, update and delete as written
@RunWith(RobolectricTestRunner.class)
public class LocalTablesTest {

	/**
	 * Robolectric's application context; every table object below is built on it.
	 */
	Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Returns the given column of the first row, or null when the cursor has no rows, and closes
	 * the cursor either way, so a caller can't read further rows from it.
	 */
	static String first(Cursor c, int column) {
		String value = c.moveToFirst() ? c.getString(column) : null;
		c.close();
		return value;
	}

	@Test
	public void eachTableInsertsQueriesUpdatesDeletes() {
		GTParams gt = new GTParams(ctx).open();
		// insertRecord returns the new row id, which UpdateRecord and deleteRecord_id take later;
		// a gps_loc_c value is five fields joined by &.
		long cp = gt.insertRecord("gps_loc_c", "1.0&2.0&10.00&Gate&0");
		gt.insertRecord("gps_loc_c", "3.0&4.0&10.00&Dock&0");
		gt.insertRecord("rcpt", "Boss&boss@example.com");
		// UpdateRecord returns the number of rows changed, so 1 means the row id matched.
		assertEquals(1, gt.UpdateRecord(cp, "gps_loc_c", "1.0&2.0&20.00&Gate&0"));
		// Column 2 holds the value string, and the Gate row is still first after its update.
		assertEquals("1.0&2.0&20.00&Gate&0", first(gt.getRecordByParameter("gps_loc_c"), 2));
		assertTrue(gt.deleteRecord_id(cp));
		// With Gate deleted, Dock becomes the first gps_loc_c row.
		assertEquals("3.0&4.0&10.00&Dock&0", first(gt.getRecordByParameter("gps_loc_c"), 2));
		// The count covers every parameter: the Dock row plus the rcpt row gives 2.
		assertEquals(2, gt.getallRecords().getCount());
		gt.close();

		PelmeVioDB pv = new PelmeVioDB(ctx).open();
		// Status 0 rows are counted by getNumLoggedData and status 1 rows by getNumLoggedPhp, so
		// each count is 1 after these two inserts.
		long m = pv.insertRecord("$GM,1", "0", "d");
		pv.insertRecord("http://x", "1", "d");
		assertEquals(1, pv.getNumLoggedData());
		assertEquals(1, pv.getNumLoggedPhp());
		// Changing m's status from 0 to 1 moves it from one count to the other, so the php count
		// rises from 1 to 2.
		assertEquals(1, pv.UpdateRecord(m, "1", "d2"));
		assertEquals(2, pv.getNumLoggedPhp());
		assertTrue(pv.deleteRecord(m));
		assertEquals("http://x", pv.getRecordByStatus("1").getString(1));
		// deleteDB removes every row, which leaves the count at 0.
		pv.deleteDB();
		assertEquals(0, pv.getnumRecords());
		pv.close();

		PreferenceDB pref = new PreferenceDB(ctx);
		pref.open();
		pref.insertRecord("120000", "600000", "127.0.0.1", "5000", "155", "1", "75", "0012345678987654", "GSM", "false");
		// Row id 1 is the row just inserted into the empty table; all ten fields are passed again,
		// with the first, fourth and tenth changed.
		pref.UpdateRecord(1L, "60000", "600000", "127.0.0.1", "5001", "155", "1", "75", "0012345678987654", "GSM", "true");
		Cursor p = pref.getRecordByRowID("1");
		assertEquals("60000", p.getString(1));
		// Column 10 is the last of the ten fields, so it shows the tenth value changed from false
		// to true.
		assertEquals("true", p.getString(10));
		p.close();
		// exists takes the row id as a string.
		assertTrue(pref.exists("1"));
		assertTrue(pref.deleteRecord(1));
		assertFalse(pref.exists("1"));
		pref.close();

		officerDataBase officers = new officerDataBase(ctx).open();
		long o = officers.insertRecord("Smith", "John", "A", "1001", "jsmith", "pw");
		officers.UpdateRecord(o, "Smith", "Jon", "A", "1001", "jsmith", "pw");
		// The lookup matches on the fourth field, 1001, and column 2 is the first name.
		assertEquals("Jon", first(officers.getRecordByParameter("1001"), 2));
		// Upper-case JSMITH still finds the stored jsmith, so this check ignores case.
		assertTrue(officers.exists("JSMITH"));
		// Deletes by last name, not by row id.
		assertTrue(officers.deleteRecord_value("Smith"));
		assertEquals(0, officers.getNumRecords());
		officers.close();

		contactsDataBase contacts = new contactsDataBase(ctx).open();
		long k = contacts.insertRecord("Brown", "Tom", "C", "5551230001", "5551230002", "");
		contacts.UpdateRecord(k, "Brown", "Tim", "C", "5551230001", "5551230002", "");
		assertEquals("Tim", first(contacts.getRecordByParameter("5551230001"), 2));
		// exists also matches on the second phone number.
		assertTrue(contacts.exists("5551230002"));
		assertTrue(contacts.deleteRecord_id(k));
		assertEquals(0, contacts.getNumRecords());
		contacts.close();

		trafficDataBase traffic = new trafficDataBase(ctx).open();
		long t = traffic.insertRecord("CA", "ABC123", "01-01-2026", "01-01-2026", "1");
		traffic.UpdateRecord(t, "CA", "ABC123", "01-01-2026", "02-01-2026", "2");
		// Found by plate; column 5 is the fifth field, changed from 1 to 2.
		assertEquals("2", first(traffic.getRecordByParameter("ABC123"), 5));
		assertTrue(traffic.deleteRecord(t));
		assertEquals(0, traffic.getNumRecords());
		traffic.close();

		incidentReportDataBase incidents = new incidentReportDataBase(ctx).open();
		long i = incidents.insertRecord("Theft Report", "Theft", "101", "Seen*Y/N:00000101");
		incidents.UpdateRecord(i, "Theft Report", "Theft", "102", "Seen*Y/N:00000101");
		// getRecordByValue takes a column index and a value: column 2 holds Theft, and column 3
		// holds the number that was changed to 102.
		assertEquals("102", first(incidents.getRecordByValue(2, "Theft"), 3));
		assertTrue(incidents.deleteRecord_id(i));
		assertEquals(0, incidents.getNumRecords());
		incidents.close();

		messagesDB messages = new messagesDB(ctx).open();
		long g = messages.insertRecord("*", "d", "", "false", "**US hello");
		messages.UpdateRecord(g, "*", "d", "", "false", "**US bye");
		assertEquals("**US bye", messages.getRecordByRowID(String.valueOf(g)).getString(5));
		assertTrue(messages.deleteRecord(g));
		assertEquals(0, messages.getNumRecords());
		messages.close();

		tourDataBase tours = new tourDataBase(ctx).open();
		long r = tours.insertRecord("North", "1", "TAG1", "Gate");
		tours.UpdateRecord(r, "North", "1", "TAG1", "Main Gate");
		// Found by tag; column 4 holds the fourth field, now Main Gate.
		assertEquals("Main Gate", first(tours.getRecordByTag("TAG1"), 4));
		assertTrue(tours.deleteRecord(r));
		assertEquals(0, tours.getNumRecords());
		tours.close();

		ftpDataBase ftp = new ftpDataBase(ctx).open();
		long f = ftp.insertRecord("a.txt");
		ftp.UpdateRecord(f, "b.txt");
		// B.TXT finds b.txt, so this check also ignores case.
		assertTrue(ftp.exists("B.TXT"));
		assertTrue(ftp.deleteRecord_value("b.txt"));
		assertEquals(0, ftp.getNumRecords());
		ftp.close();

		incidentCodeDataBase codes = new incidentCodeDataBase(ctx).open();
		long x = codes.insertRecord("100111");
		codes.UpdateRecord(x, "100200");
		assertTrue(codes.exists("100200"));
		assertTrue(codes.deleteRecord_id(x));
		assertEquals(0, codes.getNumRecords());
		codes.close();

		eventsDataBase events = new eventsDataBase(ctx).open();
		events.insertRecord("1001", "Start Shift", "01", "d", "t");
		events.insertRecord("1001", "Panic", "91", "d", "t");
		// Both rows share officer 1001, so the event name is what picks the Panic row; its code is
		// in column 2.
		assertEquals("91", first(events.getRecordsByEvent("Panic"), 2));
		events.deleteDB();
		assertEquals(0, events.getNumRecords());
		events.close();

		autoMakeModelDB auto = new autoMakeModelDB(ctx).open();
		auto.insertRecord("Ford", "Focus");
		auto.insertRecord("Ford", "Fiesta");
		// Fiesta comes back first although it was inserted second, so the models are not returned
		// in insert order.
		assertEquals("Fiesta", first(auto.getModelsByMake("Ford"), 1));
		auto.deleteDB();
		assertEquals(0, auto.getNumRecords());
		auto.close();
	}

	// Stored dates read back as stored, passwords not kept as given, lookups past an empty field,
	// and a check of the file with no open() before it in the process
	@Test
	public void storedFieldsAndLookups() throws Exception {
		PelmeVioDB pv = new PelmeVioDB(ctx).open();
		pv.insertRecord("$GM,1", "0", "01-02-2026 10:00:00");
		// Column 3 returns the date string exactly as it was stored.
		assertEquals("01-02-2026 10:00:00", pv.getRecordByStatus("0").getString(3));
		pv.close();

		officerDataBase officers = new officerDataBase(ctx).open();
		officers.insertRecord("Smith", "John", "A", "1001", "jsmith", "pw");
		// Column 6 is the password field: it must be set, but it must not contain the plain text
		// that was given.
		String stored = first(officers.getRecordByParameter("1001"), 6);
		assertNotNull(stored);
		assertFalse(stored.contains("pw"));
		officers.close();

		contactsDataBase contacts = new contactsDataBase(ctx).open();
		// The first row has a null second phone, and the lookup below must pass it to reach the
		// next row's number.
		contacts.insertRecord("Brown", "Tom", "C", "5551230001", null, "");
		contacts.insertRecord("Green", "Ann", "D", "5551230003", "5551230004", "");
		assertTrue(contacts.exists("5551230004"));
		contacts.close();

		// Makes a database file named ftpDataBase through the context, so checkDataBase has a file
		// to find even though open() has not run.
		ctx.openOrCreateDatabase("ftpDataBase", 0, null).close();
		// DB_PATH is a private static field, so it is changed on the class by reflection before
		// the instance is built, and the check below uses the new value.
		Field path = ftpDataBase.class.getDeclaredField("DB_PATH");
		path.setAccessible(true);
		path.set(null, "");
		assertTrue(new ftpDataBase(ctx).checkDataBase());
	}
}
