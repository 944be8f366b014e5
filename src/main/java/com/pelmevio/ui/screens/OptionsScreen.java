/*
 * Lets the user edit the tracker's server address, port, panic number, update intervals and
 * accelerometer speed, and keeps them in row 1 of PreferenceDB. onCreate either restores the
 * widgets from the stored row or, when no database exists, seeds the widgets and static fields
 * from the GTConstants defaults. The spinner listeners keep timeInterval and distanceInterval as
 * millisecond strings. The Save handler reads the text fields, refreshes the unique ID, and writes
 * everything to the database. It then reads the row back into GTConstants and restarts MainService
 * once the user confirms the dialog.
 */
package com.pelmevio.ui.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.lang.reflect.Method;

public class OptionsScreen extends Activity {

	Button btn_save;
	Cursor savecursor;
    EditText edit_Addr;
    EditText edit_Call;
    EditText edit_Port;
    SeekBar seekbar;
    Spinner spinner_time;
    Spinner spinner_distance;
    Cursor cursor;
    long id;
    /**
     * These statics hold the pending values shared by the listeners, the Save handler and
     * saveInPreferenceDB. Being static, they outlive this activity instance and carry over to the
     * next one.
     */
    static String timeInterval;
    static String distanceInterval;
    static String serverIPAddr;
    static String serverPortNumber;
    static String panicNumber;
    static String licenseid;
    static String phonetype;
    static String registration;
    TelephonyManager telephonyManager;
    /**
     * uniqueID is the raw identifier read by getUniqueID. uniqueIdDB is the value that
     * Utility.getUniqueNumber derives from it, and only uniqueIdDB is stored.
     */
    String uniqueID = "";
    String uniqueIdDB = "";
    /**
     * This starts from the constant and takes the seek bar's progress only when Save is pressed.
     */
    int accelerometerSpeed = GTConstants.ACCELEROMETER_SPEED;
	PreferenceDB preferencedb;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.optionscreen);
        preferencedb = new PreferenceDB(this);
        btn_save = (Button)findViewById(R.id.btn_save);
        spinner_time = (Spinner) findViewById(R.id.spinner_time);
        spinner_distance = (Spinner) findViewById(R.id.spinner_distance);
        edit_Call = (EditText) findViewById(R.id.edit_PanicCall);
        edit_Addr = (EditText) findViewById(R.id.edit_addr);
        edit_Port = (EditText) findViewById(R.id.edit_Port);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar starts from the current GTConstants value rather than from stored column 7.
        // saveInConstants updates that constant after each save, so later openings show the saved
        // speed.
        seekbar.setProgress(GTConstants.ACCELEROMETER_SPEED);   
        initialiseIntervalSpinner();
        initialiseDistanceSpinner();
        initialiseSaveBtn();
        
        // checkDataBase decides between restoring the saved row and seeding defaults. Row ID 1 is
        // the only record this screen reads or writes.
        if(preferencedb.checkDataBase()){
   			preferencedb.open();
			savecursor = preferencedb.getRecordByRowID("1");
			String time_Interval = savecursor.getString(1);
			long temp;
			int timeLength = getResources().getStringArray(R.array.TimeUpdate).length;
			// Spinner entries are minutes and the stored interval is milliseconds, so each entry
			// is converted before comparing. For example, a stored "300000" selects the entry "5"
			// because 5 * 60000 = 300000. With no match the spinner keeps its default position.
			for (int k = 0; k < timeLength; k++) {
				temp = Long.parseLong(getResources().getStringArray(R.array.TimeUpdate)[k])*60000;
				if (time_Interval.equals(String.valueOf(temp))) {
					spinner_time.setSelection(k);
					break;
				}
			}
			String distance_Interval = savecursor.getString(2);	
			int length = getResources().getStringArray(R.array.Distanceinterval).length;
			for (int i = 0; i < length; i++) {
				// The distance value is stored by the same minutes-to-milliseconds rule as the
				// time, so it is matched back to its entry the same way.
				temp = Long.parseLong(getResources().getStringArray(R.array.Distanceinterval)[i])*60000;
				if (distance_Interval.equals(String.valueOf(temp))) {
					spinner_distance.setSelection(i);
					break;
				}
			}
			// Columns 3 to 5 hold the address, port and panic number as text. Column 7, the
			// accelerometer speed, is not read back here.
			edit_Addr.setText(savecursor.getString(3));
			edit_Port.setText(savecursor.getString(4));
			edit_Call.setText(savecursor.getString(5));
			// The stored ID is kept when getUniqueID cannot read a new one.
			uniqueIdDB = savecursor.getString(6);
			// License, phone type and registration have no widgets. They are held in statics so
			// that Save writes them back unchanged.
			licenseid = savecursor.getString(8);
			phonetype = savecursor.getString(9);
			registration = savecursor.getString(10);
			savecursor.close();
			preferencedb.close();
        }
        else{
        	// Without a database the widgets and statics are seeded from the GTConstants defaults.
        	// The first Save then inserts a new record instead of updating one.
        	edit_Addr.setText(GTConstants.SERVERIP);
        	edit_Port.setText(String.valueOf(GTConstants.SERVERPORT));
            edit_Call.setText(GTConstants.PANIC_NUMBER);
            timeInterval = GTConstants.LOCATIONUPDATESINTERVAL;
            distanceInterval = GTConstants.LOCATIONUPDATEDISTANCEINTERVAL;
            serverIPAddr = GTConstants.SERVERIP;
            serverPortNumber = Integer.toString(GTConstants.SERVERPORT);
            panicNumber = GTConstants.PANIC_NUMBER;
            getUniqueID();
            accelerometerSpeed = GTConstants.ACCELEROMETER_SPEED;
            licenseid = GTConstants.LICENSE_ID;
            phonetype = GTConstants.PHONE_TYPE;
            registration = String.valueOf(GTConstants.REGISTRATION);
        }   
    }
   
    public void onBackPressed(){
    	super.onBackPressed();
    }
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    /**
     * Initialise Distance Position Spinner control
     */
    private void initialiseDistanceSpinner() {
    	spinner_distance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// This uses the same minutes-to-milliseconds conversion as the time spinner, which
				// lets onCreate match the stored value back to its entry.
				long interval = Long.parseLong(parent.getItemAtPosition(position)
						.toString()) * 60 * 1000;
				distanceInterval = String.valueOf(interval);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				Toast.makeText(OptionsScreen.this,
						"Please select the time interval ", Toast.LENGTH_LONG)
						.show();
			}
		});
    }
    
    /**
     * Initialise the Time interval Spinner
     */
    private void initialiseIntervalSpinner() {
    	spinner_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Entries are minutes, so for example "10" becomes 10 * 60 * 1000 = 600000 and is
				// kept as the string "600000".
				long interval = Long.parseLong(parent.getItemAtPosition(position)
						.toString()) * 60 * 1000;
				timeInterval = String.valueOf(interval);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				Toast.makeText(OptionsScreen.this,
						"Please select the time interval ", Toast.LENGTH_LONG)
						.show();
			}
		});
    }
    
    
    /**
     * Button event handler for the button 'Save'
     */
    private void initialiseSaveBtn() {
    	btn_save.setOnClickListener(new View.OnClickListener() {
    		
			public void onClick(View v) {
				serverIPAddr = edit_Addr.getText().toString().trim();
	            serverPortNumber = edit_Port.getText().toString().trim();
	            panicNumber = edit_Call.getText().toString().trim();
	            // All five values must be non-empty. The two interval strings come from the
	            // spinner listeners, not from text fields.
	            if((!serverIPAddr.equals(""))&&(!serverPortNumber.equals(""))&&(!timeInterval.equals(""))&&(!distanceInterval.equals(""))&&(!panicNumber.equals(""))) // Options values cannot be empty
				{
	            	// A port that is not a number is refused before anything is stored.
	            	try {
	            		// Only the parse result matters here. A value such as "80a" throws, and
	            		// the handler returns before any state is changed.
	            		Integer.parseInt(serverPortNumber);
	            	} catch (Exception e) {
	            		Toast.makeText(OptionsScreen.this,"Invalid port number", Toast.LENGTH_LONG).show();
	            		return;
	            	}
	            	// The ID is read again on every save, so the record carries the current device
	            	// identifier.
	            	getUniqueID();
	            	accelerometerSpeed = seekbar.getProgress();
	            	// saveInPreferenceDB also copies the stored row into GTConstants, so the new
	            	// settings are already in place when the dialog restarts the service.
	            	saveInPreferenceDB();
	            	
		        	AlertDialog.Builder dialog = new AlertDialog.Builder(OptionsScreen.this);
		    		dialog.setTitle("Saved");
		    		dialog.setMessage("Parameters saved successfully!");
		    		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int place) {
		    				// Stopping before starting makes MainService go through a fresh start.
		    				// The new intent is kept in GTConstants.service_intent, so
		    				// saveInConstants treats the service as already started.
		    				stopService(new Intent(OptionsScreen.this,MainService.class));
		
		    				GTConstants.service_intent = new Intent(OptionsScreen.this, MainService.class);
		    	            startService(GTConstants.service_intent);
		    			}
		    		});
		    		dialog.show();        
				}
				else{
					Toast.makeText(OptionsScreen.this,"Please fill all the Fields", Toast.LENGTH_LONG).show();
				}
			}
		});
    }
    
    /**
     * Set unique GPS Tracker ID
     */
    protected void getUniqueID(){
    	// The lookup falls back through IMEI, Wi-Fi MAC, Bluetooth address and the ro.serialno
    	// system property, stopping at the first non-null value. A NullPointerException, for
    	// example when BluetoothAdapter.getDefaultAdapter returns null on a device without
    	// Bluetooth, ends the chain early. Whatever uniqueID then holds, possibly null, goes to
    	// Utility.getUniqueNumber.
    	try{
	    	telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    	//getting IMEI code
	    	 if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
	    	        return;
	    	    }
	    	 uniqueID = telephonyManager.getDeviceId();
	
	      	if( uniqueID == null){
	      		//Getting unique mac
	      		WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	   			WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		        uniqueID = wifiinfo.getMacAddress();
		        if(uniqueID == null){
		        	//Getting unique bluetooth address
		        	uniqueID = BluetoothAdapter.getDefaultAdapter().getAddress();
		        	if(uniqueID == null){
		        		//Getting unique serial number
		        		try {
							// SystemProperties is not public API, so it is reached by reflection.
							// The static get is invoked with the Class object as receiver, which a
							// static method ignores, and "unknown" is the default when the
							// property is absent.
							Class<?> c = Class.forName("android.os.SystemProperties");
							Method get = c.getMethod("get", String.class, String.class );
							uniqueID = (String) (get.invoke(c, "ro.serialno", "unknown" ));
						 } catch (Exception ignored) {
						}
		        	}
		        }
	      	}
    	}
		catch(NullPointerException e){}
		uniqueIdDB = Utility.getUniqueNumber(uniqueID);
    }
    
    /**
     * Save options parameters in preference database
     */
    protected void saveInPreferenceDB() {
       	try {
       		// When the database exists, row 1 is updated in place. Otherwise the record is
       		// inserted and its row ID is kept in id. Any failure is only shown as a toast, and the
       		// read-back below still runs.
       		if(preferencedb.checkDataBase()){
       			preferencedb.open();
       			preferencedb.UpdateRecord(1L, timeInterval,distanceInterval,serverIPAddr,serverPortNumber,panicNumber,uniqueIdDB,String.valueOf(accelerometerSpeed),licenseid,phonetype,registration);
       			preferencedb.close();
   			}else{
	       		preferencedb.open();
	       		id = preferencedb.insertRecord( timeInterval,distanceInterval,serverIPAddr,serverPortNumber,panicNumber,uniqueIdDB,String.valueOf(accelerometerSpeed),licenseid,phonetype,registration);
	       		preferencedb.close();
   			}
		} catch (Exception ex) {
			Toast.makeText(this, "Error: " + ex.toString(), Toast.LENGTH_LONG).show();
		}
		
       	// Reading the row back, rather than using the statics, makes GTConstants hold exactly what
       	// was stored. On failure the cursor and database are closed, and GTConstants stays partly
       	// or wholly unchanged.
       	try{
       		preferencedb.open();
    		cursor = preferencedb.getRecordByRowID("1");		
    		saveInConstants(cursor);
    		cursor.close();
    		preferencedb.close();
       		}catch(Exception e){
       			if(cursor != null) cursor.close();
       			preferencedb.close();
       		}        

	    }
    
    /**
     * Save configuration parameters in constants
     * @param cursor the preference record
     */
    private void saveInConstants(Cursor cursor){
    	GTConstants.LOCATIONUPDATESINTERVAL = cursor.getString(1);
    	GTConstants.LOCATIONUPDATEDISTANCEINTERVAL = cursor.getString(2);
		GTConstants.SERVERIP = cursor.getString(3);
		// Port and speed are parsed from text. A non-numeric value throws, which
		// saveInPreferenceDB catches, so the constants after that point keep their old values.
		GTConstants.SERVERPORT = Integer.parseInt(cursor.getString(4));
		GTConstants.PANIC_NUMBER = cursor.getString(5);
		GTConstants.UNIQUE_ID = cursor.getString(6);
		GTConstants.ACCELEROMETER_SPEED = Integer.parseInt(cursor.getString(7));
		GTConstants.LICENSE_ID = cursor.getString(8);
		GTConstants.PHONE_TYPE = cursor.getString(9);
		GTConstants.REGISTRATION = Utility.getRegistrationValue(cursor.getString(10));
		
    	// The service is started here only on the first save in the process. Later restarts come
    	// from the Save dialog's OK handler.
    	if(GTConstants.service_intent==null){
    		GTConstants.service_intent = new Intent(this, MainService.class);
            startService(GTConstants.service_intent);
    	}
    }
    
}
