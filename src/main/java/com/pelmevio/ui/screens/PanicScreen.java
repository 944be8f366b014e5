/*
 * Offers two calling actions, each behind a confirmation dialog. The panic button logs the event,
 * sends a "$GM" message with code 91 to the server, and calls GTConstants.PANIC_NUMBER. The
 * contact button sends code 90 and dials the contact chosen in the spinner, which is filled from
 * the contacts database or from the phone's contacts. On OK, a worker thread waits for the
 * transmitter and then sends, while the call is placed at once on the UI thread. The shared field
 * number selects what makeACall dials, so each path sets it first. Contact calls can also be
 * limited to a geofence, which needs a valid GPS fix.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.bgservices.MainService;
import com.pelmevio.db.PelmeVioDB;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.db.contactsDataBase;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for panic calls and for dialling contacts.
 */
public class PanicScreen extends Activity {

	Button btn_sendPanicMessage;
	Button btn_dialContact;
	Spinner contacts_spinner;
	long id;
	PreferenceDB preferenceDB;
	PelmeVioDB myDatabase;
	String messageUDP = "";
	String number = "";
	String dialName="";
	String dialNumber = "";
	/**
	 * The animation fades the pressed button out over 200 ms and, with one reversed repeat, back
	 * in, about 400 ms in all.
	 */
	final Animation buttonClick = new AlphaAnimation(1F, 0.0F);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panicscreen);
        
        // set animation parameters
        buttonClick.setDuration(200);
        buttonClick.setInterpolator(new LinearInterpolator());
        buttonClick.setRepeatCount(1);
        buttonClick.setRepeatMode(Animation.REVERSE);
        
        contacts_spinner = (Spinner) findViewById(R.id.spinner_contacts);
        initializeSpinnerControl();
        btn_sendPanicMessage = (Button)findViewById(R.id.btn_sendPanicMessage);
	    myDatabase = new PelmeVioDB(this);
		preferenceDB = new PreferenceDB(this);
		MainService.openLocationListener();
		
		btn_sendPanicMessage.setOnClickListener(new View.OnClickListener(){
			public void onClick	(View v) {
				btn_sendPanicMessage.startAnimation(buttonClick);
				// number is set before sendPanicMessage because both the confirmation text and
				// makeACall read it.
				number = GTConstants.PANIC_NUMBER;
				// Each panic press appends a line of the form Panic; number;time;date ending in
				// CRLF to the dar file. The same line also goes to the srp file when that file's
				// name is longer than one character.
				Utility.write_to_file(PanicScreen.this, GTConstants.dardestinationFolder+ GTConstants.darfileName,"Panic; "+ number +";"+Utility.getLocalTime()+";"+Utility.getLocalDate()+"\r\n", true);
				if(GTConstants.srpfileName.length()>1){
					Utility.write_to_file(PanicScreen.this, GTConstants.dardestinationFolder+ GTConstants.srpfileName,"Panic; "+ number +";"+Utility.getLocalTime()+";"+Utility.getLocalDate()+"\r\n", true);
				}
				sendPanicMessage();	
			}			
		});
        
		btn_dialContact = (Button)findViewById(R.id.btn_DialContact);
		btn_dialContact.setOnClickListener(new View.OnClickListener(){	
            public void onClick	(View v) {
            	btn_dialContact.startAnimation(buttonClick);
            	  // With geofencing on, a call needs a GPS status other than "V" and a position
            	  // inside the zone. Either failure only shows a warning dialog. With geofencing
            	  // off, the press goes straight to the confirmation dialog.
            	  if(GTConstants.isGeoFence){
            		  if(GTConstants.locationInfoDTO.getGpsStatus().equals("V")){	// Must have GPS Signal
						  okonlyDialog("Warning", "Call cannot be placed. You must have GPS signal.");
                      }
					  else{
						if(Utility.isInsideGeofence(PanicScreen.this, String.valueOf(GTConstants.locationInfoDTO.getLatitude()), String.valueOf(GTConstants.locationInfoDTO.getLongitude()))){
						  	dialContactNumber();
						}
						else{
							okonlyDialog("Warning", "Call cannot be placed. You are outside GPS calling zone");
						}
                      }
                 }
				 else{
					dialContactNumber();
                 }
            }
        });
		
    }
    
    public void onBackPressed(){
    	super.onBackPressed();
    }
	
    /**
     * Fills the contacts spinner from the contacts database, falling back
     * to the phone's own contacts when the database has none
     */
    private void initializeSpinnerControl(){
    	List<String> SpinnerArray =  new ArrayList<String>();
    	List<String> phoneNumberArray =  new ArrayList<String>();
	    Cursor c = null;
	    String contactName = null;
	        
		contacts_spinner.setSelection(0);
		try{
			contactsDataBase contactsDB= new contactsDataBase(this);
			contactsDB.open();
			c = contactsDB.getAllRecords();
			if (c != null) {
				if (c.moveToFirst()) {
					// Display names join columns 2, 3 and 1, in that order, with spaces, skipping
					// any column equal to "NA" ignoring case. For example "Ann", "NA", "Lee" gives
					// "Ann Lee". A row with all three set to "NA" is left out, and column 4
					// supplies the number.
					for(int i = 0; i<c.getCount(); i++){
						contactName = null;
						if(!c.getString(2).equalsIgnoreCase("NA")){
							contactName = c.getString(2);}
						if(!c.getString(3).equalsIgnoreCase("NA")){
							contactName = (contactName == null ? "" : contactName+ " ") + c.getString(3);}
						if(!c.getString(1).equalsIgnoreCase("NA")){
							contactName = (contactName == null ? "" : contactName+ " ") +c.getString(1);}
						if(contactName != null){
							SpinnerArray.add(contactName);
							phoneNumberArray.add(c.getString(4));}
						c.moveToNext();
					}
				}
				c.close();
			}
			contactsDB.close();
		}catch(Exception e){
			if (c != null) c.close();
			Toast.makeText(this, "Error: " + e,Toast.LENGTH_SHORT).show();
		}
		
		// The phone's contacts are used only when the database gave no names, which includes a
		// failed read. Entries without a number are skipped, and an entry without a name is shown
		// by its number.
		if(SpinnerArray.size()==0){
			try{	
		    	Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		    				null, null, null, null); 
		    	while (phones!=null&&phones.moveToNext()) 
		    	{ 
		    		String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 
		    		String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
		    		if (name == null) name = "";
		    		if (phoneNumber == null) phoneNumber = "";
		    		if(name.length()>0&&phoneNumber.length()>0){
		    			SpinnerArray.add(name); 
		    			phoneNumberArray.add(phoneNumber);
		    		}else if(name.length()==0&&phoneNumber.length()>0){
		    			SpinnerArray.add(phoneNumber); 
		    			phoneNumberArray.add(phoneNumber);
		    		} 
		        }
				if (phones != null) 
		    		phones.close();
		    	}
		    	catch(Exception e){
		    		Toast.makeText(this, "Error reading from contacts", Toast.LENGTH_LONG).show();}
		}

           // When both sources are empty the spinner has no items, so dialName and dialNumber stay
           // empty strings.
           ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  R.layout.spinner_text, SpinnerArray);
           adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           contacts_spinner.setAdapter(adapter);
           contacts_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           	public void onItemSelected(AdapterView<?> parent, View view, int position,  long id) {
				
           		
           		// position indexes phoneNumberArray because both lists were filled in step. The
           		// panic button sets number too, so a contact call takes dialNumber.
           		dialNumber = phoneNumberArray.get(position);
           		dialName= contacts_spinner.getSelectedItem().toString();
           		
           	}
			 public void onNothingSelected(AdapterView<?> arg0){
				 Toast.makeText(PanicScreen.this,"Please select an Item ",Toast.LENGTH_LONG).show();
			 }
			 
           }); 
    }
    
    /**
     * Method to make a call to the number specified
     * 
     */
    protected void makeACall() {
    	// This dials whatever number currently holds. ACTION_CALL places the call without further
    	// confirmation and throws SecurityException when the call permission is missing, which is
    	// reported here as a toast.
    	try {
    		Intent call_intent = new Intent(Intent.ACTION_CALL);
			call_intent.setData(Uri.parse("tel:" + number));
			startActivity(call_intent);
		}catch (SecurityException e) {
			Toast.makeText(this, "You must set permission for this action! ",Toast.LENGTH_LONG).show();
		}
	}
    /**
     * Function that displays dialog box 
     */
    private void okonlyDialog(String title, String message){
    	// The dialog is only informational; its OK button just dismisses it.
    	AlertDialog.Builder dialog = new AlertDialog.Builder(PanicScreen.this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.show();
	}
    
    private void dialContactNumber(){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(PanicScreen.this);
		dialog.setTitle("Info");
		dialog.setMessage("Call " + dialName + "?");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Code 90 marks a contact call, where the panic path uses 91. The message is built
				// on the UI thread before the worker starts.
				messageUDP =  Utility.getHeaderMessage("$GM", "90");
				number = dialNumber;
				Thread newThread = new Thread(){
		    		     public void run () {
		    				// The worker polls Utility.isTransmitBusy every 100 ms and sends once
		    				// the transmitter is free, so any waiting happens off the UI thread.
		    				// makeACall below runs without waiting for the send.
		    				Looper.prepare();
		    				while(Utility.isTransmitBusy()){
		    					Utility.Sleep(100);}
		    				Utility.sendDataToServer(PanicScreen.this, messageUDP,false,false,true);
		    	   		} 
		    	 };
		    	 newThread.start();
		    	 ToastMessage.displayToastFromResource(PanicScreen.this,3,Gravity.CENTER,(ViewGroup) findViewById(R.id.toast_layout_root));
				makeACall();
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.show();
    }
    
    /**
     * Asks for confirmation, then sends the panic message to the server and places the call
     */
    private void sendPanicMessage() {
    	// The button handler has already set number to the panic number, so the prompt names the
    	// number that will be dialled.
    	String message="Do you want to make a Panic call to "+ number;
    	AlertDialog.Builder dialog = new AlertDialog.Builder(PanicScreen.this);
		dialog.setTitle("Info");
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Sending panic message to server
				messageUDP =  Utility.getHeaderMessage("$GM", "91");
				Thread newThread = new Thread(){
		    		     public void run () {
		    				Looper.prepare();
		    				while(Utility.isTransmitBusy()){
		    					Utility.Sleep(100);}
		    				Utility.sendDataToServer(PanicScreen.this, messageUDP,false,false,true);
		    	   		} 
		    	 };
		    	 newThread.start();
		    	 ToastMessage.displayToastFromResource(PanicScreen.this,3,Gravity.CENTER,(ViewGroup) findViewById(R.id.toast_layout_root));
				makeACall();
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.show();
	}
}
