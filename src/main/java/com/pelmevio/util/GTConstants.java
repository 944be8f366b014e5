/*
 * Holds the application's shared settings, defaults and runtime state as public static fields of
 * one class, so every part of the process reads and writes the same values without passing them
 * around. None of the fields is final, so any default can be replaced at run time and later
 * readers see the new value. Only the volatile fields carry a visibility guarantee across threads.
 * Initializers run once, in declaration order, when the class is first loaded.
 */
package com.pelmevio.util;

import android.content.Intent;
import android.os.Environment;

import com.pelmevio.dto.LocationInfoDTO;

import java.util.ArrayList;
import java.util.List;

public class GTConstants {

	public static boolean isAppSuspended = false;
	public static String suspendMessage = "The License number associated with this Acme application is currently suspended.  If you feel you are receiving this message in error please contact Acme customer support at:";
	public static String DEFAULT_LICENSE = "0012345678987654";

	public static boolean sendUDP = true;
	
	public static String ftpURL = "srv04.company.example";
	public static String phpURL = "http://php.service.example";

	/**
	 * Takes its value from DEFAULT_LICENSE, which must stay declared above because static
	 * initializers run top to bottom; reassigning DEFAULT_LICENSE later does not change this
	 * field.
	 */
	public static String LICENSE_ID = DEFAULT_LICENSE ;
	public static String GROUP_NAME = "";
	public static String PELMEVIO_NAME = "";
	public static String COMPANY_NAME = "";
	
	
	public static String UNIQUE_ID = "";
	/**
	 * One shared instance created at class load; code that changes its fields changes them for
	 * every holder of this reference.
	 */
	public static LocationInfoDTO locationInfoDTO = new LocationInfoDTO();
	public static double currentBatterylevel=4.2;
	public static String currentBatteryPercent="999";
	public static String cellID="00000000";
	
	public static String SERVERIP = "service.example";
	public static int SERVERPORT = 5000;
	public static String tcpAddress = "service.example";
	public static int tcpPort = 6020;
	
	/**
	 * Kept as text, so it must be parsed to a number before use; a malformed replacement would
	 * fail only at that parse.
	 */
	public static String LOCATIONUPDATESINTERVAL = "120000";
	public static String LOCATIONUPDATEDISTANCEINTERVAL = "600000";
	public static String PANIC_NUMBER = "15550100100";
	public static int ACCELEROMETER_SPEED = 75;
	public static int low_bat_level = 30;
	public static int gpsAccuracy = 25;
	public static int wifiAccuracy = 35;
	public static long gpsTimeOut = 120;
	public static String PHONE_TYPE = "NONE";
	/**
	 * Stays null until some code stores an intent here, so readers must handle null.
	 */
	public static Intent service_intent = null;

	public static boolean REGISTRATION  = false;
	
	public static String version = "";
	
    /**
     * Has no initializer, so unlike most string fields here it starts as null rather than an empty
     * string.
     */
    public static String captureDate;
    public static String captureTime;
    
    public static String accountID = "";
    public static String accountName = "";
    public static String accountLicense = "";
    
    public static boolean isAccount = false;


    public static long syncFileVersion = 0;

    public static boolean refreshSpinner = false;
	// Handler Constants


    public static int checkPointCode = 11234;
	/**
	 * These handler codes differ from one another, so a receiver can tell checkpoint, toast and
	 * PHP messages apart by value; keep any new code distinct.
	 */
	public static int toastCode = 11134;
    public static int phpCode = 11334;

    public static int lastTagScanTime = 0;

	public static int signal88Time = 900;

	public static long messageTimer = -1;

	// Button mask
	public static long buttonMask = 0x3F;  // 63


    public  static boolean startShiftOnOfficerSwap = false;
    public  static boolean allowAssistedGps = false;
    public  static boolean isOnSleep = false;
    public  static boolean isAutoEndShift = false;
    public  static boolean isStatusDisplay = true;
	public  static boolean isAllowAddOfficers= true;
    public  static boolean isAllowPhpUpdates  = false;
    public  static boolean isUseAverageSpeed  = true;

    public static  boolean new_report = true;
    public static  String  report_name   ="";
    public static  String  report_time   ="";
    public static  String  report_date   ="";
    public static  String  report_activity   ="";

    public static String startShift = "start_shift" ;
    public static String endShift = "end_shift" ;
    public static boolean exitingScanScreen = false;

    public static String APP_TYPE = "android";
	public static String videoFeed = "";
	public static String postorderURL = "";
	public static String nodataSMS = "";
    public static String postorderFTP = "ftp://srv04.service.example/android/send/";
    /**
     * Built once at class load from the external storage path, with a trailing slash so a file
     * name can be appended directly, e.g. the root plus /GT/s/ plus report.txt; later storage
     * changes are not reflected.
     */
    public static String sendfileFolder = Environment.getExternalStorageDirectory() + "/GT/s/";
    public static String receivefileFolder = Environment.getExternalStorageDirectory() + "/GT/r/";
    public static String documentfileFolder = Environment.getExternalStorageDirectory() + "/GT/docs/";
    public static String syncfileFolder = Environment.getExternalStorageDirectory() + "/GT/sync/";
    public static String dardestinationFolder = Environment.getExternalStorageDirectory() + "/GT/temp/";
	public static String phpStoredFile ="storedPhp.txt";
	 /**
	  * Defaults to a single space rather than an empty string, so an isEmpty check treats it as
	  * already set.
	  */
	 public static  String darfileName  = " ";
     public static String tarfileName = " ";
     public static String trpfilename   = " ";
     public static String srpfileName   = " ";
     public static String assigntagfilename  = "POIImport_Template_";

    
    
    /**
     * Stored as a string so its leading zeros survive; as an int this six-digit value would become
     * 1.
     */
    public static String darTemplate  = "000001";
    
    public static String tourName = " ";

	public static String callStart="";
	public static String dataBaseKey="";

    public static String customApk = "";
    public  static  String sendSelectedPhoto = "";

	public static boolean immediateEndShift = false;

    /**
     * One list instance shared by all code; adding or removing entries changes it for every
     * reader.
     */
    public  static List<String> geoFenceArray = new ArrayList<String>();

    public static List<String> schMessageArray = new ArrayList<String>();

    public static String lastGeoFence =" ";

    public  static String rcptEmailList = "";

    /**
     * Volatile, so a new string written by one thread is seen by other threads that read the field
     * afterwards; this covers the reference only.
     */
    public static volatile String scheduledMessage = "";
	public static volatile String phpMessageString = "";
	public static volatile String warningMessage = "";
	public static String phpInventoryTag = "";


    public static boolean isSignature = false;

    public static boolean isGeoFence = false;

    public static boolean sendData = false;

    public static boolean isDignostics = false;

    public static boolean isCustomApk = false;

    public static boolean isRecovery = false;
    
    public static boolean useExternalScannerApp = false;
    public static boolean sendPing= false;
    
    public static boolean offShiftTracking = false;

	public static boolean isTagScanReports= false;
	public static boolean isUniqueTagScanReports= false;
	public static boolean isLocked= false;
	public static boolean isAssigntags= false;
	public static boolean isCheckPointDisplay= false;
	public static boolean isSelectRecipient= false;
	public static boolean isSuppressPhotoReports= false;

	// Traffic and time and attendance codes
    public static String trafficCode = "100111";
    /**
     * The time and attendance codes stay strings so each keeps its six-digit width; customICode as
     * an int would lose its leading zero and read 10000.
     */
    public static String lunchin = "100200";
    public static String lunchout = "100201";
    public static String startbreak = "100202";
    public static String endbreak = "100203";
    public static String customICode = "010000";
    /**
     * Each of the four shift states has its own digit, from 1 for off shift to 4 for on break.
     */
    public static String offShift = "1";
    public static String onShift = "2";
    public static String onLunch = "3";
    public static String onBreak = "4";

    public static boolean isTraffic = false;
    public static boolean isTimeandAttendance = false;
    public static boolean isTour = false;

	public static boolean isOnlineTimeandAttendance = false;
	public static boolean isLoginRequired = false;

    public static String privateKey = "";

	public static int minGsmStrength = 2;
	public static int minWifiStrength = 2;

	public static String officerID = "FFFFFF";

	public static String timeClockUrl = "http://timeclock.company.example";

    public static boolean sendOfficerId = true;

	public static String gtSupportEmail = "support@company.example";

	public static String gtSupportPhone = "(555) 010-0100";

    }
