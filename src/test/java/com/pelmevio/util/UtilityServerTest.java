/*
 * Exercises Utility's network code against TestServers: store and forward of failed sends, the
 * header of outgoing messages, geofence state and scheduled messages. setUp restarts the servers,
 * fixes device id 1515, the default licence and UDP, and empties PelmeVioDB so stored counts start
 * at zero. Failed sends are forced by pointing ports or the web URL at sockets that are closed or
 * never answer. received() then filters the message log to this device's $GM lines.
 */
package com.pelmevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.pelmevio.R;
import com.pelmevio.TestServers;
import com.pelmevio.db.PelmeVioDB;
import com.pelmevio.ui.screens.diagnostics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Store and forward; server message, geofence and schedule rules
@RunWith(RobolectricTestRunner.class)
public class UtilityServerTest {

	Application app;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		GTConstants.UNIQUE_ID = "1515";
		GTConstants.LICENSE_ID = GTConstants.DEFAULT_LICENSE;
		GTConstants.sendUDP = true;
		PelmeVioDB db = new PelmeVioDB(app);
		db.open();
		db.deleteDB();
		db.close();
	}

	// The app's worker threads send inside Utility's static synchronized methods: taking that lock
	// waits for a send that is under way
	static void settle() {
		synchronized (Utility.class) {
		}
	}

	// What the stand-in got from this test, in order
	static List<String> received() throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(TestServers.dataDir.resolve("messages.log")));
		// Each kept line starts with its transport, TCP or UDP, as the expected lists show.
		lines.removeIf(line -> !line.contains(" $GM,1515,"));
		return lines;
	}

	@Test
	public void failedSendsAreStoredAndGoOutOldestFirstAfterTheNextGoodOne() throws Exception {
		// TCP without a server
		GTConstants.sendUDP = false;
		// Opening and closing a socket on port 0 yields a port with nothing listening, so the TCP
		// connects fail.
		try (ServerSocket s = new ServerSocket(0)) {
			GTConstants.tcpPort = s.getLocalPort();
		}
		Utility.sendDataToServer(app, "$GM,1515,A", true, true, true);
		Utility.sendDataToServer(app, "$GM,1515,B", true, false, true);
		// A and B are stored after failing. X, sent with the first flag false, is neither stored
		// nor resent, which gives two logged events.
		Utility.sendDataToServer(app, "$GM,1515,X", false, true, true);
		assertFalse(Utility.isConnecting());
		// a web call that gets no answer
		try (ServerSocket dead = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			GTConstants.phpURL = "http://127.0.0.1:" + dead.getLocalPort();
			Utility.phpDeleteParameter(app, "sfParam", "1");
			dead.accept().close();
		}
		settle();
		ActivityController<diagnostics> diag = Robolectric.buildActivity(diagnostics.class).setup();
		String status = ((TextView) diag.get().findViewById(R.id.diagText)).getText().toString();
		diag.destroy();
		assertTrue(status, status.contains("Logged events: 2") && status.contains("Logged php: 1"));

		// With the server back, the next good send goes out first, followed by the stored ones
		// oldest first: C, then A, then B. This empties the store and sets isConnecting.
		TestServers.start();
		Utility.sendDataToServer(app, "$GM,1515,C", true, true, true);
		assertTrue(Utility.isConnecting());
		assertEquals(0, Utility.getNumLoggedData(app));
		assertEquals(Arrays.asList("TCP $GM,1515,C", "TCP $GM,1515,A", "TCP $GM,1515,B"), received());

		// The next php call also replays the logged delete to the web server, leaving no php
		// entries.
		Utility.phpPutParameter(app, "sfParam", "1");
		assertNotNull(TestServers.awaitLine("web.log", "/php_delete_parameter.php/?LicenseNumber=678987654&Parameter=sfParam&Value=1"));
		settle();
		assertEquals(0, Utility.getNumLoggedPhp(app));

		// UDP: no reply to a sync send within 5 s
		GTConstants.sendUDP = true;
		// A UDP port that was bound and then closed never replies, so the sync send waits out its
		// 5 s and is stored.
		try (DatagramSocket s = new DatagramSocket(0)) {
			GTConstants.SERVERPORT = s.getLocalPort();
		}
		Utility.sendDataToServer(app, "$GM,1515,D", true, true, true);
		assertEquals(1, Utility.getNumLoggedData(app));
		TestServers.start();
		Utility.sendDataToServer(app, "$GM,1515,E", true, true, true);
		assertEquals(0, Utility.getNumLoggedData(app));
		// subList(3, 5) skips the three TCP lines from earlier, showing E sent before the stored
		// D.
		assertEquals(Arrays.asList("UDP $GM,1515,E", "UDP $GM,1515,D"), received().subList(3, 5));
	}

	@Test
	public void headerMessageFields() {
		// An unlimited GPS timeout keeps the fix counted as current; it is restored to 120 right
		// after the header is built.
		GTConstants.gpsTimeOut = Long.MAX_VALUE;
		GTConstants.locationInfoDTO.setGpsStatus("A");
		GTConstants.locationInfoDTO.setLatitude(-33.5);
		GTConstants.locationInfoDTO.setLongitude(151.25);
		GTConstants.locationInfoDTO.setGpsSpeed(5);
		GTConstants.locationInfoDTO.setGpsHeading(90);
		GTConstants.locationInfoDTO.setNumSats(7);
		GTConstants.currentBatteryPercent = "80";
		GTConstants.cellID = "0000abcd";
		String[] f = Utility.getHeaderMessage("$GM", "01").split(",");
		GTConstants.gpsTimeOut = 120;
		// Two six-digit fields change with the clock, so they are checked by pattern and then
		// blanked. Latitude -33.5 becomes 33.5,S, and speed 5 is written as 18.0, which is 5 ×
		// 3.6.
		assertTrue(f[3].matches("[0-9]{6}") && f[4].matches("[0-9]{6}"));
		f[3] = f[4] = "";
		assertEquals(Arrays.asList("$GM", "1515", "01", "", "", "33.5", "S", "151.25", "E", "18.0", "90.0", "A", "7",
				"80", "0000abcd"), Arrays.asList(f));
	}

	static boolean inside(double lat) {
		// Longitude is fixed at the fences' own, so only the latitude moves the point.
		return Utility.isInsideGeofence(RuntimeEnvironment.getApplication(), String.valueOf(lat), "-74.0060");
	}

	@Test
	public void geofenceEnterInsideLeaveReenterAndNearest() {
		Utility.phpUpdateParameters(app,
				"gps_loc_c,40.7128&-74.0060&50.00&Main Gate&0;gps_loc_c,40.7300&-74.0060&50.00&Back Gate&0");
		// loaded from GTParams when empty
		GTConstants.geoFenceArray = new ArrayList<String>();
		// While the point is inside, lastGeoFence holds name~count. Entering sets ~0, and each
		// further inside check adds one. Leaving drops it to the bare name, and re-entering the
		// same fence continues the count (~2). Entering another fence starts that fence at ~0.
		GTConstants.lastGeoFence = " ";
		assertTrue(inside(40.7129));
		assertEquals("Main Gate~0", GTConstants.lastGeoFence);
		assertTrue(inside(40.7127));
		assertEquals("Main Gate~1", GTConstants.lastGeoFence);
		assertFalse(inside(40.7200));
		assertEquals("Main Gate", GTConstants.lastGeoFence);
		assertTrue(inside(40.7129));
		assertEquals("Main Gate~2", GTConstants.lastGeoFence);
		assertTrue(inside(40.7301));
		assertEquals("Back Gate~0", GTConstants.lastGeoFence);

		GTConstants.locationInfoDTO.setLatitude(40.7125);
		GTConstants.locationInfoDTO.setLongitude(-74.0060);
		// 40.7125 is 0.0003 degrees of latitude from Main Gate's 40.7128, about 33 m, so Main Gate
		// is reported with distance 33.
		assertEquals("Main Gate:33", Utility.getNearestCheckPoint());
	}

	@Test
	public void scheduledMessageOncePerMinute() throws Exception {
		// Waits out the last two seconds of a minute, so both HH:mm strings and both calls fall in
		// the same minute.
		while (LocalTime.now().getSecond() >= 58)
			Thread.sleep(200);
		DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
		GTConstants.schMessageArray = new ArrayList<String>(Arrays.asList(
				LocalTime.now().plusMinutes(30).format(hhmm) + "&Later", LocalTime.now().format(hhmm) + "&Check the gate"));
		// Only the entry matching the current minute is returned, and a second call within that
		// minute returns null.
		assertEquals("Check the gate", Utility.displayScheduledMessage(app));
		assertNull(Utility.displayScheduledMessage(app));
	}
}
