/*
 * Lets a user add and delete check points of one of two kinds, GPS locations or scanned tags. It
 * keeps them as records in the local parameter database and sends new records and deletions to the
 * web server through Utility. On start it opens the location listener and asks for the kind; the
 * answer sets one of two flags that every later method reads, fills the spinner from the database
 * and, for GPS, starts a two-second timer showing the nearest check point. The load button saves a
 * GPS point directly, or for a tag starts the scan screen; a value stored through the static
 * setQRString is then saved in onResume. Each save or delete rebuilds the shared geofence array
 * and the spinner.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.GTParams;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckPointScreen extends Activity{

	/**
	 * Scanned tag value, static so it can be set through setQRString while this screen is paused;
	 * null or an emptied string means nothing is waiting to be saved.
	 */
	static String				qrCodeString;
	
	TextView        			checkpointdatatext, CheckPointSpinnerText;
	TextView        			spinnertext;
	EditText        			checkPointText;
	Button						load_button, delete_button;
	Spinner     				spinner;
	Context        				ctx;
	/**
	 * Index into fullArray of the spinner choice: spinner position minus one, so the prompt row
	 * gives -1.
	 */
	static int      			arrayPosition = -1;
	/**
	 * Whole stored values of the listed records, in spinner order after the prompt; cleared and
	 * refilled by each getSpinnerItems call.
	 */
	static List<String> 		fullArray = new ArrayList<String>();
	/**
	 * Static so onDestroy can cancel the timer started by initializeTimer.
	 */
	static Timer        		chkPntTimer;
	static String      			CRLF = "\r\n";
	/**
	 * Set by the type dialog, at most one per screen; while both are false the load button does
	 * nothing and updateParamDataBase reads no records.
	 */
	boolean			    		tagCheckPoint = false, gpsCheckPoint = false;
	/**
	 * Set by any insert, update or delete and never reset here, so after the first change every
	 * later updateParamDataBase call also refreshes the geofence array and spinner.
	 */
	boolean						dataBaseUpdated = false;
	/**
	 * First spinner row; the listener compares against it so choosing it leaves the name field
	 * alone.
	 */
	static String				spinnerMessage = "  Tap to select check point...";

	public void onCreate(Bundle savedInstanceState) { // Run once at start-up.
		super.onCreate(savedInstanceState);
		
		// Application context used for toasts and for the main-looper Handler in initializeTimer.
		this.ctx = getApplicationContext();
		this.setContentView(R.layout.checkpointscreen);
		
		CheckPointSpinnerText = (TextView)findViewById(R.id.textCheckPointSpinner);
		CheckPointSpinnerText.setTextColor(Color.WHITE);
		
		checkpointdatatext  = (TextView)findViewById(R.id.textCheckPointData);
		checkpointdatatext.setTextColor(Color.WHITE);
		checkpointdatatext.setMovementMethod(new ScrollingMovementMethod());
		
		spinnertext  = (TextView)findViewById(R.id.checkpointText); 
		spinnertext.setTextColor(Color.WHITE);
		
		checkPointText  = (EditText)findViewById(R.id.editCKText1);
		checkPointText.setTextColor(Color.BLACK);
		
		spinner     = (Spinner)findViewById(R.id.checkpoint_spinner);
		
		load_button = (Button) findViewById(R.id.btn_AddCheckPoint);
		load_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For GPS the typed text, with an optional "+radius", is the whole input, so it is
				// saved right away.
				if(gpsCheckPoint) {  //Adding a GPS point
					if(checkPointText.getText().length() < 1)
						warningDialog("You must enter a check point name");
					else
						updateParamDataBase(checkPointText.getText().toString().trim(), false); // save or update record
				}
				if(tagCheckPoint) {  //Adding a Tag point
					if(checkPointText.getText().length() < 1)
						warningDialog("You must enter a check point name");
					else {
						// A tag needs a scan first; the name stays in checkPointText so
						// updateParamDataBase can pair it with the scanned value when onResume
						// runs.
						Intent intent = new Intent();
						intent.setClass(CheckPointScreen.this, ScanBarCodeScreen.class);
						intent.putExtra("chkPntScan", "yes");
						startActivity(intent);     //call ScanBarCodeScreen to scan code, and save record
					}
				}			
        		
			}
		});
		
		this.delete_button = (Button) findViewById(R.id.btn_DeleteCheckPoint);
		this.delete_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteCheckPointTypeDialog();  //delete the record
			}
		});

		// Keeps location updates coming for the GPS fix and nearest-point display; onBackPressed
		// may pause them again.
		MainService.openLocationListener();
		// Nothing is listed until the user picks a type in this dialog.
		checkPointTypeDialog();			
	}
	
	/**
	 * Adds, updates or deletes one check point of the chosen type; paramString is the typed name
	 * for a GPS add or a delete, or the scanned tag value for a tag add. Column 0 of a record is
	 * the id passed to deleteRecord_id and UpdateRecord, column 2 the &-joined value.
	 */
	protected void updateParamDataBase(String paramString, boolean delete) {
		int adj_loc = -1;    //GPS Check Point Name And Location Record
		int nameLoc = -1;    //Check Point name Record
		int tagLoc = -1;     //Tag Location Record
		Cursor c = null;
		
		// Open the database.
		GTParams gtDB = new GTParams(this);
		gtDB.open();
		
		// Only records of the current type are searched; with no type chosen c stays null and
		// nothing is found.
		if(this.gpsCheckPoint)         //Gps Check point
			c = gtDB.getRecordByParameter("gps_loc_c");
		if(this.tagCheckPoint)		   //Tag Check Point
			c = gtDB.getRecordByParameter("tag_chk_pnt");
        if (c != null && c.moveToFirst()) {
        	//if GPS Check Point and checkpoint name already exists in db (for a delete, either type by its name)
        	if(this.gpsCheckPoint || delete) {
	             // A GPS name is the text before any "+radius".
	             String name = this.gpsCheckPoint ? paramString.split("\\+")[0].trim() : paramString;
	             // Matching "&name&" needs the name between two separators: GPS values are
	             // lat&lon&radius&name&0 and tag values tag&name&0, so "Gate" matches
	             // "1.5&2.5&10.00&Gate&0" but not "GateB". The loop stops on the first match,
	             // leaving c on that record.
	             for(int i=0; i< c.getCount(); i++) {
	            	 if(c.getString(2).contains("&" + name + "&")) {
	            		 adj_loc = c.getInt(0);
	            		 break;
	            	 } else
	            		 c.moveToNext();
	             }
        	} 
         	// if Tag Point Exists and / or name Exists (when adding)
        	if(this.tagCheckPoint && !delete) {
	             // A tag add can clash with two records: nameLoc is one already using the typed
	             // name, tagLoc one already holding the scanned value followed by &.
	             for(int i=0; i< c.getCount(); i++) {
	            	 if(c.getString(2).contains("&" + checkPointText.getText().toString().trim() + "&")) {
	             		 nameLoc = c.getInt(0);
	            		 break;
	            	 } else
	             		c.moveToNext();
	             }	            	         	
	             adj_loc = -1;
	             c.moveToFirst();
	             for(int i=0; i< c.getCount(); i++) {
	            	 // The stored tag is the first field, so paramString followed by & finds it.
	            	 if(c.getString(2).contains(paramString + "&")) {
	            		 tagLoc = c.getInt(0);
	            		 break;
	            	 } else
	            		c.moveToNext(); 
	             }
	             // Same tag already stored under the same name: nothing to change.
	             if((nameLoc != -1) && (tagLoc != -1) && (nameLoc == tagLoc)) {  //tag and name are in the same record
	            	Toast.makeText(ctx, "Tag already added", Toast.LENGTH_SHORT).show();
	            	checkPointText.setText("");
	            	c.close();
	            	gtDB.close();
	            	return;
	            	}
	            if(nameLoc == -1 && tagLoc == -1)
	         		adj_loc = -1;
	          	// Any other clash is settled by deleting the old records, so the scan replaces a
	          	// point with the same name and moves a tag to the new name; only local rows are
	          	// removed here.
	          	if((nameLoc != -1) && (tagLoc != -1)) {    //db record pointers are set, now to delete
	        		gtDB.deleteRecord_id(nameLoc);
	        		gtDB.deleteRecord_id(tagLoc);
	        		adj_loc = -1;
	        	}
	         	if((nameLoc != -1) && (tagLoc == -1)) {    //db record pointers are set, now to delete
	        		gtDB.deleteRecord_id(nameLoc);
	        		adj_loc = -1;
	        	}
	         	if((nameLoc == -1) && (tagLoc != -1)) {    //db record pointers are set, now to delete
	        		gtDB.deleteRecord_id(tagLoc);
	        		adj_loc = -1;
	        	}
        	
        	}
        }         
     
        if(delete) {   //The Delete Check Point Button Was selected
        	// adj_loc is set only when a record matched, so deleting a name not in the list does
        	// nothing.
        	if (adj_loc != -1){        //the check point exists, need to delete
        		gtDB.deleteRecord_id(adj_loc);
        		String pName = null;
        		if(this.gpsCheckPoint)
        			pName = "gps_loc_c";
        		if(this.tagCheckPoint)
        			pName = "tag_chk_pnt";
				// c still sits on the record found above, so its stored value names it on the web
				// server whatever the spinner shows.
				Utility.phpDeleteParameter(this.ctx,pName, c.getString(2));
        		this.dataBaseUpdated = true;
        	}
        } else { //The Add modify  Check Point Button Was selected
	  		String locString;
	  		String latString;
	  		String lonString;        		    
			if (this.gpsCheckPoint){ //GPS is the type of the point being added
				// A point is stamped with the current position, so it needs a fix; a latitude or
				// longitude that prints as 0.0 is also treated as no signal.
				if(!GTConstants.locationInfoDTO.getGpsFix()) {
	    				Toast.makeText(ctx, "No GPS Signal", Toast.LENGTH_SHORT).show();
	    				if (c != null) c.close();
	    				gtDB.close();
	    				return;
	    			}
		        latString = String.valueOf(GTConstants.locationInfoDTO.getLatitude());
		        lonString = String.valueOf(GTConstants.locationInfoDTO.getLongitude());
		        if (latString.equals("0.0") || lonString.equals("0.0")) {
		            Toast.makeText(ctx, "No GPS Signal", Toast.LENGTH_SHORT).show();
                    if (c != null) c.close();
                    gtDB.close();
                    return;
		        } 
		        // get the string data ready for the database
		        if (checkPointText.getText().toString().contains("+")) {
	    			try {
	    				String[] ret = checkPointText.getText().toString().split("\\+");
	    				String radString = null;
	    				if (ret[1].trim().contains("."))
	    					radString = ret[1].trim();
	    				else
	    					radString = ret[1].trim() + ".00";
	    				locString = latString + "&" + lonString + "&" + radString + "&" + ret[0].trim() + "&" + 0;
	    			} catch (Exception e) {
	    				locString = latString + "&" + lonString + "&" + "5.00" + "&" + checkPointText.getText().toString().trim() + "&" + 0;
	    		    	Toast.makeText(ctx, "Error: " + e, Toast.LENGTH_SHORT).show();
	    			}
	    		} else
	    			locString = latString + "&" + lonString + "&" + "10.00" + "&" + checkPointText.getText().toString().trim() + "&" + 0;

	    		// adj_loc came from the name search above, so an existing name is overwritten in
	    		// place with the new position and radius rather than duplicated.
	    		if (adj_loc == -1){        //it is a new GPS point
	             	gtDB.insertRecord("gps_loc_c", locString);
					Utility.phpPutParameter(ctx, "gps_loc_c", locString);
	     			Toast.makeText(ctx, "Check Point added", Toast.LENGTH_SHORT).show();
	     		} else {                   //it is an old GPS point, so update it.
		     		gtDB.UpdateRecord(adj_loc, "gps_loc_c", locString);
		         	Toast.makeText(ctx, "Check Point updated", Toast.LENGTH_SHORT).show();
     			}
          		this.dataBaseUpdated = true;
          		checkPointText.setText("");
			}

			if (this.tagCheckPoint) {      //the tag for the check point is being scanned
				// Stored as tag&name&0, the layout the searches above and getSpinnerItems expect.
				locString = getQRString() + "&" + checkPointText.getText().toString().trim() + "&" + 0;
		    	
		    	// For a tag add adj_loc is -1 after the clean-up above, so each scanned tag is
		    	// inserted and sent to the server.
		    	if (adj_loc == -1){        //it is a new Tag point
	             	gtDB.insertRecord("tag_chk_pnt", locString);
					Utility.phpPutParameter(ctx, "tag_chk_pnt", locString);
	     			Toast.makeText(ctx, "Check Point added", Toast.LENGTH_SHORT).show();
	     		} else {                    //it is an old tag point, so update it.
	     			gtDB.UpdateRecord(adj_loc, "tag_chk_pnt", locString);
		         	Toast.makeText(ctx, "Check Point updated", Toast.LENGTH_SHORT).show();
		     	}
		    	
	        	this.dataBaseUpdated = true;// flag for calling conditional routines
			}

        }
        if (c != null) c.close();
        gtDB.close();// Close database.
        
        // The geofence array is shared through GTConstants, so it is rebuilt from the database
        // after a change; the spinner is refilled to match.
        if (this.dataBaseUpdated) { //There was a change in the database, re-init saved points.
        	GTConstants.geoFenceArray = null;
        	GTConstants.geoFenceArray = Utility.getGpsGeoFence(this, 1);
			initializeSpinnerControl();
		}
 	}
	
	/**
	 * Pauses the listener opened in onCreate only while off shift with off-shift tracking turned
	 * off.
	 */
	public void onBackPressed() {
	    super.onBackPressed();
	    if(Utility.getcurrentState().equals(GTConstants.offShift) && !GTConstants.offShiftTracking)
	    	MainService.pauseLocationListener();
	}
	
	/**
	 * Runs on every resume, including the return from the scan screen; a stored value longer than
	 * ten characters is saved with the name still in checkPointText, then both are cleared so the
	 * same scan is not saved twice.
	 */
	public void onResume() {
		super.onResume();
		if (qrCodeString != null) {
			if (getQRString().length() > 10) {
				updateParamDataBase(qrCodeString, false);
				qrCodeString = "";  			//reset the string for the next scan
				checkPointText.setText("");		  //clear name field                
			}
		}                                                 
	}
	
    /**
     * Stops the static timer so it no longer posts nearest-point updates for this screen.
     */
    public void onDestroy() {
        super.onDestroy();
        if(chkPntTimer != null) {
        	chkPntTimer.cancel();
        	chkPntTimer.purge();
       		chkPntTimer = null;
        }
    }
	
	/**
	 * Builds the spinner rows: the prompt, then each record's name, field 1 of a tag value or
	 * field 3 of a GPS value; fullArray gets the whole values in the same order.
	 */
	private List<String> getSpinnerItems() {
		List<String> returnArray = new ArrayList<String>();
		Cursor c = null;
		fullArray.clear();
		
		returnArray.add(spinnerMessage);
		
		// Open the database.
		GTParams gtDB = new GTParams(this);
		gtDB.open();
		
		if(this.gpsCheckPoint)         //Gps Check point
			c = gtDB.getRecordByParameter("gps_loc_c");
		if(this.tagCheckPoint)		   //Tag Check Point
			c = gtDB.getRecordByParameter("tag_chk_pnt");

        if (c != null && c.moveToFirst()){
			for(int i=0; i< c.getCount(); i++) {
				fullArray.add(c.getString(2));
				String[] parse = c.getString(2).split("&");
				if(this.tagCheckPoint)
					returnArray.add(parse[1]);
				if(this.gpsCheckPoint)
					returnArray.add(parse[3]);
				c.moveToNext();
			}
        }
		if (c != null) c.close();
		gtDB.close();
		return returnArray;
	}
	
	/**
	 * Rebinds the spinner to fresh rows and resets it to the prompt; picking a name copies it into
	 * checkPointText, which the load and delete buttons read.
	 */
	private void initializeSpinnerControl() {
		List<String> SpinnerArray = getSpinnerItems();
		if (SpinnerArray != null) {
			try {		
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, SpinnerArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(0);
				spinner.setOnItemSelectedListener
				(
					new Spinner.OnItemSelectedListener() 
					{
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							if (!spinner.getSelectedItem().toString().equals(spinnerMessage))
								checkPointText.setText(spinner.getSelectedItem().toString());
							arrayPosition = position - 1;
						}
						public void onNothingSelected(AdapterView<?> arg0) 
						{
							Toast.makeText(CheckPointScreen.this, "Please select an Item ", Toast.LENGTH_LONG).show();
						}
					}
				);
			} catch(Exception e) {
				Toast.makeText(this, "Error: " + e, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * The type is chosen once per screen; only GPS starts the nearest-point timer, and Tag swaps
	 * the load button image.
	 */
	private void checkPointTypeDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);		
		dialog.setTitle("Check Point");
		dialog.setMessage("Which Type of Check Point?");
		dialog.setPositiveButton("GPS", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)  {
				gpsCheckPoint = true;   //GPS Check Point
				initializeSpinnerControl();
				initializeTimer();
			}	
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel leaves through onBackPressed, so the location listener handling there
					// still runs.
					onBackPressed();  					
			}
		});
		dialog.setNeutralButton("Tag", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					tagCheckPoint = true; 	//Tag Check Point
					load_button.setBackgroundResource(R.drawable.btn_blank_scan);
					initializeSpinnerControl();
			}
		});
		dialog.show();
	}

	private void deleteCheckPointTypeDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);		
		dialog.setTitle("Check Point");
		dialog.setMessage("Delete Check Point?");
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)  {
				// Passes the untrimmed text; for GPS the name is trimmed inside
				// updateParamDataBase, for tags it is matched as typed.
				updateParamDataBase(checkPointText.getText().toString(), true);
				checkPointText.setText("");
			}	
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					
			}
		});
		dialog.show();
	}
	
	private void warningDialog(String warning) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);		
		dialog.setTitle("Check Point");
		dialog.setMessage(warning);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)  {
				//take no action	
			}	
		});
		dialog.show();
	}
	
	/**
	 * A TimerTask runs on the timer's own thread, so each tick posts displayCheckPoints to the
	 * main looper, where views may be changed.
	 */
	private void initializeTimer() {
        chkPntTimer = new Timer();
        TimerTask chkPntTimerTask = new TimerTask() {
        @Override
        public void run() {
			 Handler h = new Handler(ctx.getMainLooper());
			 h.post(new Runnable() {
				 public void run() {
			    	 displayCheckPoints();
			     }
			 });
          }
        };							
        try {
        	// First run after 2000 ms, then every 2000 ms until onDestroy cancels it.
        	chkPntTimer.schedule(chkPntTimerTask, 2000, 2000);    //at 2 seconds intervals
 		} catch(Exception e) {
       		Toast.makeText(ctx, "Timer Error: " + e, Toast.LENGTH_SHORT).show();
 		}
	}
	
	/**
	 * Shows the nearest point only with a fix; the result is split on ":" into a name and a
	 * distance in meters, and any failure, such as a result without ":", leaves the previous text
	 * in place.
	 */
	private void displayCheckPoints() {
		if(GTConstants.locationInfoDTO.getGpsFix()) {
			 try {
				 String[] ret = Utility.getNearestCheckPoint().split(":");	
				 String disp = "Nearest Check Point is:" + CRLF + ret[0] + CRLF + ret[1] + " meters";
				 checkpointdatatext.setText(disp);
			 } catch(Exception e){}
		}
	}
	
	/**
	 * Static so a value can be handed over while this screen is not in front; onResume saves it.
	 */
	public static void setQRString(String str) {
		qrCodeString = str;
	}
	
	private String getQRString() {
		return qrCodeString;
	}

}
