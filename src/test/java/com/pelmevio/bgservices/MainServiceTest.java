/*
 * Exercises MainService under Robolectric against the local servers from TestServers. Each test
 * drives the service through timer tasks, simulated location fixes, system broadcasts or incoming
 * SMS PDUs. It then checks the UDP lines in messages.log, the notification under checkPointCode,
 * the DAR text file, or the SMS the service sent. GTConstants fields are static and shared by the
 * service and the tests, so setUp resets them before each test. Because awaitLine scans the whole
 * log, the tests that check it use the distinct ids 1414, 3838, 5050 and 7070.
 */
package com.pelmevio.bgservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.pelmevio.TestServers;
import com.pelmevio.dto.LocationInfoDTO;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	Application app;
	ServiceController<MainService> controller;
	MainService service;
	/**
	 * Shadow of the default SmsManager; it keeps the parameters of the last text sent, or null
	 * after clearing.
	 */
	ShadowSmsManager sms;

	@Before
	public void setUp() throws Exception {
		TestServers.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Appears after "$GM," in every UDP line the tests await, e.g. "UDP $GM,1414,01,".
		GTConstants.UNIQUE_ID = "1414";
		GTConstants.sendUDP = true;
		GTConstants.LOCATIONUPDATESINTERVAL = "10000";
		GTConstants.LOCATIONUPDATEDISTANCEINTERVAL = "600000";
		GTConstants.sendPing = false;
		GTConstants.isOnSleep = false;
		GTConstants.nodataSMS = "";
		GTConstants.schMessageArray = new ArrayList<String>();
		// This '&'-separated entry sits at the longitude fix() uses; enteringACheckPointAlerts
		// expects its name and last field, joined as "Main Gate~0", in lastGeoFence.
		GTConstants.geoFenceArray = new ArrayList<String>(Arrays.asList("40.7128&-74.0060&50.00&Main Gate&0"));
		GTConstants.lastGeoFence = " ";
		GTConstants.darfileName = "service_dar.txt";
		GTConstants.srpfileName = " ";
		// Overwrites the DAR file with an empty string (append false), so dar().startsWith checks
		// see only this test's first entry.
		Utility.write_to_file(app, GTConstants.dardestinationFolder + "service_dar.txt", "", false);
		Utility.setcurrentState(app, GTConstants.onShift);
		MainService.timeScalar = 0;
		// The timer test checks the no-data SMS goes out once, so this flag must start cleared.
		MainService.nodatasmsSent = false;
		sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		// Calls onCreate and then onStartCommand with flags 0 and startId 1.
		controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		service = controller.get();
		// as Start Shift does
		MainService.openLocationListener();
	}

	@After
	public void tearDown() {
		controller.destroy();
		Utility.setcurrentState(app, GTConstants.offShift);
		GTConstants.LOCATIONUPDATESINTERVAL = "120000";
		// a send under way holds Utility's lock: let it end before the next test
		synchronized (Utility.class) {
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs once, at once, the java.util.Timer task that the service schedules in that method
	void runTimerTask(String method) throws Exception {
		// Probes MainService$1, $2, … in order and takes the first TimerTask subclass declared
		// inside the named method. Its constructor takes the enclosing MainService instance, and
		// run() executes on the test thread instead of the Timer's. If no class matches,
		// Class.forName eventually throws ClassNotFoundException.
		for (int i = 1;; i++) {
			Class<?> c = Class.forName(MainService.class.getName() + "$" + i);
			if (TimerTask.class.isAssignableFrom(c) && c.getEnclosingMethod().getName().equals(method)) {
				Constructor<?> k = c.getDeclaredConstructor(MainService.class);
				k.setAccessible(true);
				((TimerTask) k.newInstance(service)).run();
				return;
			}
		}
	}

	// title: text of the service's message notification
	String notice() {
		// Only the newest notification posted under checkPointCode is seen, since posting with the
		// same id replaces it; if none was posted, n is null and this throws.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GTConstants.checkPointCode);
		return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
	}

	String dar() {
		return Utility.read_from_file(app, GTConstants.dardestinationFolder + "service_dar.txt", true);
	}

	@Test
	public void timersSendShiftPingNoMotionSleepRemindAndNoDataSmsOnce() throws Exception {
		assertTrue(MainService.deviceOnModeTimer != null && MainService.noMotionTimer != null);
		// Waits while seconds are 58 or 59, so the "HH:mm" written next is still the current
		// minute when the task runs.
		while (LocalTime.now().getSecond() >= 58)
			Thread.sleep(200);
		GTConstants.schMessageArray.add(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")) + "&Check the north gate");
		GTConstants.nodataSMS = "15550100155";
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and nodataSMS set, the tick is expected to send the no-data SMS
		// to that number.
		shadowOf(cm).setActiveNetworkInfo(null);

		runTimerTask("initializeOnModeTimerEvent");
		assertNotNull(TestServers.awaitLine("messages.log", "UDP $GM,1414,01,"));
		// Runs the main-looper work the task queued, such as posting the reminder, before notice()
		// reads it.
		idle();
		assertEquals("Reminder: Check the north gate", notice());
		assertTrue(dar().startsWith("Message;Check the north gate;"));
		assertEquals("15550100155", sms.getLastSentTextMessageParams().getDestinationAddress());
		// Cleared so the assertNull below sees only what the second tick sends.
		sms.clearLastSentTextMessageParams();

		// off shift with ping: the 25th tick sends the ping; no second no-data SMS
		Utility.setcurrentState(app, GTConstants.offShift);
		GTConstants.sendPing = true;
		MainService.timeScalar = 24;
		runTimerTask("initializeOnModeTimerEvent");
		assertNotNull(TestServers.awaitLine("messages.log", "UDP $GM,1414,47,"));
		assertNull(sms.getLastSentTextMessageParams());

		GTConstants.sendPing = false;
		runTimerTask("initializeNoMotionTimerEvent");
		assertNotNull(TestServers.awaitLine("messages.log", "UDP $GM,1414,61,"));
		// The no-motion task is expected to cancel the on-mode timer and start the sleep-mode one.
		assertNull(MainService.deviceOnModeTimer);
		assertNotNull(MainService.deviceSleepModeTimer);
		runTimerTask("initializeSleepModeTimerEvent");
		assertNotNull(TestServers.awaitLine("messages.log", "UDP $GM,1414,02,"));
		assertTrue(GTConstants.isOnSleep);
	}

	/**
	 * Advances virtual time 10 s and delivers one GPS fix at the given latitude with a fixed
	 * longitude, accuracy 5 m and the current time. Consecutive latitudes in the checkpoint test
	 * differ by 0.0002°, about 22 m.
	 */
	void fix(LocationManager lm, double lat) {
		// the last fix 10 s ago, so the service computes a speed
		MainService.lastAcquire = System.currentTimeMillis() / 1000 - 10;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(-74.0060);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	@Test
	public void enteringACheckPointAlerts() throws Exception {
		GTConstants.UNIQUE_ID = "3838";
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// the first fix gives no speed, the second no acceleration: the third, inside, is taken
		fix(lm, 40.7120);
		fix(lm, 40.7122);
		fix(lm, 40.7124);
		assertEquals("Main Gate~0", GTConstants.lastGeoFence);
		assertEquals("Enter Check Point: Main Gate", notice());
		assertTrue(dar().startsWith("Activity;Enter Check Point;Main Gate;"));
		// Longitude -74.0060 is expected as "74.006,W": the sign becomes the hemisphere letter and
		// trailing zeros go.
		assertTrue(TestServers.awaitLine("messages.log", "UDP $GM,3838,38,").contains(",40.7124,N,74.006,W,"));
	}

	@Test
	public void chargerBatteryAndPowerOffEvents() throws Exception {
		GTConstants.UNIQUE_ID = "5050";
		// Level 10 of scale 100 is 10 %, the same 10 the power-off DAR entry is checked for.
		Intent[] events = {new Intent(Intent.ACTION_POWER_CONNECTED), new Intent(Intent.ACTION_POWER_DISCONNECTED),
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100),
				new Intent(Intent.ACTION_SHUTDOWN)};
		String[] codes = {"50", "51", "98", "95"};
		for (int i = 0; i < events.length; i++) {
			app.sendBroadcast(events[i]);
			idle();
			// events[i] pairs with codes[i]; the message names the code that never arrived.
			assertNotNull(codes[i], TestServers.awaitLine("messages.log", "UDP $GM,5050," + codes[i] + ","));
		}
		String dar = dar();
		assertTrue(dar, dar.contains("On Charger;") && dar.contains("Off Charger;") && dar.contains("User Power Off;10;"));
	}

	// A GSM SMS-DELIVER PDU from that number with that 7-bit text
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The third byte is the sender's digit count, not its byte count.
		b.writeBytes(new byte[] {0, 4, (byte) from.length(), (byte) 0x81});
		// Odd digit counts are padded with F to fill the last byte, e.g. 11 digits become 12.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		// The last byte is the text length in 7-bit characters.
		b.writeBytes(new byte[] {0, 0, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0, (byte) text.length()});
		// ceil(7n/8) bytes: 16 characters take 112 bits, i.e. 14 bytes.
		byte[] ud = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			int bit = i * 7, c = text.charAt(i);
			// Character i starts at bit 7i; the cast back to byte drops the bits above bit 7.
			ud[bit / 8] |= c << (bit % 8);
			// At offset 0 or 1 the seven bits fit in one byte; from offset 2 the high bits spill
			// into the next byte. For example, i=1 starts at bit 7, so c>>1 goes into byte 1.
			if (bit % 8 > 1)
				ud[bit / 8 + 1] |= c >> (8 - bit % 8);
		}
		b.write(ud, 0, ud.length);
		return b.toByteArray();
	}

	void receiveSms(String from, String text) {
		// "3gpp" makes the PDU parse as GSM, and only receivers holding BROADCAST_SMS get it.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu(from, text)}).putExtra("format", "3gpp"),
				Manifest.permission.BROADCAST_SMS);
		idle();
	}

	@Test
	public void smsFromSupervisorAndStatusRequestAreAnswered() throws Exception {
		GTConstants.UNIQUE_ID = "7070";
		receiveSms("15550100199", "Come to the gate");
		for (String code : new String[] {"70", "71"})
			assertNotNull(code, TestServers.awaitLine("messages.log", "UDP $GM,7070," + code + ","));
		assertTrue(TestServers.awaitLine("messages.log", "UDP $GR,7070,3,").endsWith(",Come to the gate"));
		assertEquals("Message from Supervisor : Come to the gate", notice());

		receiveSms("15557770000", "PelmeVio Status");
		assertEquals("15557770000", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The reply reflects the on-shift state set in setUp.
		assertEquals("PelmeVio running - On Shift", sms.getLastSentTextMessageParams().getText());
	}

	/**
	 * The format has second resolution and truncates, so inMillis(1000) at 12:00:00.700 gives
	 * 12:00:01, only 0.3 s ahead.
	 */
	static String inMillis(long ms) {
		return new java.text.SimpleDateFormat("MM-dd-yy HH:mm:ss", java.util.Locale.US)
				.format(new java.util.Date(System.currentTimeMillis() + ms));
	}

	@Test
	public void tourReminderComesAtItsTimeAndANewOneReplacesThePending() throws Exception {
		service.initializetourReminder(inMillis(1000), "Walk the west fence");
		// Issued before the first one's time, so it is expected to replace it.
		service.initializetourReminder(inMillis(3000), "Walk the east fence");
		// the first one's time passes: the second is still pending
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(MainService.istourReminder());
		for (int i = 0; i < 50 && MainService.istourReminder(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("Tour: Walk the east fence", notice());
		// The DAR file starting with the east fence shows the west reminder never fired.
		assertTrue(dar().startsWith("Message;Walk the east fence;"));
	}

	@Test
	public void listenersOpenWhenProvidersComeOnLaterAndStopAtDestroy() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Ends the service from setUp so a fresh one can be created with providers off.
		controller.destroy();

		// a first start, with both providers off
		for (String name : new String[] {"locationListnerObj", "wifiLocationListner"}) {
			// These listener fields are static, so they survive destroy and must be nulled to look
			// like a first start.
			Field f = MainService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String p : providers)
			shadowOf(lm).setProviderEnabled(p, false);
		controller = Robolectric.buildService(MainService.class).create();
		for (String p : providers)
			shadowOf(lm).setProviderEnabled(p, true);
		MainService.openLocationListener();
		assertTrue(MainService.isgpsActivated());
		for (String p : providers)
			assertEquals(p, 1, shadowOf(lm).getLocationUpdateListeners(p).size());
		assertEquals(1, shadowOf(sm).getListeners().size());

		controller.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		// one running for tearDown to end
		controller = Robolectric.buildService(MainService.class).create();
	}

	@Test
	public void speedAndHeadingReadTheSameUnderACommaLocale() {
		Locale locale = Locale.getDefault();
		// GERMANY formats decimals with ',', yet the expected strings use '.'; finally restores
		// the default for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// This DTO is a shared static, so its average is reset first.
			LocationInfoDTO dto = GTConstants.locationInfoDTO;
			dto.resetAverageSpeed();
			dto.setGpsSpeed(5);
			// motion without a fix: the last speed plus 0.1
			dto.setGpsSpeed(-1);
			dto.setGpsSpeed(-1);
			dto.setGpsHeading(90.5F);
			assertEquals("18.0", dto.getGpsSpeed());
			assertEquals("18.1", dto.getAverageSpeed());
			assertEquals("90.5", dto.getGpsHeading());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
