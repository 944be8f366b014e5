/*
 * Decides at launch whether to open HomeScreen at once or to set the app up first, and runs that
 * setup. onCreate does nothing when the activity is only brought to the front. It goes straight to
 * HomeScreen when the stored shift state is on shift, and otherwise needs every entry in
 * PERMISSIONS, asking for them through showAlert when any is missing. Setup loads stored settings
 * into GTConstants and creates the storage folders. Then initialize shows a wait dialog and starts
 * both the sync thread in sendPhp and a timer that calls launchHomeScreen; the thread and timer
 * share state only through GTConstants.COMPANY_NAME and the syncComplete flag.
 */
package com.pelmevio.ui.screens;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.widget.EditText;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

//*************************** Splash Screen ****************************
//Displays the initial splash screen
public class SplashScreen  extends Activity {

    /**
     * Request code passed to requestPermissions in showAlert and matched in
     * onRequestPermissionsResult.
     */
    final private static int PERMISSION_REQUEST = 221;
	PreferenceDB preferenceDB;
	/**
	 * The same list is checked in checkPermission and requested in showAlert, so a permission
	 * added here is both required and asked for.
	 */
	String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
	/**
	 * When true, the timer may launch HomeScreen without waiting for the sync to fill in the
	 * company name.
	 */
	private boolean syncComplete = false;
	
	/**
	 * Copied from the incoming intent and passed on unchanged to HomeScreen in launchHomeScreen.
	 */
	String launchMode = "";
	Thread thread = null;
	CountDownTimer phpTimer = null;
	AlertDialog waitDialog = null;

	// *************************** onCreate ****************************
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// <--- If brought to front just exit
		if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setContentView(R.layout.splashscreen);

	        // A launch without extras keeps the empty default; a failure while reading the extra
	        // is ignored and also keeps the default.
	        Bundle extras = getIntent().getExtras();
	    	if (extras != null) {
	    		try {
	    			launchMode = extras.getString("Launch mode");
	    		} catch (Exception e) {}
	    	}
			// On shift, the permission check and the server sync are skipped and HomeScreen opens
			// immediately.
			if (Utility.getsharedPreference(this, "ShiftState").equals(GTConstants.onShift)) {
				HomeScreen.setShowWait();
				loadGTConstants();
				launchHomeScreen();
				finish();
			} else {
				if (checkPermission()) {
					loadGTConstants();
					checkDir();
					initialize();
				} else {
					showAlert("permissions");
				}
			}
		}
	}

	// --------------------------- onBackPressed ----------------------------
	// Handles back button, performed upon user pressing the Back key
	public void onBackPressed() {
		super.onBackPressed();
	}

	// ********************************************************************
	// onResume
	@Override
	public void onResume() {
		super.onResume();
	}
	// ******************** checkPermission ***************************
	// Checks to see if the permissions have been set
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkPermission() {
		
		boolean permit = false;
		// Below API 23 permissions are granted at install time, so no runtime check is made. On
		// newer versions the first permission not granted returns false, for example a missing
		// CAMERA grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : PERMISSIONS) {
				if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					return permit;
				}
			}
			permit = true;
		} else {
			permit = true;
		}
		return permit;
	}
	// ******************** onRequestPermissionsResult ***************************
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST:
				// Every requested permission must be granted to continue setup. Any denied entry, or
				// an empty array, counts as denied and closes the activity.
				boolean granted = grantResults.length > 0;
				for (int result : grantResults)
					granted = granted && result == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					Toast.makeText(this, "permission granted", Toast.LENGTH_SHORT).show();
					loadGTConstants();
					checkDir();
					// Set before initialize so its timer launches HomeScreen on the fourth tick
					// instead of waiting for a company name.
					syncComplete = true;
					initialize();
				} else {
				    Toast.makeText(this, "permission denied.  Goodbye", Toast.LENGTH_SHORT).show();
					finish();
				}
				return;
			}
	}
	// ******************** showAlert ***************************
	// Displays permissions alert
	private void showAlert(final String action) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreen.this);
		// With no cancel option the user can only press OK, which starts the system permission
		// request handled in onRequestPermissionsResult.
		dialog.setCancelable(false);
		dialog.setTitle("Permissions");
		dialog.setMessage("Set permissions");
		final EditText input = new EditText(SplashScreen.this);

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (action.equals("permissions")) {
		        	ActivityCompat.requestPermissions(SplashScreen.this, PERMISSIONS, PERMISSION_REQUEST);
				}
			}
		});
		dialog.show();
	}
	// ******************** initialize ***************************
	// Shows a wait dialog, starts the server sync and launches the home screen
    private void initialize() {
		
		AlertDialog.Builder progressAlert = new AlertDialog.Builder(this);
		progressAlert.setTitle("Please wait");
		progressAlert.setMessage("Initializing ...");
		progressAlert.setCancelable(false);
		progressAlert.create();
		waitDialog = progressAlert.show(); 
		
		// Called before sendPhp, so it runs before the sync thread can store any results.
		Utility.clearShasredPreference(this);
		sendPhp();

		// Ticks about once a second for 20 seconds. Each tick counts up, and from the fourth tick
		// onward HomeScreen opens as soon as COMPANY_NAME has more than one character or
		// syncComplete is set, so the earliest launch is about four seconds in. If neither
		// happens, onFinish launches it at 20 seconds.
		phpTimer = new CountDownTimer(20000, 1000) {
		     int tick = 0;
			 public void onTick(long millisUntilFinished) {
			     tick++;
				 // COMPANY_NAME is written by the assets response, the last of the four requests
				 // in sendPhp, so a value longer than one character means the sync loop reached
				 // its final step.
				 if (GTConstants.COMPANY_NAME.length() > 1 || syncComplete) {
					 if (tick > 3) {
						 launchHomeScreen();
					 }
				 }
			 }

		     public void onFinish() {
				 launchHomeScreen();
			 }

		}.start();
    }

	// ******************** launchHomeScreen ***************************
	// Launches the home screen
    private void launchHomeScreen() {
    	try {
    		// Cancelling first stops later ticks and onFinish from launching HomeScreen again.
    		// Nulling the field makes a repeat call skip this step; from the on-shift path in
    		// onCreate no timer exists yet.
    		if (phpTimer != null) {
				phpTimer.cancel();
				phpTimer = null;
    		}
    		if (waitDialog != null) {
    			waitDialog.dismiss();
    		}
			Intent intentMessage = new Intent();
			intentMessage.setClass(SplashScreen.this, HomeScreen.class);
			intentMessage.putExtra("Launch mode", launchMode);
			startActivity(intentMessage);
			overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
			// Finishing removes the splash screen from the back stack, so Back in HomeScreen does
			// not return here.
			finish();
    	} catch (Exception e) {
    		
    	}
    }
	// ******************** checkDir ***************************
	// Creates the app's file directories if they don't exist
	private void checkDir() {
		
		// Needs the storage permission, which is why checkDir is only called after checkPermission
		// or a granted request. Each folder sits under a GT folder at the external storage root,
		// and folders that already exist are left alone without a toast.
		File fullPath = new File(Environment.getExternalStorageDirectory().toString() + "/GT/s");
		if (!fullPath.exists()) {
			if (fullPath.mkdirs()) {
				Toast.makeText(this, "GT/s Folder Created", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "GT/s Folder fail", Toast.LENGTH_LONG).show();
			}
		}		
		fullPath = new File(Environment.getExternalStorageDirectory().toString() + "/GT/r");
		if (!fullPath.exists()) {
			fullPath.mkdirs();
			Toast.makeText(this, "GT/r Folder Created", Toast.LENGTH_LONG).show();
		}		
		fullPath = new File(Environment.getExternalStorageDirectory().toString() + "/GT/sync");
		if (!fullPath.exists()) {
			fullPath.mkdirs();
			Toast.makeText(this, "GT/sync Folder Created", Toast.LENGTH_LONG).show();
		}
		fullPath = new File(Environment.getExternalStorageDirectory().toString() + "/GT/temp");
		if (!fullPath.exists()) {
			fullPath.mkdirs();
			Toast.makeText(this, "GT/temp Folder Created", Toast.LENGTH_LONG).show();
		}
		fullPath = new File(Environment.getExternalStorageDirectory().toString() + "/GT/docs");
		if (!fullPath.exists()) {
			fullPath.mkdirs();
			Toast.makeText(this, "GT/doc Folder Created", Toast.LENGTH_LONG).show();
		}
	}
	// ******************** splash_screen_toast ***************************
	// Displays a toast
	private void splash_screen_toast(final String message, final boolean bshort) {
	
		// Posting to the UI thread lets a background thread, such as the sync thread, call this
		// method.
		this.runOnUiThread(new Runnable() {
		    public void run() {
		        if (bshort) {
		        	Toast.makeText(SplashScreen.this, message, Toast.LENGTH_SHORT).show();	
		        } else {
		        	Toast.makeText(SplashScreen.this, message, Toast.LENGTH_LONG).show();		        	
		        }
		    }
		});
	}
	// ******************** loadGTConstants ***************************
	// Loads global variables
	private void loadGTConstants() {
		
		Cursor c = null;
		try {
			// Resets the shared location fields to zero, with status "V", before the stored
			// settings are read.
			GTConstants.service_intent = null;
			GTConstants.locationInfoDTO.setLatitude(0);
			GTConstants.locationInfoDTO.setLongitude(0);
			GTConstants.locationInfoDTO.setGpsSpeed(0);
			GTConstants.locationInfoDTO.setGpsStatus("V");

			// Get parameter data from local database
			preferenceDB = new PreferenceDB(this);
			// When the settings database does not exist there is nothing to wait for, so
			// syncComplete is set and the timer may launch HomeScreen after its fourth tick.
			if(preferenceDB.checkDataBase()) {
				preferenceDB.open();
				// Reads columns 1 to 10 of row "1" in order. If a value given to Integer.parseInt
				// is not a number, the exception skips every later column while earlier ones stay
				// assigned.
				c = preferenceDB.getRecordByRowID("1");
				if (c != null && c.moveToFirst()) {
					
					GTConstants.LOCATIONUPDATESINTERVAL = c.getString(1);
					GTConstants.LOCATIONUPDATEDISTANCEINTERVAL = c.getString(2);
					GTConstants.SERVERIP = c.getString(3);
					GTConstants.SERVERPORT = Integer.parseInt(c.getString(4));
					GTConstants.PANIC_NUMBER = c.getString(5);
					GTConstants.UNIQUE_ID = c.getString(6);
					GTConstants.ACCELEROMETER_SPEED = Integer.parseInt(c.getString(7));
					GTConstants.LICENSE_ID = c.getString(8);
					GTConstants.PHONE_TYPE = c.getString(9);
					GTConstants.REGISTRATION = Utility.getRegistrationValue(c.getString(10));
					c.close();
				}
				preferenceDB.close();
			} else {
				 syncComplete = true;
			}
		} catch (Exception e) {
			// Closes the cursor and database only when a cursor was obtained before the exception.
			if (c != null) {
				c.close();
				preferenceDB.close();
			}
		} 
		PackageManager manager = this.getPackageManager();
		try {
			// The version name comes from the installed package; if it can't be read, "0.00.00" is
			// used instead.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			GTConstants.version = info.versionName;	
		} catch (Exception e) {
			GTConstants.version = "0.00.00";
		}
	}
	// ******************** sendPhp ***************************
	// Synchronize with web server
	private void sendPhp() {
		thread = new Thread() {
	        public void run(){
				try {
		            // Looper.prepare gives this thread a message queue, which Android needs before
		            // a Handler or Toast can be created on it.
		            Looper.prepare();

		            String[] phpUrl = new String[4];
		    		String[] type = new String[4];
		    		
					// Each request sends only the last nine characters of LICENSE_ID. A shorter
					// value throws, and the outer catch then ends the thread before any request is
					// made.
					phpUrl[0] = GTConstants.phpURL + "/php_get_parameters.php/?LicenseNumber=" + GTConstants.LICENSE_ID.substring(GTConstants.LICENSE_ID.length()-9);
					type[0] = "parameters";
					phpUrl[1] = GTConstants.phpURL + "/php_get_officers.php/?LicenseNumber=" + GTConstants.LICENSE_ID.substring(GTConstants.LICENSE_ID.length()-9);		            		
					type[1] = "officers";
					phpUrl[2] = GTConstants.phpURL + "/php_gt_get_contacts.php/?LicenseNumber=" + GTConstants.LICENSE_ID.substring(GTConstants.LICENSE_ID.length()-9) + "&VersionNumber=1";		            		
					type[2] = "contacts";	
					phpUrl[3] = GTConstants.phpURL + "/php_get_asset.php/?LicenseNumber=" + GTConstants.LICENSE_ID.substring(GTConstants.LICENSE_ID.length()-9);		            		
					type[3] = "assets";	
					// The requests run one after another in array order, parameters first and
					// assets last, each with 5-second connect and read timeouts. A failed
					// connection ends the loop through the outer catch.
					for (int i = 0; i < phpUrl.length; i++) {
			            URL php = new URL(phpUrl[i]);
			            URLConnection phpC = php.openConnection();
			            phpC.setDoOutput(true);
			            phpC.setConnectTimeout(5000);
			            
			            phpC.setReadTimeout(5000);
		
			            BufferedReader in = new BufferedReader(new InputStreamReader(phpC.getInputStream()));
			            String input;
		
			            StringBuilder sb = new StringBuilder();
			            int counter = 0;
		
			            // Read at most 10 lines of the response
			            while ((input = in.readLine()) != null && counter++ < 10) {
			                sb.append(input);
			            }
			            in.close();
			            input = sb.toString();
			            
			            // A failure while handling one response is ignored, and the loop goes on
			            // to the next request.
			            try {
			            	if (input != null) {
			            		String[] parse = sb.toString().split(",");
			    	            String response = sb.toString();
			    	            switch(type[i]) {
				    	            case "assets":
				            			// Example: the response "Depot,Team1,Unit7" splits into
				            			// three fields, which become COMPANY_NAME, GROUP_NAME and
				            			// PELMEVIO_NAME. Fewer than three fields blanks all three,
				            			// so the timer keeps waiting.
				            			if (parse.length >= 3) {
				            				GTConstants.COMPANY_NAME = parse[0];
				            				GTConstants.GROUP_NAME = parse[1];
				            				GTConstants.PELMEVIO_NAME = parse[2];
				            			} else {
				            				GTConstants.COMPANY_NAME = "";
				            				GTConstants.GROUP_NAME = "";
				            				GTConstants.PELMEVIO_NAME = "";				            				
				            			}
				            			break;	
				    	            // The other three types hand the whole joined response to
				    	            // Utility, after setting the message string that names the
				    	            // data being updated.
				    	            case "contacts": Utility.setPhpMessageString("Contacts");
				    	            			Utility.phpUpdateContacts(SplashScreen.this, response);
				            			break;		
				    	            case "officers": Utility.setPhpMessageString("Officers");
				    	            			Utility.phpUpdateOfficers(SplashScreen.this, response);
				            			break;						            			
				    	            case "parameters": Utility.setPhpMessageString("Parameters");
				    	            			Utility.phpUpdateParameters(SplashScreen.this, response);
				            			break;	
			    	            }
			            	}
			            } catch (Exception e) {
			            	
			            }
		            }
				} catch (Exception e) {

				}
	        }
		};
		thread.start();
	}	
}
