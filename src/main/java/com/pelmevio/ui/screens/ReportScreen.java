/*
 * Runs a step-by-step report form. Incident and parking reports load field definitions into
 * incidentFieldsArray, with answers in the parallel replyFieldsArray, from a database record, a
 * resource array, traffic.trf or a saved .ird file; the "Activity Report" banner instead shows a
 * single name-and-activity form. Back and next/done call updateField to store the visible widget's
 * answer at field_number, then setDisplayField to choose the widget from the next definition's
 * marker. On done, showSendSave either sends via saveReport or saves via saveIncidentReport, whose
 * layout getreportfromFile reads back. Shared state lives in instance fields and GTConstants
 * statics such as report_name, new_report and isSignature.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.db.autoMakeModelDB;
import com.pelmevio.db.incidentReportDataBase;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportScreen extends Activity{
	
	EditText activity_text,dataField;
	TextView user_Name,current_time,current_date,incidentType,promptText;
	Button btn_cancel,btn_sendReport,btn_back,btn_nextdone;
	RadioGroup radioYesNo;
	RadioButton radioYes,radioNo;
	/**
	 * Set true by saveReport and by the DMV branch of showSendSave. While it is false,
	 * onBackPressed on an incident or parking report asks before exiting, and the wait loops in
	 * the send paths keep spinning.
	 */
	boolean dataSaved=false;
	/**
	 * Time of the last accepted touch on dataField. Touches less than 1000 ms apart are ignored,
	 * so one tap does not open a picker twice.
	 */
	private long mLastClickTime = 0;
	Spinner stateSpinner;
	/**
	 * Report title from the launching intent. "Activity Report" selects the reportscreen layout,
	 * and onResume and onBackPressed also branch on it.
	 */
	String bannerstring="";
	/**
	 * Progress dialog shown while a report is being saved; the Exit button of the leave-warning
	 * dismisses it.
	 */
	Dialog pdialog;
	/**
	 * report_type becomes "1" for activity reports and goes to Utility.getReportMessage. ID starts
	 * as "00000000" and is replaced from a database record, the traffic source or a saved file;
	 * the value "*DMV*" makes showSendSave send a lookup instead. photoTitle and photoDescription
	 * fall back to "NA" and are reset after each photo entry.
	 */
	String messageUDP = "", stringState = "--",report_type = "-1",incidentDescription = "",incidentCode="",incidentName = "",
			appVersion = GTConstants.version,ID="00000000",photoTitle = "NA",photoDescription = "NA",licenseNumber="";
	/**
	 * fileVersion is written as the first line of every .ird file. getreportfromFile treats a
	 * first line containing '.' as this version string, and reads appVersion and ID after it when
	 * Utility.getVersionInt gives more than 100.
	 */
	String signaturefileName = "",fileVersion = "1.2.0";
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	private static final int ACTIVITY_SELECT_IMAGE = 120;
	/**
	 * statesLoaded marks that the spinner holds the StateList resource, so updateField copies the
	 * choice into state once and then clears the flag. makeLoaded marks a car-make list, so each
	 * selection also sets carMake for a later model field.
	 */
	boolean statesLoaded = false,makeLoaded=false;
	/**
	 * Index of the field on screen, shared by incidentFieldsArray and replyFieldsArray; parseQA
	 * holds the same field at field_number+1.
	 */
	int field_number = 0;
	String CRLF = "\r\n";
	/**
	 * incidentFieldsArray holds each field's prompt with its marker, and replyFieldsArray the
	 * answer at the same index. selectedphotoArray holds one "name;rotation;title;description"
	 * entry per attached photo, and mediaList collects local photo paths.
	 */
	ArrayList<String> incidentFieldsArray,mediaList,replyFieldsArray,selectedphotoArray;
	/**
	 * Set only when a report is reopened from a file. createsavedreportfileName then reuses its
	 * name, and deleteFileDialog can delete it.
	 */
	File fromfilefileName;
	PreferenceDB preferenceDB;
	/**
	 * Timestamp of the report, taken when the activity object is built. For activity reports,
	 * onCreate, onResume and clear_data refresh it.
	 */
	String sTime = Utility.getLocalTime(), sDate = Utility.getLocalDate();
	/**
	 * sendReport turns false once Save is chosen, so onBackPressed leaves without the warning.
	 * trafficModule marks a parking report, and fromFile a report reopened from a saved file.
	 */
	boolean bincidentReport=false,sendReport=true,fromFile=false,trafficModule = false;
	Intent 	galleryIntent = null, cameraIntent = null;
	/**
	 * Full path the camera writes to; snapPhoto sets it and onActivityResult reads it back.
	 */
	String snapfileName ="";
	int selectedCodePosition = -1;
	/**
	 * Index 0 is the report title. Indexes 1 onward hold raw field definitions with their option
	 * suffixes, which initialiseStateSpinner still needs. A length of one means only the title
	 * placeholder is set.
	 */
	String[] parseQA = new String[1];
	/**
	 * state takes the chosen value from a StateList spinner and, together with licenseNumber, is
	 * recorded through Utility.updatetrafficViolations. carMake feeds the model list of a later
	 * make/model spinner.
	 */
	String state="",carMake="";
	/**
	 * Location chosen in showLocationDialog. When it is empty, saveReport falls back to the GPS
	 * fix or NA; the entry "GPS" also asks for the fix.
	 */
	String customLocation="";
    int hour=-1,minute=-1;
    int id = 0;
    
	/**
	 * Blink animation, set up in onCreate and played on the activity form's buttons.
	 */
	final Animation buttonClick = new AlphaAnimation(1.0f, 0.0f);
	////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////O N C R E A T E /////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState); 
			preferenceDB = new PreferenceDB(this);
			// View.generateViewId exists only from API 17 on, so older devices keep id at 0.
			if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
				id = View.generateViewId();	
			}	

			incidentFieldsArray = new ArrayList<String>();
			replyFieldsArray 	= new ArrayList<String>();
			mediaList 			= new ArrayList<String>();
			selectedphotoArray  = new ArrayList<String>();
			// Title placeholder that getreportfromFile overwrites. onCreate treats a longer array
			// as a file that carried its own parseQA.
			parseQA[0] = "Incident Report";
			// Keyboard hidden until forced to
			this.getWindow().setSoftInputMode(	
				      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			// Fades the button out over 50 ms and, with one reverse repeat, back in again, so a
			// press flashes it for about 100 ms.
			buttonClick.setDuration(50);
			buttonClick.setInterpolator(new LinearInterpolator());
			buttonClick.setRepeatCount(1);
			buttonClick.setRepeatMode(Animation.REVERSE);
			
			//Receive the bundle from previous intent
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// The "name" extra has the form "name:code" and is split at ':'. The default
				// "custom:000000" gives incidentName "custom" and incidentCode "000000".
				selectedCodePosition = extras.getInt("itemNum", -1);
				incidentName = extras.getString("name","custom:000000"); 
				String[] tempParse = incidentName.split(":");
				incidentName = tempParse[0];
				incidentCode = tempParse[1];
				
				// There are three sources: a parking report, a report reopened from a saved file,
				// or a fresh report whose type text decides whether it is an incident report.
				if(extras.getString("traffic").equalsIgnoreCase("yes")) {
					trafficModule = true;
					bincidentReport = false;
					bannerstring = extras.getString("type");
					incidentDescription = extras.getString("incident");
				} else {
					if(extras.getString("fromFile").equalsIgnoreCase("yes")) {
						fromFile = true;
						bincidentReport = true;
						incidentDescription = extras.getString("incident");
						bannerstring = extras.getString("type");
						// Fills fields, replies, photos and possibly parseQA from the file before
						// any view exists. If parseQA grew past the placeholder, its title
						// replaces the banner text.
						getreportfromFile(extras.getString("fileName"));
						if(parseQA.length > 1){
							bannerstring = parseQA[0];
						}
					} else {
						bannerstring = extras.getString("type");
						// Only a type equal to "Incident Report", ignoring case, uses the stepped
						// form. "Activity Report" falls through to the form built further down.
						bincidentReport = bannerstring.equalsIgnoreCase("Incident Report")?true:false;
						incidentDescription = extras.getString("incident");
					}
				}			
			}						
			
			/////////////////////////////////////////////////////////////////////////////////////////
			///////////////FILE FROM SDCARD OR INCIDENT REPORT SCREEN////////////////////////////////
			/////////////////////////////////////////////////////////////////////////////////////////
			if(bincidentReport||trafficModule) {	
				// The text field, the yes/no radio group and the spinner overlap in one layout;
				// setDisplayField shows the one that fits the current field.
				setContentView(R.layout.incident_report);
				//BANNER TEXT
				TextView banner = (TextView) findViewById(R.id.bannerText);
				banner.setTextColor(Color.WHITE);
				banner.setText(bannerstring);
				//INCIDENT NAME - MULTIPLE TYPES OF INCIDENTS
				incidentType = (TextView) findViewById(R.id.incidentTypeText);
				incidentType.setText(incidentDescription);
				incidentType.setTextColor(Color.WHITE);
				//RADIO BUTTON YES NO
				radioYesNo = (RadioGroup)findViewById(R.id.radioYesNo);
				radioYes = (RadioButton) findViewById(R.id.radioYes);
				radioNo = (RadioButton) findViewById(R.id.radioNo);
				//EDIT TEXT 
				dataField = (EditText)findViewById(R.id.dataField);
				dataField.setTextColor(Color.WHITE);
				//BUTTONS
				btn_back = (Button) findViewById(R.id.btn_back);
				btn_nextdone = (Button) findViewById(R.id.btn_next_done);
				//SPINNER
				stateSpinner = (Spinner) findViewById(R.id.spinner_state);
				stateSpinner.setVisibility(View.INVISIBLE);
				//SET DEFAULT VISIBILITY
				btn_back.setVisibility(View.INVISIBLE);
				radioYesNo.setVisibility(View.INVISIBLE);	
				dataField.bringToFront();
				dataField.setHint("N/A");
	
				
				// A reopened report already has its fields, replies and signature flag from the
				// file. Only a fresh report clears the flag and loads definitions.
				if(!fromFile)	{
					GTConstants.isSignature = false;
					incidentReportDataBase irdatabase = new  incidentReportDataBase(this);					
					if(bincidentReport) {
							irdatabase.open();
							// Column 4 of the matched record holds the colon-separated field
							// definitions, and column 1 holds the title. For example, definitions
							// "!@Name:Hurt? *Y/N:Car*D/D-Sedan-Van:AB12" give parseQA = [title,
							// "!@Name", "Hurt? *Y/N", "Car*D/D-Sedan-Van", "AB12"]: three fields
							// and ID "AB12".
							Cursor c = irdatabase.getRecordByValue(2, incidentName);
							if((c!= null)&&(c.moveToFirst()==true)) { 
								String[] temp = c.getString(4).split(":");
								parseQA = new String[temp.length+1]; 
								parseQA[0] = c.getString(1);
								for(int k=1;k<(temp.length+1);k++) {
									parseQA[k] = temp[k-1];
								}
								
								banner.setText(c.getString(1));				
								// Every entry except the last becomes a field; the last one is the
								// report ID.
								for(int i=1;i<parseQA.length;i++) {								
									if(i != (parseQA.length -1)) { 
										// A "!@" prefix pre-fills the answer with the reporter's
										// name and is stripped from the prompt. substring(0, 2)
										// needs at least two characters in each definition.
										if(parseQA[i].substring(0, 2).equals("!@")){
											parseQA[i] = parseQA[i].substring(2);
											replyFieldsArray.add(GTConstants.report_name);
										} else {
											replyFieldsArray.add(""); 
										}
										// Drop-down, plate and date-picker definitions are cut
										// just after the first '*' plus its three marker
										// characters, so "Car*D/D-Sedan-Van" becomes "Car*D/D"
										// while the options stay in parseQA[i]. Yes/no, check-box
										// and time definitions keep their full text, which
										// ischeckBox needs for its options.
										if(	!parseQA[i].contains("*D/D")&&
											!parseQA[i].contains("*L/L")&&
											!parseQA[i].contains("*D/P"))
											 incidentFieldsArray.add(parseQA[i]);
										else
											incidentFieldsArray.add(parseQA[i].substring(0, (parseQA[i].indexOf("*")+4)));
									} else {
										ID = parseQA[i];
									}
								}					
							} else { 
								// No record matched. The ID is the last colon-separated part of
								// column 1; "default", or any read failure such as a null or empty
								// cursor, gives "00000000".
								try {
									String[] temp = c.getString(1).split(":");
									ID = temp[temp.length -1];
									if(ID.equals("default")) ID = "00000000";
								} catch(Exception e){
									ID = "00000000";
								}
								
								// The incident_fields resource starts with the field count n,
								// followed by n definitions; only the first field gets the
								// reporter's name.
								int num_fields = Integer.parseInt(getResources().getStringArray(R.array.incident_fields)[0]);
								for(int i=1;i<(num_fields+1);i++) {
									incidentFieldsArray.add(getResources().getStringArray(R.array.incident_fields)[i]);
									if(i==1)
									replyFieldsArray.add(GTConstants.report_name);
									else
									replyFieldsArray.add("");
								}							
							}	
							if(c != null) c.close();
							irdatabase.close();
					}
				}
				
				// traffic.trf and the traffic_fields resource share one layout: a count n, then n
				// definitions, then the ID. For example "2,Plate*L/L,State*D/D,XYZ" gives ID
				// "XYZ". The loop leaves i at n+1, which is where the ID sits. A parking report
				// reloaded from file already has its fields and replies, so it skips this.
				if(trafficModule && !fromFile) { 
					String[] parse;
					int num_fields,i;
					if(Utility.isfileExists(GTConstants.documentfileFolder+"traffic.trf")) {
						parse = Utility.read_from_file(this,GTConstants.documentfileFolder+"traffic.trf",false).split(",");
						num_fields = Integer.parseInt(parse[0]);
						parseQA = new String[num_fields+1];
						for(i = 1;i< (num_fields+1);i++) {
							parseQA[i]=parse[i];
						}
						ID = parse[i];
					} else {
						num_fields = Integer.parseInt(getResources().getStringArray(R.array.traffic_fields)[0]);
						parseQA = new String[num_fields+1]; 
						for(i = 1;i < (num_fields+1);i++) {
							parseQA[i] = getResources().getStringArray(R.array.traffic_fields)[i];
						}	
						ID = getResources().getStringArray(R.array.traffic_fields)[i];						
					}
					parseQA[0] = "Parking Violation Report";					
					for(i = 1;i < (num_fields+1);i++) {
						if(parseQA[i].substring(0, 2).equals("!@")){
							parseQA[i] = parseQA[i].substring(2);
							replyFieldsArray.add(GTConstants.report_name);
						} else 
							replyFieldsArray.add("");
						
						
						if(!parseQA[i].contains("*D/D")&&
								!parseQA[i].contains("*L/L")&&
								!parseQA[i].contains("*D/P"))
							incidentFieldsArray.add(parseQA[i]);
						else
							incidentFieldsArray.add(parseQA[i].substring(0, (parseQA[i].indexOf("*")+4)));
						 
					}
						
				}	
				
				// Touching the text field reopens the date or time picker for fields of that kind.
				// Returning false lets the EditText handle the touch as usual.
				dataField.setOnTouchListener(new View.OnTouchListener() {
			      @Override 
			      public boolean onTouch(View v, MotionEvent event){								

			    	  if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
				            return false;
				      }
				      mLastClickTime = SystemClock.elapsedRealtime();
			    	  
			    	  if(isDatePicker(incidentFieldsArray.get(field_number))) {
			    	      showDatePicker();
			    	  }  
			    	  
			    	  if(isTimePicker(incidentFieldsArray.get(field_number))) {
			    			showTimePicker();
			    	  } 

			    	  return false; 
			       } 
			     }); 
				
				promptText = (TextView)findViewById(R.id.promptText); 
				field_number = 0;		
				setDisplayField();	
				
				// A report with a single field shows the done image straight away.
				if(field_number == (incidentFieldsArray.size()-1)) {
					btn_nextdone.setBackgroundResource(R.drawable.done_btn);
				}	
				// Must follow setDisplayField, since the keyboard is chosen from the prompt text
				// that setDisplayField just set.
				setkeyboardandView();
				 
				// Yes on a prompt containing "Photo" offers snap or select. Yes on a "Signature"
				// prompt opens SignatureScreen with a new file name. No on a signature prompt
				// clears GTConstants.isSignature.
				radioYesNo.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener() { 
				 @Override
				 public void onCheckedChanged(
						 RadioGroup group, int checkedId) {
 
					 if(checkedId == radioNo.getId()) {
						 if(promptText.getText().toString().contains("Signature"))
							 GTConstants.isSignature = false;
					 }
					 
					 if(checkedId == radioYes.getId()){
						 if(promptText.getText().toString().contains("Photo")){
						 //GET THE FILE NAME AND CALL NEW INTENT
							 try {
									AlertDialog.Builder dialog = new AlertDialog.Builder(ReportScreen.this);
						 			dialog.setTitle("Photos");
						 			dialog.setMessage("Select or take a photo?");
							 		dialog.setPositiveButton("Snap", new DialogInterface.OnClickListener() {
						                @Override 
						                public void onClick(DialogInterface dialog, int which) { 
						                	snapPhoto();
						                }
						 			});  
						 			dialog.setNeutralButton("Select", new DialogInterface.OnClickListener() {
						                @Override 
						                public void onClick(DialogInterface dialog, int which) {
						                	openGallery();
						                }
						 			});
							 		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						                @Override 
						                public void onClick(DialogInterface dialog, int which) {
						                	//do nothing
						                }
						 			});
							 		dialog.show();
							 }  catch(Exception e){
								 Toast.makeText(getApplicationContext(), "error: "+ e, Toast.LENGTH_LONG).show();
							 }
						 }  
					
						 if(promptText.getText().toString().contains("Signature")) {
							// The name is kept so that saveReport and saveIncidentReport can list
							// it once GTConstants.isSignature is set.
							signaturefileName= Utility.createSignatureFileName(); 
							Intent intent = new Intent();
							intent.setClass(ReportScreen.this, SignatureScreen.class);
							intent.putExtra("file_name",signaturefileName); 
							startActivity(intent); 
						 }
					 }
				 }
				});
				
				btn_back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Cleared so that a selection on the next spinner only updates carMake if
						// initialiseStateSpinner loads a make list again.
						makeLoaded = false;
						// Stores the visible answer before field_number changes; skipping this
						// step would lose the entry.
						updateField();															
						if(field_number > 0 && field_number <= (incidentFieldsArray.size()-1)) {
							// Leaving the last field turns the done image back into next.
							if(field_number == (incidentFieldsArray.size()-1)){
								btn_nextdone.setBackgroundResource(R.drawable.next_btn);
							}													
							field_number--;
							setDisplayField();																		
						} 	
						
						setkeyboardandView();
												
						if(field_number==0) {
							btn_back.setVisibility(View.INVISIBLE);
						}
					}
				});
				
				// Advances one field and switches to the done image on the last one. On the last
				// field it finishes the report instead.
				btn_nextdone.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {	
						makeLoaded = false;
						updateField();
						if(field_number< (incidentFieldsArray.size()-1)){ 
							field_number++;
							btn_back.setVisibility(View.VISIBLE);							
							setDisplayField();
							setkeyboardandView();
							if(field_number == (incidentFieldsArray.size()-1)){
								btn_nextdone.setBackgroundResource(R.drawable.done_btn);
							}
						} else  {
							//DONE
							if(!Utility.deviceRegistered()) {
								onBackPressed();
							} else {
								if (bincidentReport) {
									showSendSave();
								}
																
								if (trafficModule) {
									// A plate of at least two characters is required. The plate is
									// recorded with the chosen state and sent from a worker thread
									// with sendCodeToDatabase(true), and then the send/save choice
									// is shown.
									if(licenseNumber.length()>1){
										Utility.updatetrafficViolations(ReportScreen.this,state,licenseNumber);
										Thread newThread = new Thread() {
						  		            @Override
						  		            public void run() {
						  		                // Gives the worker thread a Looper, which Android
						  		                // needs before code on that thread can create a
						  		                // Handler.
						  		                Looper.prepare();
						  		                sendCodeToDatabase(true); 
						  		            }
						  		        }; 				
						  		        newThread.start();
										showSendSave();
									} else {
										Utility.OKOnly(ReportScreen.this,"Warning","License Plate # Required!");
									}
								}
								
							}
						}	
					}
				});
				
			}  
			 
		// Runs independently of the block above: an "Activity Report" title rebuilds the screen as
		// a single name-and-activity form.
		if(bannerstring.equals("Activity Report")) {
			
			setContentView(R.layout.reportscreen);
			user_Name = (TextView)findViewById(R.id.editName1);
			user_Name.setTextColor(Color.WHITE);
			current_time = (TextView)findViewById(R.id.editTime1);
			current_date = (TextView)findViewById(R.id.editDate1);
			activity_text = (EditText)findViewById(R.id.editActivity1);
			activity_text.setTextColor(Color.WHITE);
			activity_text.setText(GTConstants.report_activity);
			current_time.setEnabled(false);
			current_date.setEnabled(false);
			user_Name.setEnabled(false);		
			
			btn_sendReport =(Button)findViewById(R.id.send_report1);
			btn_cancel = (Button)findViewById(R.id.cancel_report1);

			TextView banner = (TextView) findViewById(R.id.bannerText1);
			banner.setText(bannerstring);
			
			user_Name.setText(GTConstants.report_name);
			
			// A fresh report keeps the timestamps taken when the screen object was built and just
			// clears the flag; otherwise time and date are read again.
			if(GTConstants.new_report) {
	        	GTConstants.new_report = false;    	
			} else {
		    	sTime = Utility.getLocalTime();
		    	sDate = Utility.getLocalDate(); 
			}
			current_time.setText("Time: "+sTime);			
			current_date.setText("Date: "+sDate);
			
			// Focus goes to the name when none is stored yet, otherwise to the activity text.
			if(GTConstants.report_name.length() == 0)
				user_Name.requestFocus();
			else
				activity_text.requestFocus();
			
			report_type = "1";

			btn_sendReport.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	btn_sendReport.startAnimation(buttonClick);
	                	// save_data stores the form into GTConstants and the "userName"
	                	// preference, but only once a focus listener has cleared new_report.
	                	save_data();
	                	// The message to the server is built and sent off the UI thread, since
	                	// sendCodeToDatabase waits for the transmitter to be free.
	                	Thread newThread = new Thread() {
			  	            @Override
			  	            public void run() {
			  	                Looper.prepare();
			  	                sendCodeToDatabase(false); 
			  	            }
	                	};
		  		        newThread.start();
						try {
							// Appends the activity line to the daily log file and sets dataSaved.
							saveReport();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "Error: "+ e, Toast.LENGTH_SHORT).show();
						}
						// Waits at most until a 2000 ms timer flag, completed file access or
						// dataSaved. saveReport sets dataSaved before returning unless it threw,
						// so the loop normally ends at once.
						Utility.initializeGeneralTimer(2000);   
	                	if(!GTConstants.new_report) { 
	                		while((!dataSaved) && (!Utility.getgeneraltimerFlag())&& (!Utility.fileAccessComplete())) {};
	                	}	 
						Utility.setUploadAvailable();	

						// Resets the stored activity and timestamps and marks the next report as
						// new before leaving.
						clear_data();
						onBackPressed();
	                }
	        });

	    	btn_cancel.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	btn_cancel.startAnimation(buttonClick);
	                	onBackPressed();
	                }
	        });
			
	        // Entering either field clears GTConstants.new_report, which is what lets save_data
	        // store the form on send.
	        user_Name.setOnFocusChangeListener(new OnFocusChangeListener() {				
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						GTConstants.new_report = false;
					}					
				}
			});
	                
	        activity_text.setOnFocusChangeListener(new OnFocusChangeListener() {				
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						GTConstants.new_report = false;
					}					
				}
			});
        
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
			
			// Incident reports open the recipient and location choosers when those lists are set
			// up; both can appear.
			if(bincidentReport) {
				if (Utility.isRcptList(this)) {
					showSelectRecptDialog();	
				}
				if (Utility.isCustLocList(this)) {
					showLocationDialog();	
				} 
			}


	    }
		
		/////////////////////////////////////////////////////////////////////////////////////////////
		///////////////////////S H O W  L O C A T I O N  D I A L O G////////////////////////////////
		/////////////////////////////////////////////////////////////////////////////////////////////
		private void showLocationDialog() {
			// The dialog cannot be cancelled, so a location must be picked. The pick is stored for
			// saveReport and, unless recipients are chosen separately, replaces the e-mail list
			// with that location's delivery address.
			final String[] locations = Utility.getLocationNames(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Select a Location");
			builder.setItems(locations, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int location) {
					// The 'location' argument contains the index position
					// of the selected item
					customLocation = locations[location];
					if (!GTConstants.isSelectRecipient) {
						GTConstants.rcptEmailList = Utility.getDeliveryAddress(ReportScreen.this,customLocation);
					}
				}
			});
			builder.show();
		}
		/////////////////////////////////////////////////////////////////////////////////////////////
		///////////////////////S H O W  S E L E C T  R E C I P I E N T ////////////////////////////////
		/////////////////////////////////////////////////////////////////////////////////////////////
		public void showSelectRecptDialog() {
			// Names and addresses are read as parallel lists, so a checked index picks the address
			// at the same position.
			final CharSequence[] items = Utility.getDeliveryRecipientNames(this);
			final List<String> deliveryAddress = Utility.getDeliveryRecipientAddress(this);
			
			// arraylist to keep the list items
			final ArrayList<String> selectedItems = new ArrayList<String>();
			final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Select Recipients")
					.setMultiChoiceItems(items, null,
							new DialogInterface.OnMultiChoiceClickListener() {
								// indexSelected contains the index
								// of the item
								@Override
								public void onClick(DialogInterface dialog,
										int indexSelected, boolean isChecked) {
									// Checked addresses are kept in click order; unchecking
									// removes the matching address.
									if (isChecked) {
										// if the user checked the item,
										// add it to the selected items
										selectedItems.add(deliveryAddress
												.get(indexSelected));
									} else if (selectedItems
											.contains(deliveryAddress.get(indexSelected))) {
										// else if the item is unchecked and already selected,
										// remove it from the selected items
										selectedItems
												.remove(deliveryAddress
														.get(indexSelected));
									}
								}
							}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									// OK joins the picks with '&': "a@x" and "b@y" give
									// "a@x&b@y&", which is trimmed to "a@x&b@y". No picks give an
									// empty list, which saveReport passes over because it needs
									// more than 7 characters.
									GTConstants.rcptEmailList = "";
									// loop through selected items
									for (int i = 0; i < selectedItems.size(); i++) {
										GTConstants.rcptEmailList += selectedItems.get(i) + "&";
									}
									if (selectedItems.size() > 0) {
										// remove last & from email list
										GTConstants.rcptEmailList = GTConstants.rcptEmailList.substring(0, GTConstants.rcptEmailList.length()-1);
									}
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								// Cancel leaves GTConstants.rcptEmailList unchanged.
								@Override
								public void onClick(DialogInterface dialog,
										int which) { 
									
								}
							}).create();
					dialog.show();
	    }	

		/////////////////////////////////////////////////////////////////////////////////////////////
		/////////////////////SET KEYBOARD AND VIEW CHANGE FOR INSTRUCTIONS//////////////////////////
		/////////////////////////////////////////////////////////////////////////////////////////////		
		private void setkeyboardandView() {
			//Set the KeyPad type
			if(promptText.getText().toString().contains("Time"))
				dataField.setInputType(InputType.TYPE_CLASS_DATETIME);
			else
			if(promptText.getText().toString().contains("License"))
				dataField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			else
				dataField.setInputType(InputType.TYPE_CLASS_TEXT);
			// A prompt containing "Time" gets a date/time keyboard, "License" gets capitals, and
			// anything else gets text. A prompt ending in a space then stays on one line.
			// Otherwise the input type is replaced by the multi-line flag alone and up to 10 lines
			// show. Because yesNoString drops the last four characters, "Hurt? *Y/N" yields "Hurt?
			// ", which stays single-line.
			if(promptText.getText().toString().charAt(promptText.getText().length() -1) == ' ')
				dataField.setSingleLine(true);
			else {
				dataField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				dataField.setSingleLine(false);
				dataField.setMaxLines(10);
			}
		}					
		
		
		@Override
	    public void onResume() {
			// Coming back from SignatureScreen with GTConstants.isSignature still false puts the
			// signature question back on No.
			if(!bannerstring.equals("Activity Report")) {
				if(promptText.getText().toString().contains("Signature") && (!GTConstants.isSignature)) {
					radioNo.setChecked(true);
					radioYes.setChecked(false);
				}
			}
			// A new activity report shows the current time and date each time the screen resumes.
			if(GTConstants.new_report && bannerstring.equals("Activity Report")) {
				sTime = Utility.getLocalTime();
		    	sDate = Utility.getLocalDate();			
				current_time.setText("Time: "+sTime);			
				current_date.setText("Date: "+sDate);
			}	
			super.onResume();
		}
		
	    @Override
	    public void onBackPressed() {
	        // The warning appears only for incident or parking reports that are not yet saved or
	        // sent, and not while the Save button is saving.
	        if ((bincidentReport||trafficModule) && (!dataSaved) && sendReport) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ReportScreen.this);
	 			dialog.setTitle("Warning");
	 			dialog.setMessage("Are you sure you want to exit?\r\n"+ 
	 									   "By exiting now you will lose your report!\r\n");
		 			dialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {	 			
		 				@Override 
		 				public void onClick(DialogInterface dialog, int which) {
		 					// Exit stores the reporter's name in preferences before leaving.
		 					if (sendReport) {
		 						if (bincidentReport) {
		 							save_incident_data();
		 						} else {
		 							save_data();
		 						}
		 					}
		 					if (pdialog != null) {
		 						pdialog.dismiss();
		 					}
		 					ReportScreen.super.onBackPressed();
		 				}
		 			});  
	 			dialog.setNeutralButton("Send/Save", new DialogInterface.OnClickListener() {
	 				@Override 
	 				public void onClick(DialogInterface dialog, int which) {	 				
	 					// performClick commits the current answer and advances, or runs the done
	 					// path on the last field, before the send/save choice is shown.
	 					btn_nextdone.performClick();
	 					showSendSave();	 					
	 				}
	 			});	 				 			
		 		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		 			@Override 
		 			public void onClick(DialogInterface dialog, int which) {
		 				//do nothing
		 			}
		 		});
	 		dialog.show();
	 	} else{ 
	 			super.onBackPressed();
	 	}
	    }
		
		/**
		 * Offers one item, id 0, which onOptionsItemSelected handles.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			menu.add(Menu.FIRST, 0,0,"Restore default preferences");
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			// Handle item selection
			boolean ret = true;
			
			switch(item.getItemId())
			{
			case 0:
				
				//restore DEFAULT preferences
				restoredefaultPreferences();
				break;
				
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			} 
			return ret;
		}
		
		
		private void restoredefaultPreferences()
		{
			// Resets only the reportEmailPref entry of the "GTPrefs" preferences; commit writes it
			// before the toast appears.
			SharedPreferences settings = getSharedPreferences("GTPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("reportEmailPref", "NOT checked");

			editor.commit();
			Toast.makeText(getApplicationContext(), "Default preferences restored", Toast.LENGTH_LONG).show();
			
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		/////////////////////////SPINNER////////////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////
		private void initialiseStateSpinner() {
			// Spinner Drop down elements
			List<String> SpinnerArray = new ArrayList<String>();
			String[] parse; 
			
			// Options come from the full definition at parseQA[field_number+1], one place after
			// the field because index 0 is the title. A '-' list such as "Car*D/D-Sedan-Van" gives
			// Sedan and Van. "~name" reads a comma list from that file in documentfileFolder,
			// "^ADB:make" or "^ADB:model" queries autoMakeModelDB, and anything else loads
			// StateList. Only the first field, or any parking field, may use the file, database or
			// state sources.
			if((field_number==0)||(trafficModule)) {
				if(parseQA[field_number+1].contains("-")) {
					parse = parseQA[field_number+1].split("-");				
					for(int i=1;i<parse.length;i++){
						SpinnerArray.add(parse[i]);
					}
				} else if(parseQA[field_number+1].contains("~")) {
					parse = parseQA[field_number+1].split("~");
					if(Utility.isfileExists(GTConstants.documentfileFolder+parse[1])) {
						parse = Utility.read_from_file(this,GTConstants.documentfileFolder+parse[1],false).split(",");						
						for(int i=0;i<parse.length;i++){
							SpinnerArray.add(parse[i]);
						}
					} else {
						Toast.makeText(getApplicationContext(), "Missing file: "+parse[1]+". Contact system administrator", Toast.LENGTH_LONG).show();
					}
				} else if(parseQA[field_number+1].contains("^")) {
					parse = parseQA[field_number+1].split("\\^");
					if(parse[1].contains("ADB")) {
						autoMakeModelDB ammDB = new autoMakeModelDB(this);
						ammDB.open();
						parse = parse[1].split(":");
						// The make list sets makeLoaded, so the spinner listener copies each
						// choice into carMake; an empty table gives a single "NA".
						if(parse[1].equalsIgnoreCase("make")) {
							Cursor c = ammDB.getDistinctRecordByColumn("1");
							if ((c != null)&&(c.moveToFirst() == true)) {
								makeLoaded = true;
								for(int i = 0; i < c.getCount(); i++) {
									SpinnerArray.add(c.getString(0));
									c.moveToNext();
								}
							} else SpinnerArray.add("NA");
							if(c != null) c.close();
						}
						
						// Models need a make chosen on an earlier field; without one the list is
						// just "NA".
						if(parse[1].equalsIgnoreCase("model")) {
							if(!carMake.equals("")) {
								Cursor c = ammDB.getModelsByMake(carMake);
								if ((c != null)&&(c.moveToFirst() == true)) {
									for(int i = 0; i < c.getCount(); i++) {
										SpinnerArray.add(c.getString(1));
										c.moveToNext();
									}
								}
								if(c != null) c.close();
							} else SpinnerArray.add("NA"); 
						}
						
						ammDB.close();
					}
				} else {
					for (int i=0;i< getResources().getStringArray(R.array.StateList).length;i++) {
						SpinnerArray.add(getResources().getStringArray(R.array.StateList)[i]); 
					}
					statesLoaded = true; 
				}
			} else {
				// Other incident fields accept only '-' lists; any other definition leaves the
				// spinner empty.
				if(parseQA[field_number+1].contains("-")) {
					parse = parseQA[field_number+1].split("-");				
					for(int i=1;i<parse.length;i++){
						SpinnerArray.add(parse[i]);
					}
				}
			}
			
			
			//Set adapter to spinner
			ArrayAdapter<String> adapter;
			 adapter =
			new ArrayAdapter<String>(this,R.layout.spinner_text_1,SpinnerArray);
			
			adapter.setDropDownViewResource(
			android.R.layout.simple_spinner_dropdown_item);

			stateSpinner.setAdapter(adapter);
			// Restores a stored answer. An empty reply, or one not in the list, selects item 0;
			// otherwise the matching item is selected.
			int i=0;
			if(replyFieldsArray.get(field_number).toString().equals(""))
				stateSpinner.setSelection(0);
			else {
			
				for(i=0;i<SpinnerArray.size();i++){
					if(replyFieldsArray.get(field_number).equals(stateSpinner.getItemAtPosition(i).toString())) {
						break;
					}
				}
				
				if(i<SpinnerArray.size()) 
					stateSpinner.setSelection(i);
				else 
					stateSpinner.setSelection(0);
			}
				
			// Every selection overwrites stringState, which updateField stores when the user moves
			// on.
			stateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() { 
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            	stringState = parent.getItemAtPosition(position).toString();
	            	if(makeLoaded)carMake = stringState;
	            	
	            }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        });
			
		}
		
		@Override 
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	        // A cancelled pick arrives with null data, and the resulting exception is caught and
	        // shown as a toast. A cancelled snapshot adds no photo.
	        if (requestCode == ACTIVITY_SELECT_IMAGE) { 
	        	try {
					// getFileNameByUri turns the picked URI into both the full path and the bare
					// file name. Names of one character or fewer are ignored.
					Uri Uri_image = data.getData();
					String path = getFileNameByUri(Uri_image,true);  
					String file = getFileNameByUri(Uri_image,false);
 
					if(file.length()>1) {
						mediaList.add(path);
						// Picks from outside a "/GT/r" folder are copied into sendfileFolder under
						// the same name before the description prompt.
						String folderPath = path.substring(0,path.lastIndexOf(File.separator));
						if(!folderPath.contains("/GT/r"))
							copyFile(folderPath+"/",file,GTConstants.sendfileFolder);	
						show_photoText_dialog("Description",file,path); 					
					} 
	        	}  catch(Exception e) { 
					Toast.makeText(getApplicationContext(), "Error: No Photo Selected "+e, Toast.LENGTH_LONG).show();					
				} 
			
			} else  if (requestCode == CAMERA_PIC_REQUEST) {  
				 // The camera wrote straight to snapfileName. lastIndexOf keeps the slash, so
				 // "/dir/a.jpg" gives "/a.jpg", which is why the dialog gets file.substring(1).
				 if (resultCode != RESULT_OK) return;
				 String file = snapfileName.substring(snapfileName.lastIndexOf("/"));
				 try {
					 // A copy goes to receivefileFolder and is registered with the gallery.
					 copyFile(snapfileName.substring(0,snapfileName.lastIndexOf(File.separator))+"/",file,GTConstants.receivefileFolder);
					 mediaList.add(GTConstants.receivefileFolder+file);
					 Utility.galleryAddPic(this,GTConstants.receivefileFolder+file);
				 } catch(Exception e) {
					 Toast.makeText(getApplicationContext(), "Copy error "+e, Toast.LENGTH_LONG).show();
				 }
				 
				 show_photoText_dialog("Description",file.substring(1),snapfileName); //AND open the PhotoDialog from showtext	
			
			} else {photoDialog();}
	
		}  
		
		private void setDisplayField() { 
			
			// The marker tests run in this order and the first match wins, so a definition
			// carrying two markers behaves as the earlier one. Each branch shows one input widget
			// and puts the stored reply back into it.
			if(isyesNo(incidentFieldsArray.get(field_number))) { 
				dataField.setText(" "); 
				radioYesNo.setVisibility(View.VISIBLE);
				stateSpinner.setVisibility(View.INVISIBLE);
				radioYesNo.bringToFront();
				dataField.setEnabled(false);
				dataField.setClickable(false);				
				promptText.setText(yesNoString(incidentFieldsArray.get(field_number)));
				// Answers are stored as "*Y*" or "*N*"; an empty reply shows No.
				if(replyFieldsArray.get(field_number).equals("*Y*")) {
					radioYes.setChecked(true);
					radioNo.setChecked(false);
				} else {
					radioNo.setChecked(true);
					radioYes.setChecked(false); 
				}
			} else if(isdropDown(incidentFieldsArray.get(field_number),true)) {	
				dataField.setText(" "); 
				dataField.setEnabled(false);
				dataField.setClickable(false);				
				radioYesNo.setVisibility(View.INVISIBLE);
				stateSpinner.setVisibility(View.VISIBLE);
				stateSpinner.bringToFront();
				promptText.setText(dropDownString(incidentFieldsArray.get(field_number)));
			} else if (islicensePlate(incidentFieldsArray.get(field_number))){
				radioYesNo.setVisibility(View.INVISIBLE);
				stateSpinner.setVisibility(View.INVISIBLE);
				dataField.setEnabled(true);
				dataField.setClickable(false);
				dataField.bringToFront();
				dataField.setText(replyFieldsArray.get(field_number));
				promptText.setText(dropDownString(incidentFieldsArray.get(field_number)));
			} else if(ischeckBox(incidentFieldsArray.get(field_number),true)){	
				radioYesNo.setVisibility(View.INVISIBLE);
				stateSpinner.setVisibility(View.INVISIBLE);
				dataField.setEnabled(false);
				dataField.setClickable(false);
				dataField.bringToFront();
				dataField.setText("Select from options below");
				promptText.setText(checkBoxString(incidentFieldsArray.get(field_number)));
			} else if(isTimePicker(incidentFieldsArray.get(field_number))){
				radioYesNo.setVisibility(View.INVISIBLE);
				stateSpinner.setVisibility(View.INVISIBLE);
				dataField.setEnabled(true);
				dataField.setClickable(true);
				dataField.setText(replyFieldsArray.get(field_number));
				dataField.bringToFront();
				promptText.setText(timePickerString(incidentFieldsArray.get(field_number)));
				// Time and date fields open their picker as soon as the field is shown.
				showTimePicker();
			} else if(isDatePicker(incidentFieldsArray.get(field_number))){
				radioYesNo.setVisibility(View.INVISIBLE);
				stateSpinner.setVisibility(View.INVISIBLE);
				dataField.setEnabled(true);
				dataField.setText(replyFieldsArray.get(field_number));
				dataField.bringToFront();
				dataField.setClickable(true);
				promptText.setText(datePickerString(incidentFieldsArray.get(field_number)));
				showDatePicker();
			} else {
				radioYesNo.setVisibility(View.INVISIBLE);
				stateSpinner.setVisibility(View.INVISIBLE);
				dataField.setEnabled(true);
				dataField.bringToFront(); 
				dataField.setClickable(false);
				dataField.setText(replyFieldsArray.get(field_number));			
				promptText.setText(incidentFieldsArray.get(field_number));
			} 
		} 
		
		private void updateField() {  
			// The widget to read is chosen by what is visible, not by the field's marker, so
			// setDisplayField must have run for the same field_number.
			if(radioYesNo.getVisibility() == View.VISIBLE) {
				if(radioYes.isChecked())
					replyFieldsArray.set(field_number, "*Y*");
				else
					replyFieldsArray.set(field_number, "*N*");
			} else if(stateSpinner.getVisibility() == View.VISIBLE) {	
				replyFieldsArray.set(field_number, stringState); 
				// A StateList choice is copied into state once; clearing statesLoaded keeps later
				// spinners from overwriting it.
				if(statesLoaded) {
					state = stringState;
					statesLoaded = false;
				}
					
			} else if(isCheckBoxVisible(0)) {
				readCheckBox();
			} else if(islicensePlate(incidentFieldsArray.get(field_number))) {
				// The plate text also goes to licenseNumber, which the done button and
				// sendCodeToDatabase use.
				licenseNumber = dataField.getText().toString();
				replyFieldsArray.set(field_number,dataField.getText().toString());
			} else {
				// Each newline in plain text is widened to CRLF, so "a\nb" is stored as "a\r\nb".
				replyFieldsArray.set(field_number, dataField.getText().toString().replaceAll("\\n", CRLF));
			}
		}	
		
		/**
		 * Offered after each photo entry so several photos can be attached; No ends the loop.
		 */
		private void photoDialog() {
			String title = "Photo attached!";
			String message = "Select or Snap another photo?";

			AlertDialog.Builder dialog = new AlertDialog.Builder(ReportScreen.this);
 			dialog.setTitle(title);
 			dialog.setMessage(message);
	 			dialog.setPositiveButton("Select", new DialogInterface.OnClickListener() {
	                @Override 
	                public void onClick(DialogInterface dialog, int which) { 
	                	openGallery();
	                }
	 			});  
	 			dialog.setNeutralButton("Snap", new DialogInterface.OnClickListener() {
	                @Override 
	                public void onClick(DialogInterface dialog, int which) {
	                	snapPhoto();
	                }
	 			});
		 		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
	                @Override 
	                public void onClick(DialogInterface dialog, int which) {
	                }
	 			});
	 		dialog.show();

		}
		
		/**
		 * Sending a reopened report first offers to delete the saved file it came from; either
		 * answer then sends.
		 */
		private void deleteFileDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(ReportScreen.this);
 			dialog.setTitle("File Manager");
 			dialog.setMessage("File \r\n"+fromfilefileName.getName()+" \r\nwas sent, Delete local copy?");
	 			dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	                @Override 
	                public void onClick(DialogInterface dialog, int place) { 
	                	fromfilefileName.delete();
	                	SendReport();	 	                	
	                }
	 			});  
		 		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                @Override 
	                public void onClick(DialogInterface dialog, int place) {
	                	SendReport();
	                }
	 			});
	 		dialog.show();		
		}
		
		private void report_screen_toast(final String message, final boolean bshort) {
	         // Posts the toast to the UI thread, since callers such as sendCodeToDatabase run on
	         // worker threads.
	         runOnUiThread(new Runnable() {			
	 	        @Override
	 	        public void run() {
	 	        	if(bshort) { 
	 	        		Toast.makeText(ReportScreen.this, message, Toast.LENGTH_SHORT).show();
	 	        	} else {
	 	        		Toast.makeText(ReportScreen.this, message, Toast.LENGTH_LONG).show();
	 	        	}			
	 	        }
	     });		
		} 
		
		private void openGallery() {
    			try {
    				// The result arrives in onActivityResult under ACTIVITY_SELECT_IMAGE.
    				galleryIntent = new Intent(Intent.ACTION_PICK,  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, ACTIVITY_SELECT_IMAGE);  
                    Toast.makeText(getApplicationContext(), "Select a photo", Toast.LENGTH_LONG).show();
    			} catch(Exception e) {
    				Toast.makeText(getApplicationContext(), "Gallery Error "+e, Toast.LENGTH_LONG).show();
    			}
		}
		
		private void snapPhoto() { 
			try {
				// The name joins LICENSE_ID after its first seven characters, the UTC date and the
				// UTC time with '_', so later code can split it back into those parts.
				snapfileName = GTConstants.sendfileFolder + GTConstants.LICENSE_ID.substring(7) + "_" +Utility.getUTCDate()+"_"+Utility.getUTCTime()+".jpg";
				File file = new File(snapfileName);
				cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri outputFileUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					String authorites = getApplicationContext().getPackageName()+".fileprovider";	
					outputFileUri = FileProvider.getUriForFile(this, authorites, file);	
				} else {
					outputFileUri = Uri.fromFile(file);
				}
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST ); 
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), "Snap Error "+e, Toast.LENGTH_LONG).show();
			}
		}
		
	    /**
	     * Content URIs are looked up in the media store's DATA column. With path true the whole
	     * stored path is returned, with false its last segment, for example "/sdcard/DCIM/a.jpg"
	     * or "a.jpg". File URIs always give the last segment, and other schemes give "unknown_"
	     * plus it. A content query with no row leaves "unknown".
	     */
	    public String getFileNameByUri(Uri uri,boolean path) {
	        String fileName="unknown"; 
	        Uri filePathUri = uri;
	        if (uri.getScheme().compareTo("content") == 0) {
	            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	            if (cursor != null && cursor.moveToFirst()) {
	               int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	               filePathUri = Uri.parse(cursor.getString(column_index));
	               if(path) {
	            	   fileName = filePathUri.toString();
	               } else {
	            	   fileName = filePathUri.getLastPathSegment();
	               }	      
	               cursor.close();
	            }
	        }
	        
	        else if (uri.getScheme().compareTo("file") == 0) {
	            fileName = filePathUri.getLastPathSegment();
	        } else {
	            fileName = fileName + "_" + filePathUri.getLastPathSegment();
	        }
	        return fileName;
	    } 
	    /////////FIELD PARSE FUNCTIONS/////////////////////////////////////////////////// 
	    private boolean isyesNo(String testString) {
	    	return testString.contains("*Y/N");
	    }
	    
	    private String yesNoString(String testString) {
	    	// Assumes the marker closes the definition: "Hurt? *Y/N" becomes "Hurt? ".
	    	return testString.substring(0, testString.length()-4);
	    }

	    private boolean isdropDown(String testString,boolean createSpinner) {
	    	boolean ret_val = false; 
	    	if(testString.contains("*D/D")) {
	    		// Only setDisplayField passes true to build the spinner; saveReport passes false
	    		// to test without side effects.
	    		if(createSpinner)
	    			initialiseStateSpinner();
	    		ret_val = true;
	    	}
	    	return ret_val;
	    }

	    private boolean islicensePlate(String testString) {
	    	return testString.contains("*L/L");
	    }
	    
	    private boolean isTimePicker(String testString) { 
	    	return testString.contains("*T/T");
	    }
	    
	    private boolean isDatePicker(String testString) { 
	    	return testString.contains("*D/P");
	    }
	    
	    private String timePickerString(String testString) {
	    	// Time, date and check-box prompts are cut at the marker, so anything after it, such
	    	// as check-box options, is dropped.
	    	return testString.substring(0, testString.indexOf("*T/T"));
	    }
	    
	    private String datePickerString(String testString) {
	    	return testString.substring(0, testString.indexOf("*D/P"));
	    }

	    private String dropDownString(String testString) {
	    	// Also used for plate fields. Both kinds are stored already truncated after the
	    	// marker, so "Plate*L/L" gives "Plate".
	    	return testString.substring(0, testString.length()-4);
	    }
	    
	    private String checkBoxString(String testString) {
	    	return testString.substring(0, testString.indexOf("*C/B"));
	    }   
	    
	    private boolean ischeckBox(String testString, boolean createCheckBoxes) {
	    	boolean ret_val = false;
	    	if(testString.contains("*C/B")){
	    		if(createCheckBoxes) {	   
	    			// Definitions look like "Gear*C/B-2-Helmet-Vest": parse[1] is the box count
	    			// and parse[2] onward are the labels. A saved reply looks like "2-true-false",
	    			// as written by readCheckBox, where part i+1 is the state of box i.
	    			String[] parse = testString.split("-");
	    			String[] replyParts;
	    			// Without a saved reply, every box starts unchecked.
	    			if(replyFieldsArray.get(field_number).contains("-")) {
	    				replyParts = replyFieldsArray.get(field_number).split("-");
	    			} else {
	    				replyParts = new String[(Integer.valueOf(parse[1]+"1"))];
	    				replyParts[0] = parse[0];
	    				for(int i=1;i<(Integer.valueOf(parse[1])+1);i++) {
	    					replyParts[i] = "false";
	    				}
	    			}	    			
	    			for(int i=0;i<Integer.valueOf(parse[1]);i++) {
	    				createCheckBox(parse[i+2],i,Boolean.valueOf(replyParts[i+1]));
	    			}
	    		}
	    		ret_val = true;
	    	}
	    	return ret_val;
	    }
	    private void createCheckBox(String chkString,int id,boolean state) {
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.incident_report);
			CheckBox chk = new CheckBox(this);
		    // The id is the box's index, which getCheckState, isCheckBoxVisible and readCheckBox
		    // rely on.
		    chk.setId(id);
		    chk.setTextSize(24);
		    chk.setText(chkString);
		    chk.setTextColor(Color.WHITE);
		    chk.setChecked(state);
		    // Boxes are appended at the end of the incident_report layout.
		    mainLayout.addView(chk);
	    } 
	   
	    private boolean getCheckState(int id) {
	    	CheckBox chk = (CheckBox)findViewById(id);	    	
	    	return chk.isChecked();	    	
	    }
	    
	    private String getChecktext(int id) {
	    	CheckBox chk = (CheckBox)findViewById(id);	    	
	    	return chk.getText().toString();	    	
	    }
	    
	    private boolean isCheckBoxVisible(int id) {
	    	CheckBox chk = (CheckBox)findViewById(id);
	    	// True while a box with this index is in the layout.
	    	return chk != null;
	    }
	    
	    private void readCheckBox() {
	    	int i;
	    	String temp="";
	    	i = 0;
	    	LinearLayout mainLayout = (LinearLayout)findViewById(R.id.incident_report);
	    	// Reads boxes 0, 1, … in turn and removes each so none stays on screen for the next
	    	// field, stopping when no box has the next index. Two boxes, checked then unchecked,
	    	// give "true-false-", which is prefixed to "2-true-false-" and trimmed to
	    	// "2-true-false", the form ischeckBox parses back.
	    	do {
	    		if(getCheckState(i)){
	    			temp += "true-";
	    		}else {
	    			temp += "false-";
	    		}
	    		
	    		CheckBox chk = (CheckBox)findViewById(i);
	    		mainLayout.removeView(chk);
	    		i++;
	    	}while(isCheckBoxVisible(i));
	    	temp = String.valueOf(i) +"-"+temp;
	    	temp = temp.substring(0, temp.length()-1);
	    	replyFieldsArray.set(field_number,temp);
	    }
		
		/**
		 * Uses current_time and current_date, which exist only in the activity layout. Setting
		 * new_report true makes save_data skip until a field of the next form is focused.
		 */
		private void clear_data() {
			dataSaved=false;
			GTConstants.report_time = "";
			GTConstants.report_date = "";
			GTConstants.report_activity = "";
			sTime = Utility.getLocalTime();
	    	sDate = Utility.getLocalDate(); 
	    	current_time.setText("Time: "+sTime);			
			current_date.setText("Date: "+sDate);
			
			GTConstants.new_report = true;
		}
		
		/**
		 * Keeps the report timestamps in GTConstants and persists the reporter's name under
		 * "userName" in "GTPrefs".
		 */
		private void save_incident_data() {
			GTConstants.report_time = sTime;
			GTConstants.report_date = sDate;
			SharedPreferences settings = getSharedPreferences("GTPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString("userName", GTConstants.report_name);
			editor.commit();  
		}
		
		
		private void save_data() {
			// Stores only when a focus listener has cleared new_report. Then the cleaned name,
			// activity text and timestamps go to GTConstants, and the name goes to preferences.
			if(!GTConstants.new_report) {
				GTConstants.report_name = Utility.cleanString(user_Name.getText().toString());
				GTConstants.report_time = sTime;
				GTConstants.report_date = sDate;
				GTConstants.report_activity =  activity_text.getText().toString();
			
				SharedPreferences settings = getSharedPreferences("GTPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();			
				editor.putString("userName", GTConstants.report_name);
				editor.commit();
			}
		}
		
		private void saveReport() {
	    	// Incident and parking reports are written to a new ".txt" file in sendfileFolder;
	    	// activity reports only append log lines.
	    	String wString, wFile = Utility.createFileName()+".txt";
	    	String email,temp,temp1;
	    	
			wFile = GTConstants.sendfileFolder + wFile;
			
			// Parking reports go to the "parking" account address. Others go to the chosen list,
			// with '&' turned into ':', when it has more than 7 characters, and to the "incident"
			// account otherwise.
			if(trafficModule)
				email = Utility.getCurrentAccountEmail(this,"parking");
			else if (GTConstants.rcptEmailList.length() > 7){
				email =GTConstants.rcptEmailList.replaceAll("&", ":");
			} else {
				email = Utility.getCurrentAccountEmail(this,"incident");
			}
	    	
			// Activity reports append "Activity;name;text;time;date" to the daily log file and,
			// when srpfileName has more than one character, to that file too.
			if((!bincidentReport)&&(!trafficModule)){	    		
	    		temp = Utility.cleanString(user_Name.getText().toString());
	    		temp1 = Utility.cleanString(activity_text.getText().toString());
	    		Utility.write_to_file(this,GTConstants.dardestinationFolder+GTConstants.darfileName,"Activity;"+temp+";"+temp1+";"+sTime+";"+sDate+"\r\n",true);	    		
	    		if(GTConstants.srpfileName.length()>1)
	    			Utility.write_to_file(this,GTConstants.dardestinationFolder+GTConstants.srpfileName,"Activity;"+temp+";"+temp1+";"+sTime+";"+sDate+"\r\n",true);
	    	} else {

		    	// The header lines are title, version, e-mail, ID and location, then
		    	// Utility.getHeaderMessage("$GM","19"), the incident type and the filing time.
		    	wString = parseQA[0]+CRLF;
		    	wString += "Version:"+GTConstants.version+CRLF+
		    	"Email:"+email+CRLF;

				wString+= "ID:"+ID+CRLF;
				// With no custom location, a GPS fix gives a map link from latitude and longitude,
				// except for reports reopened from a file; otherwise the location is NA.
				if(customLocation.isEmpty()) {
					if((GTConstants.locationInfoDTO.getGpsFix())&&(!fromFile))
						wString += "Location:http://www.google.com/maps/place/"+String.valueOf(GTConstants.locationInfoDTO.getLatitude())+","+String.valueOf(GTConstants.locationInfoDTO.getLongitude())+ CRLF;
					else
						wString += "Location:NA"+CRLF;
				} else {
					// The location "GPS" follows the same rule; any other name is written as is.
					if(customLocation.equals("GPS") && (GTConstants.locationInfoDTO.getGpsFix()) && (!fromFile))
						wString += "Location:http://www.google.com/maps/place/"+String.valueOf(GTConstants.locationInfoDTO.getLatitude())+","+String.valueOf(GTConstants.locationInfoDTO.getLongitude())+ CRLF;
					else
						wString += "Location:"+ customLocation+ CRLF;
				}
		    	wString+= Utility.getHeaderMessage("$GM","19")+CRLF+"Incident Type: "+incidentDescription+CRLF+
				"Report Filed: "+sTime+"  "+sDate+CRLF+CRLF;			
		    	
				// Each field becomes "prompt: answer" followed by a blank line. Yes/no prompts
				// keep "*Y/N" and map "*Y*" to "  Yes" and "*N*" to "  No". Plain answers are
				// wrapped as "< answer />", so an empty plain answer prints "<  />"; only the
				// other kinds get N/A.
				for(int i=0;i<incidentFieldsArray.size();i++) {
			    	if(isyesNo(incidentFieldsArray.get(i))) {
			    		temp = yesNoString(incidentFieldsArray.get(i))+"*Y/N"; ;
			    		temp1 = replyFieldsArray.get(i);
			    		if(temp1.equals("*Y*")) {
			    			temp1="  Yes";
			    		}
			    		if(temp1.equals("*N*")) {
			    			temp1="  No";
			    		}
			    		
			    	} else if(isdropDown(incidentFieldsArray.get(i),false)) {		         
			    		temp = dropDownString(incidentFieldsArray.get(i));  	        	
		    			temp1 = replyFieldsArray.get(i);
			    	} else if(isTimePicker(incidentFieldsArray.get(i))){
			    		temp = timePickerString(incidentFieldsArray.get(i));
			    		temp1 = replyFieldsArray.get(i);
			    	} else if(isDatePicker(incidentFieldsArray.get(i))){
			    		temp = datePickerString(incidentFieldsArray.get(i));
			    		temp1 = replyFieldsArray.get(i);
			    	} else if(ischeckBox(incidentFieldsArray.get(i),false)){
			    		temp = incidentFieldsArray.get(i);
			    		temp1 = replyFieldsArray.get(i); 
	    			} else {
			    		temp = incidentFieldsArray.get(i);		        		  
			    		temp1 = "< "+replyFieldsArray.get(i) +" />";
			    	}
					if(temp1.equals("")) {
						temp1 = "N/A";
			    	}
						wString+=temp+": "+temp1+CRLF+CRLF;
				}
				
				// Photos and a signature follow under their own marker lines. The signature flag
				// and name are cleared so the next report starts without one.
				if(selectedphotoArray.size()>0){					
					wString+= "***PHOTO***"+CRLF;
					for(int i=0;i<selectedphotoArray.size();i++) {
						wString+= selectedphotoArray.get(i)+CRLF;
						
					}
				}
				  
				if(GTConstants.isSignature) {
					wString+= "***SIGNATURE***"+CRLF+signaturefileName+CRLF;
					GTConstants.isSignature=false;
					signaturefileName = "";
				}
				 
		    	Utility.write_to_file(this,wFile,wString,false);
		    	//build the pdf file name for the DAR file entry
				
		    	String[] parsedFile = wFile.split("_");
		    	// The log entry names a PDF built from LICENSE_ID after seven characters and the
		    	// second and third '_'-separated parts of the text file's path.
		    	wFile = GTConstants.LICENSE_ID.substring(7) + "_" +parsedFile[1]+"_"+parsedFile[2]+".pdf";
		    				    		
		    	//SAVE DAR FILE INFORMATION
		    	Utility.write_to_file(this,GTConstants.dardestinationFolder+GTConstants.darfileName,"Incident Report;"+incidentType.getText().toString()+";"+wFile+";"+sTime+";"+sDate+"\r\n",true);
		    	if(GTConstants.srpfileName.length()>1)
		    		Utility.write_to_file(this,GTConstants.dardestinationFolder+GTConstants.srpfileName,"Incident Report;"+incidentType.getText().toString()+";"+wFile+";"+sTime+";"+sDate+"\r\n",true);		    			    			    
	    	}  
	    	// Set for every kind of report; the send paths' wait loops and onBackPressed read it.
	    	dataSaved=true;		    	
	    }
		
	    private void sendCodeToDatabase(boolean license) {
			try {		    							
            	// For a parking report, the stored violation row for licenseNumber gives a "$GV"
            	// line with the license id and columns 1 to 5; with no row, messageUDP keeps its
            	// previous value. Otherwise the activity message is built from report_type, the
            	// timestamps, the name and the activity text. Either way it then polls every 100
            	// ms while Utility.isTransmitBusy().
            	if(license) {
					Cursor c = Utility.getTrafficViolations(this,licenseNumber);
					if ((c        != null)&&
						(c.moveToFirst() == true)) {							
						messageUDP = "$GV,"+GTConstants.LICENSE_ID.substring(7)+","+c.getString(1)+","+c.getString(2)+","+
																					c.getString(3)+","+c.getString(4)+","+
																					c.getString(5);   						
					}
					if(c != null) c.close();
            	} else {	  
            		messageUDP = Utility.getReportMessage(report_type, sTime,sDate,
														GTConstants.report_name, 
														activity_text.getText().toString());
            	}

				while(Utility.isTransmitBusy()) Utility.Sleep(100);
				
				// Parking reports pass true as the second boolean; the other flags are the same.
				if(!trafficModule)
					Utility.sendDataToServer(this,messageUDP,true,false,true);
				else
					Utility.sendDataToServer(this,messageUDP,true,true,true);
		   	} catch(Exception e) {
		   		report_screen_toast("error: "+ e, false);
		   	}	
		}
		
		private void showSendSave() {
			// The ID "*DMV*" turns the report into a lookup. Replies 1 to 4 are sent from a worker
			// thread as first name, last name, plate and VIN, with the current milliseconds as
			// key, so such a report needs at least five fields. dataSaved is set so the back press
			// that follows leaves without the warning.
			if(ID.equals("*DMV*")){
		   		Thread newThread = new Thread() {
		            @Override
		            public void run() {
		                Looper.prepare();
		                
		            	String message ="First Name: "+replyFieldsArray.get(1)+",Last Name: "+replyFieldsArray.get(2)+
		            					",Plate: "+replyFieldsArray.get(3)+",VIN: "+ replyFieldsArray.get(4)+
		            					",Key: "+String.valueOf(System.currentTimeMillis())+",";
		            	messageUDP = Utility.getDMVMessage(message);
		            	Utility.sendDataToServer(ReportScreen.this, messageUDP, true,false,true);
		            }
		        };
		        
		        newThread.start(); 
				ToastMessage.displayToastFromResource(this,
						5,
						Gravity.CENTER,
						(ViewGroup)findViewById(R.id.toast_layout_root)); 
						dataSaved=true;
				onBackPressed();
		   	} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ReportScreen.this);
	 			dialog.setTitle("Report");
	 			dialog.setMessage("Send or Save report?");
		 			dialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
		                @Override 
		                public void onClick(DialogInterface dialog, int place) { 
		                	// A reopened report first offers to delete its saved file; either way
		                	// SendReport runs.
		                	if(fromFile) {
		                		deleteFileDialog();
		                	}
		                	else
		                		SendReport();
		                }
		 			});  
			 		dialog.setNeutralButton("Save", new DialogInterface.OnClickListener() {
		                @Override 
		                public void onClick(DialogInterface dialog, int place) {  		                
		                	runOnUiThread(new Runnable() {
		            			 
		            			@Override
		            			public void run() { 
		            					pdialog = ProgressDialog.show(ReportScreen.this, "Please wait", "Saving file ...", true);
		            		 		 }
		            		});
		                	// Clearing sendReport makes onBackPressed leave without the warning
		                	// once saving is done.
		                	sendReport=false;
		                	saveIncidentReport();
		                	
		                	// Runs for 6 s, ticking every 2 s. A tick leaves only on the second
		                	// tick that finds file access complete, and onFinish leaves
		                	// regardless.
		                	new CountDownTimer(6000, 2000) { 
		                		int temp=0;
								public void onTick(long millisUntilFinished) {
									if(Utility.fileAccessComplete()){
										if(temp++ > 0) {
											Utility.setUploadAvailable();	
											onBackPressed();
										}
									}
								}
			            		
								public void onFinish() {
									try {
										Utility.setUploadAvailable();
										onBackPressed();
									} catch (Exception e) {
										
									}
								} 
		                	}.start();
		                } 
		 			});
			 		dialog.show();
			 	} 
		}
				
		private void SendReport() {	
				// Writes the report and then, only when new_report is false, waits like the
				// activity send until dataSaved, a 2000 ms timer flag or completed file access.
				saveReport();
				Utility.initializeGeneralTimer(2000);    
				if(!GTConstants.new_report) 
				{ 
	      		while((!dataSaved) && (!Utility.getgeneraltimerFlag())&& (!Utility.fileAccessComplete())) {};
				}	
					// Marks an upload as available and leaves; dataSaved is now true, so no
					// warning appears.
					Utility.setUploadAvailable();	
					onBackPressed();
		}
		
		private void saveIncidentReport() {
			
			// Writes the .ird layout that getreportfromFile reads: fileVersion, appVersion, ID,
			// field count, photo count, parseQA length, a Y/N signature flag, title and
			// description. Then come one line per field, one per reply and one per photo, the
			// parseQA entries when there is more than one, and finally the signature file name.
			String wString = fileVersion+CRLF+ appVersion+CRLF+ ID+CRLF;
			String wFile = createsavedreportfileName();
					
					//Number of fields
					wString+= String.valueOf(replyFieldsArray.size())+CRLF;
					
					//NUMBER of PHOTOS
					wString+= String.valueOf(selectedphotoArray.size())+CRLF;
					
					//NUMBER of FIELDS TO PARSE
					wString+= String.valueOf(parseQA.length)+CRLF;
				
					//SIGNATURE
					if(GTConstants.isSignature)
						wString+= "Y"+CRLF;
					else
						wString+= "N"+CRLF;
					
					//INCIDENT TYPE NAME
					wString+= parseQA[0]+CRLF;
					//DESCRIPTION
					wString+= incidentDescription+CRLF;
					//FIELDS 
					for(int i=0;i<incidentFieldsArray.size();i++) {
						wString+=incidentFieldsArray.get(i)+CRLF;
					}
					//REPLIES
					for(int i=0;i<replyFieldsArray.size();i++) {
						// Replies must stay on one line, so "a\r\nb" becomes "a~b"; the reader
						// turns '~' back into '\n'.
						wString+=replyFieldsArray.get(i).replace("\n\r", "~").replace("\n", "~").replace("\r", "")+CRLF;
					}
				
					//PHOTOS: photo_name; rotation
					if(selectedphotoArray.size()>0){					
						for(int i=0;i<selectedphotoArray.size();i++) {
							wString+= selectedphotoArray.get(i)+CRLF;
						}
					}
					
					//NOT parsed FIELDS
					if(parseQA.length > 1) {
						for(int i=0;i<parseQA.length;i++) {
							wString+= parseQA[i]+CRLF;
						}
					}
					
					//SIGNATURE
					if(GTConstants.isSignature) {  
						wString+=signaturefileName;
					}
			    	Utility.write_to_file(this,wFile,wString,false);
		    }
			
		private String createsavedreportfileName() {
			String ret_val = "";
			
			// A new report is named from the first 15 characters of the description and the time
			// in "MMM dd hh:mm yyyy" form, then cleaned and given ".ird". A reopened report reuses
			// its file's name in documentfileFolder.
			if(fromfilefileName == null){
				Date today = Calendar.getInstance().getTime();
		    	SimpleDateFormat formatter = new SimpleDateFormat("MMM dd hh:mm yyyy",Locale.US);		  
		    	String s = formatter.format(today);
		    	
		    	String temp = incidentDescription;
		    	if(temp.length()>15)
		    		temp = temp.substring(0, 15);
		    	
		    	s = temp+" "+s;
		    	s =  GTConstants.documentfileFolder+ Utility.cleanString(s)+".ird";		    	
		    	ret_val = s;
			}
			else
				ret_val = GTConstants.documentfileFolder+fromfilefileName.getName();
			
			return ret_val;
		}
		
		private void getreportfromFile(String fileName) {
			String temp;
			File readFile = new File(fileName);
			fromfilefileName = readFile;
			int parsQAlength = -1;
			boolean signature=false;
			
			FileInputStream fis = null;
			try {		 
				fis = new FileInputStream(readFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				int numFields;
				int numPhotos;

				temp = br.readLine();

				// A first line containing '.' is the file version. When Utility.getVersionInt
				// gives above 100, appVersion and ID follow; then come the field, photo and
				// parseQA counts. Without a '.', the first line is the field count and no parseQA
				// count follows, so parsQAlength stays -1 and parseQA keeps only its title.
				if(temp.contains(".")) {
					if(Utility.getVersionInt(temp) > 100) {
						appVersion = br.readLine();
						ID = br.readLine();
					}
					numFields = Integer.valueOf(br.readLine());
					numPhotos = Integer.valueOf(br.readLine());
					parsQAlength = Integer.valueOf(br.readLine());
				} else {
					numFields =  Integer.valueOf(temp);
					numPhotos = Integer.valueOf(br.readLine());
				}
				
				
				//SIGNATURE
				if(br.readLine().equals("Y"))
					signature = true;
				
				//INCIDENT NAME
				parseQA[0] = br.readLine();
				
				// The title alone marks a reopened parking report.
				if(parseQA[0].equalsIgnoreCase("Parking Violation Report"))
					trafficModule = true;
				//INCIDENT DESCRIPTION
				incidentDescription = br.readLine();
				
				//INCIDENT FIELDS
				for(int i=0;i<numFields;i++) {
					incidentFieldsArray.add(br.readLine());
				}
				
				//INCIDENT REPLIES
				for(int i=0;i<numFields;i++) {
					// Replies were saved with line breaks as '~' and are restored as '\n'.
					replyFieldsArray.add(br.readLine().replace("~", "\n"));
				}
				
				//PHOTOS
				for(int i=0;i<numPhotos;i++) {
					selectedphotoArray.add(br.readLine());
				}
				
				// Matches saveIncidentReport, which writes the entries only when there is more
				// than one.
				if(parsQAlength > 1) {
					parseQA = new String[parsQAlength];
					for(int i=0;i<parsQAlength;i++) {
						parseQA[i] = br.readLine();
					}
				}
				
				if(signature){ 
					signaturefileName = br.readLine();
					GTConstants.isSignature = true;
				}
				fis.close();
				br.close(); 
				
			} catch(Exception e) {
				// Any failure, such as a missing line, stops reading with a toast and keeps what
				// was already added.
				Toast.makeText(this, "Error: "+e, Toast.LENGTH_SHORT).show();
				try { if(fis != null) fis.close(); } catch (Exception e1) { }
			}
		
		}
		  
		/**
		 * Copies inputPath+name to outputPath+name in 1 KB chunks, where name is the last path
		 * part of inputFile, so "/a.jpg" works as well as "a.jpg". Failures show a toast, and the
		 * finally block closes whatever stream is still open.
		 */
		private void copyFile(String inputPath, String inputFile, String outputPath) {
			InputStream in = null;
			OutputStream out = null; 	
			File currentFile = new File(inputFile);
			String name = currentFile.getName();
			try { 
				in = new FileInputStream(inputPath+name);
				out = new FileOutputStream(outputPath+name);

				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();

				// write the output file
				out.flush();
				out.close();
			} catch(FileNotFoundException e) {
				Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(this, "Exception: "+ e.toString(), Toast.LENGTH_SHORT).show();
			} finally {
				try { if(in != null) in.close(); if(out != null) out.close(); } catch (Exception e) { }
			}
		}
		
		/**
		 * Prompts for a photo title or description. OK after "Title" stores the title and asks for
		 * the description. OK or Cancel after "Description" records the photo, with cancelled text
		 * left at its "NA" default, then resets both texts and offers another photo.
		 */
		private void show_photoText_dialog(final String inputType,final String file_name,final String fullfileName) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(ReportScreen.this);
 			dialog.setTitle("Photo");
 			if(inputType.equals("Title"))
 				dialog.setMessage("Add Photo Title");
 			if(inputType.equals("Description")) 
	 			dialog.setMessage("Add Photo Description");
			final EditText input = new EditText(ReportScreen.this); 
			dialog.setView(input);
 			
 			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog,int whichButton) {
 					
 					if(inputType.equals("Title")) { 
						photoTitle = Utility.cleanString(input.getText().toString().trim());
						show_photoText_dialog("Description",file_name,fullfileName);
 					}
 					if(inputType.equals("Description")) {
						photoDescription = Utility.cleanString(input.getText().toString().trim());
						// File names containing UNIQUE_ID are renamed to LICENSE_ID after seven
						// characters plus their second and third '_' parts and ".jpg", matching
						// the PDF naming in saveReport. If splitting fails, the original name is
						// kept. Each entry is "name;rotation;title;description".
						if(file_name.contains(GTConstants.UNIQUE_ID)){
							try { 
								String[] parsed = file_name.split("_");
								String new_file_name = GTConstants.LICENSE_ID.substring(7) + "_" +parsed[1]+"_"+parsed[2]+".jpg";
								selectedphotoArray.add(new_file_name+";"+Utility.getImageRotation(ReportScreen.this, fullfileName)+";"+photoTitle+";"+photoDescription);
							}catch(Exception e) {
								selectedphotoArray.add(file_name+";"+Utility.getImageRotation(ReportScreen.this, fullfileName)+";"+photoTitle+";"+photoDescription);
							}
						} else
							selectedphotoArray.add(file_name+";"+Utility.getImageRotation(ReportScreen.this, fullfileName)+";"+photoTitle+";"+photoDescription);
						photoTitle = "NA";
						photoDescription = "NA";
						photoDialog();
 					} 
 				}
 			});
 			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog,	int whichButton) {
 					if(inputType.equals("Title")) { 
						show_photoText_dialog("Description",file_name,fullfileName);
 					}
 					if(inputType.equals("Description")) {
 						if(file_name.contains(GTConstants.UNIQUE_ID)){
 							try {
 								String[] parsed = file_name.split("_");
 								String new_file_name = GTConstants.LICENSE_ID.substring(7) + "_" +parsed[1]+"_"+parsed[2]+".jpg";
 								selectedphotoArray.add(new_file_name+";"+Utility.getImageRotation(ReportScreen.this, fullfileName)+";"+photoTitle+";"+photoDescription);
 							}catch(Exception e) {
 								selectedphotoArray.add(file_name+";"+Utility.getImageRotation(ReportScreen.this, fullfileName)+";"+photoTitle+";"+photoDescription);
 							} 
						} else
							selectedphotoArray.add(file_name+";"+Utility.getImageRotation(ReportScreen.this, fullfileName)+";"+photoTitle+";"+photoDescription);
						photoTitle = "NA";
						photoDescription = "NA";
						photoDialog();
 					}
 				}
 			});
	 		dialog.show();
		}
		
	    private void showTimePicker() {		
			// Get Current Time
	        final Calendar c = Calendar.getInstance();
	        int mHour = c.get(Calendar.HOUR_OF_DAY);
	        int mMinute = c.get(Calendar.MINUTE);
	        // Starts from the current time unless the field already holds "H:MM".
	        if(dataField.getText().toString().contains(":")) {
	        	String[] parse  = dataField.getText().toString().split(":");
	        	if(parse.length == 2) {
	        		mHour = Integer.valueOf(parse[0]);
	        		mMinute = Integer.valueOf(parse[1]);
	        	}
	        }
	        TimePickerDialog timePickerDialog;
	        // Launch Time Picker Dialog
	        timePickerDialog = new TimePickerDialog(ReportScreen.this,
	                new TimePickerDialog.OnTimeSetListener() {
	            // The final false argument asks for a 12-hour dial, but hourOfDay runs from 0 to
	            // 23, so 2:30 PM is stored as "14:30".
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) { 
	            	String temp;
	            	
	            	// Hours stay unpadded and minutes get a leading zero: hour 9 and minute 5 give
	            	// "9:05".
	            	if(minute<10)
	            		temp = String.valueOf(hourOfDay)+":0"+String.valueOf(minute);
	            	else
	            		temp = String.valueOf(hourOfDay)+":"+String.valueOf(minute);
	                dataField.setText(temp); 
	            }
	        }, mHour, mMinute, false);
	        timePickerDialog.show();
			
		}
		
		
		private void showDatePicker() {		
			// Get Current Date
	        final Calendar c = Calendar.getInstance();
	        int mYear = c.get(Calendar.YEAR);
	        int mMonth = c.get(Calendar.MONTH);
	        int mDay = c.get(Calendar.DAY_OF_MONTH);
	        // A stored "MM-dd-yyyy" reply reopens the picker on that date; Calendar months start
	        // at 0, hence the minus one.
	        if(dataField.getText().toString().contains("-")) {
	        	String[] parse  = dataField.getText().toString().split("-");
	        	if(parse.length == 3) {
	        		mYear = Integer.valueOf(parse[2]);
	        		mMonth = Integer.valueOf(parse[0])-1;	        		
	        		mDay = Integer.valueOf(parse[1]);
	        	}
	        }
	        DatePickerDialog datePickerDialog;
	        datePickerDialog = new DatePickerDialog(ReportScreen.this,
	                new DatePickerDialog.OnDateSetListener() {
	            public void onDateSet(DatePicker view, int year,
	                    int monthOfYear, int dayOfMonth) { 
	            	//{MM-dd-yyyy}
	            	String temp; 
	            	// Writes "MM-dd-yyyy" with zero-padded month and day: monthOfYear 2 and
	            	// dayOfMonth 7 give "03-07-" followed by the year.
	            	if((monthOfYear+1)<10)
	            		temp = "0"+String.valueOf(monthOfYear+1);
	            	else
		            	temp = String.valueOf(monthOfYear+1);
	            	
	            	if(dayOfMonth<10)
	            		temp += "-0"+String.valueOf(dayOfMonth);
	            	else
	            		temp += "-"+String.valueOf(dayOfMonth);
	            	
	            	temp += "-"+String.valueOf(year);
	                dataField.setText(temp); 
	            }
	        }, mYear, mMonth, mDay);
	        datePickerDialog.show();
			
		}

		
}
