/*
 * Static helpers used across the app, sharing state through static fields here and in GTConstants.
 * Outgoing data goes through sendDataToServer and phpSend. They try the server first, can store a
 * failed message in PelmeVioDB with status "0" (tracking server) or "1" (web call), and after a
 * success resend stored rows through sendStored. Web server replies are parsed into GTParams, into
 * matching GTConstants fields and into the officer, contact, incident and make-model stores. The
 * GPS check points read back from GTParams feed the geofence and nearest-point checks. The other
 * methods format time and text, handle files and preferences, and parse AAMVA licence text.
 */
package com.pelmevio.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.db.GTParams;
import com.pelmevio.db.PelmeVioDB;
import com.pelmevio.db.autoMakeModelDB;
import com.pelmevio.db.contactsDataBase;
import com.pelmevio.db.incidentReportDataBase;
import com.pelmevio.db.messagesDB;
import com.pelmevio.db.officerDataBase;
import com.pelmevio.db.trafficDataBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

//*************************** Utility ****************************
// Shared helpers: time, text, preferences, files, server messages, the web server sync,
// check points and the local stores
public class Utility {

	static String CRLF = "\r\n";
	static String PREFS_NAME = "GTPrefs";
	/**
	 * Fixed when the class is first loaded, not when a shift starts.
	 */
	static String sessionStart = new SimpleDateFormat("MM-dd-yy HH:mm:ss", Locale.US).format(new Date());
	/**
	 * Held in memory; setcurrentState also saves it so that HomeScreen can restore it on the next
	 * start.
	 */
	static String currentState = GTConstants.offShift;
	/**
	 * False while write_to_file is running; fileAccessComplete lets pollers see this.
	 */
	static volatile boolean fileAccess = true;
	static volatile boolean generalTimerFlag = false;
	static Timer generalTimer = null;
	/**
	 * True while sendDataToServer runs, so other threads can poll isTransmitBusy instead of
	 * blocking on the class lock.
	 */
	static volatile boolean transmitBusy = false;
	static volatile boolean connected = false;
	static boolean uploadAvailable = false;
	static boolean footSteps = false;
	static boolean cellConnected = false;
	static int cellSignalStrength = 0;
	/**
	 * Holds the entries already returned during the minute in shownScheduleMinute; it is cleared
	 * when the minute changes.
	 */
	static List<String> shownSchedules = new ArrayList<String>();
	static String shownScheduleMinute = "";

	// ***************************** Time and text *****************************
	private static String formatDate(String pattern, boolean utc) {
		// SimpleDateFormat is not thread-safe, so each call makes its own instead of sharing one.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		if (utc)
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	public static String getLocalTime() {
		return formatDate("HH:mm:ss", false);
	}

	public static String getLocalDate() {
		return formatDate("MM-dd-yyyy", false);
	}

	public static String getUTCTime() {
		return formatDate("HHmmss", true);
	}

	public static String getUTCDate() {
		return formatDate("ddMMyy", true);
	}

	// Local "MM-dd-yy HH:mm:ss" of when the app process started
	public static String getSessionStart() {
		return sessionStart;
	}

	// Keeps letters, digits, space, '.', '-', '_' and '@'
	public static String cleanString(String s) {
		if (s == null)
			return "";
		// For example, "O'Brien, J." gives "OBrien J.".
		return s.replaceAll("[^A-Za-z0-9 ._@-]", "");
	}

	// "1.2.0" gives 120
	public static int getVersionInt(String version) {
		try {
			// Every non-digit is dropped before parsing. No digits at all, or more than an int can
			// hold, gives 0; for example, "v2.10" gives 210.
			return Integer.parseInt(version.replaceAll("[^0-9]", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	// True when the 3 letters are today's day name
	public static boolean day_match(String day) {
		// EEE in Locale.US gives English names such as "Mon", and the match ignores case and
		// surrounding spaces.
		return formatDate("EEE", false).equalsIgnoreCase(day.trim());
	}

	public static boolean getRegistrationValue(String value) {
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	// The device id as digits: a hex id (MAC) becomes its decimal value
	public static String getUniqueNumber(String id) {
		if (id == null || id.trim().length() == 0)
			return "0";
		// An id made only of digits is returned as it is.
		if (id.trim().matches("[0-9]+"))
			return id.trim();
		try {
			// Non-hex characters such as ':' are dropped before parsing, so "00:1A" becomes
			// "001A", which is 26. A string with no hex digits fails to parse and gives "0".
			return new BigInteger(id.replaceAll("[^0-9A-Fa-f]", ""), 16).toString();
		} catch (Exception e) {
			return "0";
		}
	}

	// Battery volts from percent: 3.4 V at 0 % to 4.2 V at 100 %
	public static double getBatteryLevel(int percent) {
		// For example, 50 % gives 3.4 + 0.8 × 50 / 100 = 3.8 V.
		return 3.4 + 0.8 * percent / 100.0;
	}

	// ***************************** Preferences, files, timers *****************************
	public static String getsharedPreference(Context ctx, String key) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void storesharedPreference(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}

	public static void clearShasredPreference(Context ctx) {
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static String getcurrentState() {
		return currentState;
	}

	// Sets the shift state and keeps it as "ShiftState" for the next start
	public static void setcurrentState(Context ctx, String state) {
		currentState = state;
		storesharedPreference(ctx, "ShiftState", state);
	}

	public static String getcurrentstateVerbose() {
		if (currentState.equals(GTConstants.onShift))
			return "On Shift";
		if (currentState.equals(GTConstants.onLunch))
			return "On Lunch";
		if (currentState.equals(GTConstants.onBreak))
			return "On Break";
		return "Off Shift";
	}

	/**
	 * All static synchronized methods of this class share one lock, so a write waits for any send
	 * or flush in progress. Parent folders are created first. On any failure the text is not
	 * written and no error reaches the caller, but fileAccess is still reset.
	 */
	public static synchronized void write_to_file(Context ctx, String path, String text, boolean append) {
		fileAccess = false;
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			BufferedWriter out = new BufferedWriter(new FileWriter(file, append));
			out.write(text);
			out.close();
		} catch (Exception e) {
		}
		fileAccess = true;
	}

	/**
	 * With addCRLF, lines are joined by CRLF with none after the last line; without it they are
	 * run together. A missing or unreadable file gives whatever was read so far, or "".
	 */
	public static String read_from_file(Context ctx, String path, boolean addCRLF) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new FileReader(path));
			String line;
			while ((line = in.readLine()) != null) {
				if (addCRLF && sb.length() > 0)
					sb.append(CRLF);
				sb.append(line);
			}
			in.close();
		} catch (Exception e) {
		}
		return sb.toString();
	}

	public static boolean isfileExists(String path) {
		return new File(path).exists();
	}

	public static int getnumFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing folder or a non-folder, which counts as 0.
		return files == null ? 0 : files.length;
	}

	// Names of the files ending in ext in that folder under external storage
	public static List<String> get_saved_file_names(String folder, boolean fullPath, boolean withExtension, String ext) {
		List<String> names = new ArrayList<String>();
		// folder is appended to the storage path exactly as given, so it needs a leading '/', as
		// in "/x".
		File dir = new File(Environment.getExternalStorageDirectory() + folder);
		File[] files = dir.listFiles();
		if (files == null)
			return names;
		for (File f : files) {
			String name = f.getName();
			// The extension match ignores case. Without withExtension, the dot and the extension
			// are cut off, so "a.DAR" with ext "dar" gives "a".
			if (f.isFile() && name.toLowerCase(Locale.US).endsWith("." + ext.toLowerCase(Locale.US))) {
				if (!withExtension)
					name = name.substring(0, name.length() - ext.length() - 1);
				names.add(fullPath ? f.getParent() + "/" + name : name);
			}
		}
		return names;
	}

	public static boolean fileAccessComplete() {
		return fileAccess;
	}

	public static void initializeGeneralTimer(long ms) {
		// Clears the flag and cancels any pending timer, so only the delay of the latest call sets
		// the flag.
		generalTimerFlag = false;
		if (generalTimer != null)
			generalTimer.cancel();
		generalTimer = new Timer();
		generalTimer.schedule(new TimerTask() {
			public void run() {
				generalTimerFlag = true;
			}
		}, ms);
	}

	public static boolean getgeneraltimerFlag() {
		return generalTimerFlag;
	}

	public static void Sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	public static void setUploadAvailable() {
		uploadAvailable = true;
	}

	public static void setFootSteps(boolean b) {
		footSteps = b;
	}

	public static void galleryAddPic(Context ctx, String path) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// The media scanner broadcast indexes the file so it shows up in gallery apps.
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		ctx.sendBroadcast(mediaScanIntent);
	}

	// EXIF orientation in degrees, 0 when none
	public static int getImageRotation(Context ctx, String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				return 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				return 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				return 270;
		} catch (Exception e) {
		}
		return 0;
	}

	public static String createFileName() {
		// Joins the device id, UTC ddMMyy, UTC HHmmss and UTC milliseconds with '_', each read by
		// its own formatDate call.
		return GTConstants.UNIQUE_ID + "_" + getUTCDate() + "_" + getUTCTime() + "_" + formatDate("SSS", true);
	}

	public static String createSignatureFileName() {
		return createFileName() + ".png";
	}

	public static void OKOnly(Context ctx, String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}

	public static void displayNotification(Context ctx, int id, String title, String message) {
		try {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Android O and later need a channel before notifying; creating the same channel id
			// again on each call is allowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(new NotificationChannel("PelmeVio", "PelmeVio",
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(ctx, "PelmeVio");
			} else
				builder = new Notification.Builder(ctx);
			nm.notify(id, builder.setSmallIcon(R.drawable.gt_notification).setContentTitle(title)
					.setContentText(message).setAutoCancel(true).build());
		} catch (Exception e) {
		}
	}

	public static void beep_buzz(Context ctx, boolean beep, boolean buzz, int count) {
		try {
			// Each round starts a 200 ms tone and/or vibration and then waits 300 ms, so the call
			// blocks about 300 ms per count.
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			for (int i = 0; i < count; i++) {
				if (beep)
					tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
				if (buzz && vibrator != null)
					vibrator.vibrate(200);
				Sleep(300);
			}
			tone.release();
		} catch (Exception e) {
		}
	}

	// ***************************** Server messages *****************************
	public static String getHeaderMessage(String header, String code) {
		// The fields are header, id, code, UTC time and date, latitude and longitude each as a
		// magnitude followed by its direction value, speed, heading, GPS status, satellite count,
		// battery percent and cell id.
		return header + "," + GTConstants.UNIQUE_ID + "," + code + "," + getUTCTime() + "," + getUTCDate() + ","
				+ Math.abs(GTConstants.locationInfoDTO.getLatitude()) + "," + GTConstants.locationInfoDTO.getLatDirection() + ","
				+ Math.abs(GTConstants.locationInfoDTO.getLongitude()) + "," + GTConstants.locationInfoDTO.getLonDirection() + ","
				+ GTConstants.locationInfoDTO.getGpsSpeed() + "," + GTConstants.locationInfoDTO.getGpsHeading() + ","
				+ GTConstants.locationInfoDTO.getGpsStatus() + "," + GTConstants.locationInfoDTO.getNumSats() + ","
				+ GTConstants.currentBatteryPercent + "," + GTConstants.cellID;
	}

	public static String getReportMessage(String type, String time, String date, String name, String text) {
		return "$GR," + GTConstants.UNIQUE_ID + "," + type + "," + time + "," + date + "," + name + "," + text;
	}

	public static String getDMVMessage(String text) {
		return "$GD," + GTConstants.UNIQUE_ID + "," + getUTCTime() + "," + getUTCDate() + "," + text;
	}

	// One message to the tracking server by UDP or TCP; with sync the server's reply is awaited
	private static boolean transmit(String message, boolean sync) {
		try {
			if (GTConstants.sendUDP) {
				DatagramSocket socket = new DatagramSocket();
				try {
					byte[] data = message.getBytes("UTF-8");
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(GTConstants.SERVERIP),
							GTConstants.SERVERPORT));
					if (sync) {
						socket.setSoTimeout(5000);
						socket.receive(new DatagramPacket(new byte[512], 512));
					}
				} finally {
					socket.close();
				}
			} else {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(GTConstants.tcpAddress, GTConstants.tcpPort), 5000);
					socket.setSoTimeout(5000);
					PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
					out.print(message + "\n");
					out.flush();
					// With sync, a connection closed before any reply line (readLine gives null)
					// counts as failure; the reply's content is not checked.
					if (sync && new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine() == null)
						return false;
				} finally {
					socket.close();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// The stored rows of that status go out oldest first, messages ("0") to the tracking server
	// and web calls ("1") to the web server; each one sent is deleted, the first failure stops
	private static void sendStored(PelmeVioDB myDatabase, String status, boolean sync) {
		Cursor c = myDatabase.getRecordByStatus(status);
		List<Long> sent = new ArrayList<Long>();
		if (c != null && c.getCount() > 0) {
			do {
				// Rows with status "0" are resent by transmit, and any other status as a web call
				// to the current phpURL; column 1 holds the stored text.
				if (status.equals("0") ? !transmit(c.getString(1), sync)
						: phpCall(GTConstants.phpURL + "/" + c.getString(1)) == null)
					break;
				// Ids are collected here and deleted only after the cursor is closed, so rows are
				// not removed while still being read.
				sent.add(c.getLong(0));
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		for (long rowId : sent)
			myDatabase.deleteRecord(rowId);
	}

	public static synchronized void sendDataToServer(Context ctx, String message, boolean logOnFail, boolean sync,
			boolean sendLogged) {
		// The message itself is tried first on every call. On failure it is stored only when
		// logOnFail is set; on success the backlog is flushed only when sendLogged is set. The
		// result stays in connected for isConnecting, and transmitBusy is reset even after an
		// exception.
		transmitBusy = true;
		try {
			connected = transmit(message, sync);
			PelmeVioDB myDatabase = new PelmeVioDB(ctx);
			myDatabase.open();
			if (!connected && logOnFail) {
				myDatabase.insertRecord(message, "0", getLocalDate() + " " + getLocalTime());
			} else if (connected && sendLogged) {
				sendStored(myDatabase, "0", sync);
			}
			myDatabase.close();
		} catch (Exception e) {
		}
		transmitBusy = false;
	}

	public static boolean isTransmitBusy() {
		return transmitBusy;
	}

	public static boolean isConnecting() {
		return connected;
	}

	// Stored messages (status "0") or web calls (status "1") in PelmeVioDB
	private static synchronized int getNumLogged(Context ctx, boolean php) {
		// Shares the class lock with sendDataToServer and phpSend, so a count is never taken in
		// the middle of a flush.
		try {
			PelmeVioDB myDatabase = new PelmeVioDB(ctx);
			myDatabase.open();
			int n = php ? myDatabase.getNumLoggedPhp() : myDatabase.getNumLoggedData();
			myDatabase.close();
			return n;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getNumLoggedData(Context ctx) {
		return getNumLogged(ctx, false);
	}

	public static int getNumLoggedPhp(Context ctx) {
		return getNumLogged(ctx, true);
	}

	public static boolean isOnline(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	// Also takes the telephony reading that getCellConnected and getCellSignalStrength give
	public static boolean isMobileDataEnabled(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// As a side effect this refreshes cellConnected and cellSignalStrength; getLevel gives
			// a level from 0 to 4.
			cellConnected = tm.getDataState() == TelephonyManager.DATA_CONNECTED;
			SignalStrength signal = tm.getSignalStrength();
			cellSignalStrength = signal == null ? 0 : signal.getLevel();
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return info != null && info.isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean getCellConnected() {
		return cellConnected;
	}

	public static int getCellSignalStrength() {
		return cellSignalStrength;
	}

	public static boolean isvalidGps() {
		return GTConstants.locationInfoDTO.getGpsStatus().equals("A");
	}

	public static String get_sim(Context ctx) {
		try {
			// Missing READ_PHONE_STATE permission, a null serial or any exception all give "NA".
			if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				return "NA";
			String sim = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
			return sim == null ? "NA" : sim;
		} catch (Exception e) {
			return "NA";
		}
	}

	public static boolean allowSend(Context ctx, boolean notify) {
		boolean online = isOnline(ctx);
		if (!online && notify)
			Toast.makeText(ctx, "No network connection", Toast.LENGTH_SHORT).show();
		return online;
	}

	// Licence check: only a registration accepted by the licence server sets it
	public static boolean deviceRegistered() {
		return GTConstants.REGISTRATION;
	}

	public static void send_sms(Context ctx, String number, String text) {
		try {
			// Any failure, such as a missing SMS permission, is caught, and no text is sent.
			SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
		} catch (Exception e) {
		}
	}

	public static void send_nodata_message(Context ctx) {
		if (GTConstants.nodataSMS.length() > 0)
			send_sms(ctx, GTConstants.nodataSMS, "PelmeVio " + GTConstants.UNIQUE_ID + " has no data connection");
	}

	// ***************************** Web (PHP) server *****************************
	private static String licenseNumber() {
		// The last nine characters of LICENSE_ID; for example, "AD12345678901234" gives
		// "678901234".
		return GTConstants.LICENSE_ID.substring(GTConstants.LICENSE_ID.length() - 9);
	}

	// Reply of one web call, null when it fails
	public static String phpCall(String url) {
		// Reply lines are joined with no separator. An empty page gives "", which callers can tell
		// apart from the null returned for a failed connection, a timeout or an HTTP error status.
		try {
			URLConnection phpC = new URL(url).openConnection();
			phpC.setConnectTimeout(5000);
			phpC.setReadTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(phpC.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String input;
			while ((input = in.readLine()) != null)
				sb.append(input);
			in.close();
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// A failed call (page and query) is stored with status "1"; after a good one the stored calls
	// are tried again at the current phpURL
	private static synchronized void phpSend(Context ctx, String call) {
		PelmeVioDB myDatabase = new PelmeVioDB(ctx);
		myDatabase.open();
		// Only the page and query are stored, not phpURL, so a stored call goes to whichever
		// server is set when it is retried.
		if (phpCall(GTConstants.phpURL + "/" + call) == null) {
			myDatabase.insertRecord(call, "1", getLocalDate() + " " + getLocalTime());
		} else {
			sendStored(myDatabase, "1", false);
		}
		myDatabase.close();
	}

	private static void phpParameter(final Context ctx, String page, String name, String value) {
		try {
			// Name and value are URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c". The send runs
			// on its own thread because phpSend blocks on the network.
			final String call = page + "/?LicenseNumber=" + licenseNumber() + "&Parameter="
					+ URLEncoder.encode(name, "UTF-8") + "&Value=" + URLEncoder.encode(value, "UTF-8");
			new Thread() {
				public void run() {
					phpSend(ctx, call);
				}
			}.start();
		} catch (Exception e) {
		}
	}

	public static void phpPutParameter(Context ctx, String name, String value) {
		phpParameter(ctx, "php_put_parameter.php", name, value);
	}

	public static void phpDeleteParameter(Context ctx, String name, String value) {
		phpParameter(ctx, "php_delete_parameter.php", name, value);
	}

	public static void setPhpMessageString(String s) {
		GTConstants.phpMessageString = s;
	}

	// The six fields of each ';' record of a reply, missing fields empty
	private static List<String[]> getRecords(String reply) {
		List<String[]> records = new ArrayList<String[]>();
		for (String record : reply.split(";"))
			if (record.trim().length() > 0)
				records.add((record + ",,,,,,").split(",", -1));
		return records;
	}

	public static void phpUpdateOfficers(Context ctx, String reply) {
		// A null or empty reply returns before deleteDB, so the stored rows survive; otherwise the
		// whole table is replaced by the reply.
		if (reply == null || reply.trim().length() == 0)
			return;
		officerDataBase db = new officerDataBase(ctx);
		db.open();
		db.deleteDB();
		for (String[] f : getRecords(reply))
			db.insertRecord(f[0], f[1], f[2], f[3], f[4], f[5]);
		db.close();
	}

	public static void phpUpdateContacts(Context ctx, String reply) {
		// Follows the same replace-all rule as phpUpdateOfficers.
		if (reply == null || reply.trim().length() == 0)
			return;
		contactsDataBase db = new contactsDataBase(ctx);
		db.open();
		db.deleteDB();
		for (String[] f : getRecords(reply))
			db.insertRecord(f[0], f[1], f[2], f[3], f[4], f[5]);
		db.close();
	}

	public static void phpUpdateParameters(Context ctx, String reply) {
		if (reply == null || reply.trim().length() == 0)
			return;
		// Records are split at their first comma, so values may hold commas. Values of the same
		// name are grouped in reply order, and records with no comma, or a comma first, are
		// skipped. For example, "rcpt,Bob&b@x;rcpt,Ann&a@x;sendPing,true" gives rcpt → [Bob&b@x,
		// Ann&a@x] and sendPing → [true].
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		for (String record : reply.split(";")) {
			int comma = record.indexOf(',');
			if (comma < 1)
				continue;
			String name = record.substring(0, comma).trim();
			if (!params.containsKey(name))
				params.put(name, new ArrayList<String>());
			params.get(name).add(record.substring(comma + 1).trim());
		}
		GTParams gtDB = new GTParams(ctx);
		gtDB.open();
		// Only names present in the reply are replaced; other parameters keep their rows. Each
		// value is also applied to a GTConstants field of that name, so for a repeated name the
		// last value is the one left in the field.
		for (Map.Entry<String, List<String>> param : params.entrySet()) {
			String name = param.getKey();
			// Ids are read out first and deleted after the cursor is closed.
			Cursor c = gtDB.getRecordByParameter(name);
			List<Long> old = new ArrayList<Long>();
			while (c.moveToNext())
				old.add(c.getLong(0));
			c.close();
			for (long rowId : old)
				gtDB.deleteRecord_id(rowId);
			for (String value : param.getValue()) {
				gtDB.insertRecord(name, value);
				setConstant(name, value);
			}
		}
		gtDB.close();

		// The list is copied, so later changes to the map's list do not reach GTConstants.
		if (params.containsKey("sch_msg"))
			GTConstants.schMessageArray = new ArrayList<String>(params.get("sch_msg"));
		if (params.containsKey("incident")) {
			incidentReportDataBase incidentDB = new incidentReportDataBase(ctx);
			incidentDB.open();
			incidentDB.deleteDB();
			for (String value : params.get("incident")) {
				// Each incident has four '&' fields, padded so missing ones are empty; for
				// example, "Theft&x" gives Theft, x, "" and "".
				String[] f = (value + "&&&&").split("&", -1);
				incidentDB.insertRecord(f[0], f[1], f[2], f[3]);
			}
			incidentDB.close();
		}
		if (params.containsKey("makemodel")) {
			autoMakeModelDB autoDB = new autoMakeModelDB(ctx);
			autoDB.open();
			autoDB.deleteDB();
			for (String value : params.get("makemodel")) {
				// A make-model value gives two fields split at '&'; a value with no '&' gets an
				// empty second field.
				String[] f = (value + "&&").split("&", -1);
				autoDB.insertRecord(f[0], f[1]);
			}
			autoDB.close();
		}
		// Reloads the check points, since gps_loc_c may just have been replaced.
		GTConstants.geoFenceArray = getGpsGeoFence(ctx, 1);
	}

	// A parameter named as a public static boolean, int, long or String field of GTConstants sets it;
	// REGISTRATION is left to the licence server
	private static void setConstant(String name, String value) {
		try {
			// getField finds only public fields. Unknown names, values that fail to parse and
			// fields of other types are ignored. For example, "12a" for an int field leaves it
			// unchanged, and a boolean is true only for "true" in any case.
			Field field = GTConstants.class.getField(name);
			if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
					|| name.equals("REGISTRATION"))
				return;
			Class<?> type = field.getType();
			if (type == boolean.class)
				field.setBoolean(null, Boolean.parseBoolean(value));
			else if (type == int.class)
				field.setInt(null, Integer.parseInt(value));
			else if (type == long.class)
				field.setLong(null, Long.parseLong(value));
			else if (type == String.class)
				field.set(null, value);
		} catch (Exception e) {
		}
	}

	// Every value of a GTParams parameter, in the order stored
	private static List<String> getParameterValues(Context ctx, String name) {
		List<String> values = new ArrayList<String>();
		try {
			GTParams gtDB = new GTParams(ctx);
			gtDB.open();
			Cursor c = gtDB.getRecordByParameter(name);
			while (c.moveToNext())
				values.add(c.getString(2));
			c.close();
			gtDB.close();
		} catch (Exception e) {
		}
		return values;
	}

	public static String get_from_GTParamsDataBase(Context ctx, String key) {
		List<String> values = getParameterValues(ctx, key);
		// Gives the first value in row-id order, or "" when the name has no row or the read fails.
		return values.isEmpty() ? "" : values.get(0);
	}

	public static void writeGTParamToFile(Context ctx) {
		StringBuilder sb = new StringBuilder();
		GTParams gtDB = new GTParams(ctx);
		gtDB.open();
		Cursor c = gtDB.getallRecords();
		while (c.moveToNext())
			sb.append(c.getString(1) + "," + c.getString(2) + CRLF);
		c.close();
		gtDB.close();
		write_to_file(ctx, GTConstants.syncfileFolder + "GTParams.txt", sb.toString(), false);
	}

	public static String getCurrentAccountEmail(Context ctx, String type) {
		// For example, type "admin" reads the parameter "adminEmail".
		return get_from_GTParamsDataBase(ctx, type + "Email");
	}

	// Part i of each "name&address" row of a parameter
	private static List<String> getParameterParts(Context ctx, String name, int i) {
		List<String> parts = new ArrayList<String>();
		for (String value : getParameterValues(ctx, name)) {
			// The extra '&' makes sure index 1 exists, so "Bob" gives the parts "Bob" and "".
			String[] f = (value + "&").split("&", -1);
			parts.add(f[i]);
		}
		return parts;
	}

	public static boolean isRcptList(Context ctx) {
		return !getParameterValues(ctx, "rcpt").isEmpty();
	}

	public static CharSequence[] getDeliveryRecipientNames(Context ctx) {
		return getParameterParts(ctx, "rcpt", 0).toArray(new CharSequence[0]);
	}

	public static List<String> getDeliveryRecipientAddress(Context ctx) {
		return getParameterParts(ctx, "rcpt", 1);
	}

	public static boolean isCustLocList(Context ctx) {
		return !getParameterValues(ctx, "cust_loc").isEmpty();
	}

	public static String[] getLocationNames(Context ctx) {
		return getParameterParts(ctx, "cust_loc", 0).toArray(new String[0]);
	}

	public static String getDeliveryAddress(Context ctx, String name) {
		// Returns the address of the first cust_loc row whose name matches exactly, or "" when
		// none matches.
		for (String value : getParameterValues(ctx, "cust_loc")) {
			String[] f = (value + "&").split("&", -1);
			if (f[0].equals(name))
				return f[1];
		}
		return "";
	}

	// ***************************** Check points and geofence *****************************
	// The GPS check points, lat&lon&radius&name&0
	public static List<String> getGpsGeoFence(Context ctx, int type) {
		// Reads GTParams on every call; callers keep the result in GTConstants.geoFenceArray.
		return getParameterValues(ctx, "gps_loc_c");
	}

	public static boolean isInsideGeofence(Context ctx, String lat, String lon) {
		// An empty or null array is reloaded from GTParams before checking.
		if (GTConstants.geoFenceArray == null || GTConstants.geoFenceArray.isEmpty())
			GTConstants.geoFenceArray = getGpsGeoFence(ctx, 1);
		String lastName = GTConstants.lastGeoFence.split("~")[0];
		// Points are checked in stored order and the first one within its radius (f[2], in
		// getDistance's units) wins; a malformed point is skipped. The state of lastGeoFence goes
		// like this: entering A gives "A~0", staying in A gives "A~1", leaving every point gives
		// "A", coming back to A gives "A~2", and entering B gives "B~0".
		for (String point : GTConstants.geoFenceArray) {
			try {
				String[] f = point.split("&");
				double distance = GTConstants.locationInfoDTO.getDistance(Double.parseDouble(lat),
						Double.parseDouble(lon), Double.parseDouble(f[0]), Double.parseDouble(f[1]));
				if (distance <= Double.parseDouble(f[2])) {
					if (!f[3].equals(lastName))
						GTConstants.lastGeoFence = f[3] + "~0";
					else if (GTConstants.lastGeoFence.contains("~"))
						GTConstants.lastGeoFence = f[3] + "~1";
					else
						GTConstants.lastGeoFence = f[3] + "~2";
					return true;
				}
			} catch (Exception e) {
			}
		}
		// Left every check point: the name stays without a state
		GTConstants.lastGeoFence = lastName;
		return false;
	}

	// "name:metres" of the nearest check point to the current fix
	public static String getNearestCheckPoint() {
		// Gives "" when there are no points or none of them parses. The distance is rounded, so
		// 12.6 at point "Gate" gives "Gate:13".
		String nearest = "";
		double best = Double.MAX_VALUE;
		for (String point : GTConstants.geoFenceArray) {
			try {
				String[] f = point.split("&");
				double distance = GTConstants.locationInfoDTO.getDistance(GTConstants.locationInfoDTO.getLatitude(),
						GTConstants.locationInfoDTO.getLongitude(), Double.parseDouble(f[0]), Double.parseDouble(f[1]));
				if (distance < best) {
					best = distance;
					nearest = f[3] + ":" + Math.round(distance);
				}
			} catch (Exception e) {
			}
		}
		return nearest;
	}

	// The message of a schedule "HH:mm&message" due now, once per entry and minute
	public static String displayScheduledMessage(Context ctx) {
		// Each entry is returned at most once while its minute lasts, and each call gives the
		// first unshown due entry, so two entries for one minute come out on two calls. For
		// example, "08:30&Start patrol" gives "Start patrol" on the first call during 08:30 and
		// null after that. The split limit of 2 keeps any further '&' in the message.
		String now = formatDate("HH:mm", false);
		if (!now.equals(shownScheduleMinute)) {
			shownScheduleMinute = now;
			shownSchedules.clear();
		}
		for (String entry : GTConstants.schMessageArray) {
			String[] f = entry.split("&", 2);
			if (f.length == 2 && f[0].trim().equals(now) && !shownSchedules.contains(entry)) {
				shownSchedules.add(entry);
				return f[1];
			}
		}
		return null;
	}

	// ***************************** Other stores *****************************
	public static void add_to_messagesDB(Context ctx, String type, String message, boolean encrypt) {
		messagesDB db = new messagesDB(ctx);
		db.open();
		// The columns are type, local date and time, an empty value, the encrypt flag as "true" or
		// "false", and the message.
		db.insertRecord(type, getLocalDate() + " " + getLocalTime(), "", String.valueOf(encrypt), message);
		db.close();
	}

	// The base stays open while the cursor is read
	public static Cursor getTrafficViolations(Context ctx, String plate) {
		trafficDataBase db = new trafficDataBase(ctx);
		db.open();
		return db.getRecordByParameter(plate);
	}

	public static void updatetrafficViolations(Context ctx, String state, String plate) {
		trafficDataBase db = new trafficDataBase(ctx);
		db.open();
		Cursor c = db.getRecordByParameter(plate);
		String today = getLocalDate();
		if (c != null && c.moveToFirst()) {
			// A known plate has its count in column 5 raised by one and today stored as its date,
			// while columns 1 and 3 are kept. A new plate starts with a count of 1 and both dates
			// set to today.
			int violations = Integer.parseInt(c.getString(5)) + 1;
			db.UpdateRecord(c.getLong(0), c.getString(1), plate, c.getString(3), today, String.valueOf(violations));
		} else {
			db.insertRecord(state, plate, today, today, "1");
		}
		if (c != null)
			c.close();
		db.close();
	}

	// ***************************** Driver's licences *****************************
	static String[][] DL_FIELDS = {{"DCS", "Last Name"}, {"DAC", "First Name"}, {"DAD", "Middle Name"},
			{"DAQ", "License #"}, {"DBB", "Birth Date"}, {"DBC", "Sex"}, {"DAG", "Address"}, {"DAI", "City"},
			{"DAJ", "State"}, {"DAK", "Zip"}, {"DBD", "Issued"}, {"DBA", "Expires"}};

	// The element values of an AAMVA text by their 3-letter ids
	private static Map<String, String> parseElements(String text) {
		Map<String, String> elements = new LinkedHashMap<String, String>();
		// Lines are split on CR, LF and the ASCII record separator, and the first occurrence of an
		// id is the one kept.
		for (String line : text.split("[\\r\\n\\x1e]+")) {
			line = line.trim();
			// The header line ends in the subfile type and the first element
			if (line.startsWith("ANSI"))
				line = line.replaceFirst("^.*(DL|ID)(?=[A-Z]{3})", "");
			// A line needs a three-capital id and at least one more character; a header line that
			// was not cut stays excluded.
			if (line.length() > 3 && line.substring(0, 3).matches("[A-Z]{3}") && !line.startsWith("ANSI")
					&& !elements.containsKey(line.substring(0, 3)))
				elements.put(line.substring(0, 3), line.substring(3).trim());
		}
		return elements;
	}

	// The subfile type of the AAMVA header: "DL", "ID" or the two letters that stand there
	private static String getSubfile(String text) {
		int ansi = text.indexOf("ANSI ");
		if (ansi < 0)
			return "";
		// Takes the header after "ANSI " up to the line end, with leading digits ignored. For
		// example, "ANSI 636000DL..." gives "DL" and "ANSI 12ZZ..." gives "ZZ".
		String header = text.substring(ansi + 5).split("[\\r\\n]")[0];
		if (header.matches("[0-9]*DL.*"))
			return "DL";
		if (header.matches("[0-9]*ID.*"))
			return "ID";
		String rest = header.replaceFirst("^[0-9]*", "");
		return rest.length() >= 2 ? rest.substring(0, 2) : rest;
	}

	public static String parseDriversLicense(Context ctx, String text) {
		Map<String, String> elements = parseElements(text);
		String subfile = getSubfile(text);
		boolean isLicense = subfile.equals("DL");
		StringBuilder summary = new StringBuilder();
		// When a DAQ element is present, the labelled DL_FIELDS are listed in that order;
		// otherwise every element is listed by its id in the order found.
		if (elements.containsKey("DAQ")) {
			for (String[] field : DL_FIELDS)
				if (elements.containsKey(field[0]))
					summary.append(field[1] + ": " + cleanString(elements.get(field[0])) + CRLF);
		} else {
			for (Map.Entry<String, String> element : elements.entrySet())
				summary.append(element.getKey() + ": " + cleanString(element.getValue()) + CRLF);
		}
		// The result is summary~subfile~isLicense, such as "...~DL~true". Values pass through
		// cleanString and the labels have no '~', so the first '~' ends the summary.
		return summary.toString() + "~" + subfile + "~" + String.valueOf(isLicense);
	}

	public static String parseMobiDriversLicense(Context ctx, String text) {
		Map<String, String> elements = parseElements(text);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < DL_FIELDS.length; i++) {
			String value = elements.get(DL_FIELDS[i][0]);
			// The result always holds 12 comma-separated values, with missing ones empty.
			// cleanString removes commas from the values, so each field stays at its position.
			sb.append((i > 0 ? "," : "") + cleanString(value == null ? "" : value));
		}
		return sb.toString();
	}
}
