/*
 * Scans a barcode or QR code, either through an external ZXing scanner app or an embedded
 * ZXingScannerView, and routes the decoded text by its content. Both handleResult and
 * onActivityResult filter the text and pass it to processScan, which sorts it into registration
 * codes, stored message codes, check-in codes, ID codes, licence data and plain tags. Many results
 * go into txt_barcodeInfo and are sent by clicking btn_sendInfo, whose handler builds a header
 * message and posts it from a worker thread through UpdateDataToServer. Flags set in processScan
 * (bgtQrCode, bmessageQrCode, reg_device, eventNum) decide in the send handler, the alerts and
 * onBackPressed whether the screen stays open and what is handed back to HomeScreen or
 * CheckPointScreen.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.Result;
import com.pelmevio.R;
import com.pelmevio.db.PelmeVioDB;
import com.pelmevio.db.PreferenceDB;
import com.pelmevio.util.GTConstants;
import com.pelmevio.util.Utility;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/* --------------------------------------------------------------------------------------------
*   Layout: scanbarcodescreen.xml
   -------------------------------------------------------------------------------------------- */


public class ScanBarCodeScreen extends Activity implements ZXingScannerView.ResultHandler {

	Button btn_scan, btn_sendInfo;
	EditText txt_barcodeInfo;
	LinearLayout barcodeLayout;
	EditText editText1;
	private ZXingScannerView mScannerView;
	/**
	 * Set by onPause when it stops the embedded camera, so that onResume knows to restart it.
	 */
	boolean cameraPaused = false;
	/**
	 * Last decoded text; processScan may cut it down to the part shown later in an alert.
	 */
	String scan_result = "";
	String barCodeMessage = "";
	PelmeVioDB myDatabase;
	/**
	 * True only after a 16-character code starting with AD; it changes how onBackPressed leaves
	 * and makes showAlert show a fixed text.
	 */
	boolean reg_device = false;
	String title = "";
	String message = "";
	/**
	 * True while a message alert is pending, which keeps the send handler from leaving the screen
	 * and keeps the box text when the alert closes.
	 */
	boolean bmessageQrCode = false;
	boolean bgtQrCode = false;
	long id;
	String tagText = "";
	/**
	 * Set to "29" only by the 17-character WB branch; the send handler then uses a different
	 * header and stays on the screen.
	 */
	String eventNum = "";
	boolean tagScan = true;
	boolean chkPntScan = false;
	boolean taaScan = false;
	/**
	 * Records that a taa scan was sent, so onBackPressed skips writing the fallback line to the
	 * file.
	 */
	boolean taafileSaved = false;
	final Animation buttonClick = new AlphaAnimation(1.0f, 0.0f);

	PreferenceDB preferenceDB;

	boolean pdf417 = false;
	boolean dlScan = false;
	/**
	 * Request code passed to the external scanner and matched again in onActivityResult.
	 */
	int reqCode = 1104;

	static String CRLF="\r\n";

	@Override
    	public void onCreate(Bundle savedInstanceState)
    	{
        	super.onCreate(savedInstanceState);
		myDatabase = new PelmeVioDB(this);
		preferenceDB = new PreferenceDB(this);

		setContentView(R.layout.scanbarcodescreen);

		Bundle extras = getIntent().getExtras();
		
		// The three extras are read in order, so a later "yes" overrides an earlier one. A missing
		// extra makes getString return null, and the equalsIgnoreCase call then throws; the catch
		// falls back to a tag scan.
		if ( extras != null ) {

			try {
				String eventScan = extras.getString("chkPntScan");
				if(eventScan.equalsIgnoreCase("yes")){
					taaScan = false;
					tagScan = false;
					chkPntScan = true;
				}
				
				eventScan = extras.getString("taaScan");
				if(eventScan.equalsIgnoreCase("yes")){
					taaScan = true;
					tagScan = false;
				}
				
				eventScan = extras.getString("tagScan");
				if(eventScan.equalsIgnoreCase("yes")){
					taaScan = false;
					tagScan = true;
				}
			} catch(Exception e) {
				taaScan = false;
				tagScan = true;
			}
		}
				
		buttonClick.setDuration(200); // duration - 200 ms

		buttonClick.setInterpolator(new LinearInterpolator()); // do not alter
																// animation
																// rate

		buttonClick.setRepeatCount(1); // Repeat animation once

		buttonClick.setRepeatMode(Animation.REVERSE);// fade to alpha 0, then back

		btn_scan = (Button) findViewById(R.id.btn_scan);
		btn_sendInfo = (Button) findViewById(R.id.btn_sendInfo);
		txt_barcodeInfo = (EditText) findViewById(R.id.txt_barcodeInfo);
		txt_barcodeInfo.setText("");
		barcodeLayout = (LinearLayout) findViewById(R.id.barcodeLayout);
		editText1 = (EditText)findViewById(R.id.editText1);	

		// With no key listener the box cannot be typed into, so its text comes only from scans and
		// dialogs.
		txt_barcodeInfo.setKeyListener(null); 

		showBarcodeBox(false);


		// requestFocus.
		btn_scan.setFocusableInTouchMode(true);
		btn_scan.requestFocus();

		btn_scan.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				showBarcodeBox(false);

				// title and message are filled here but are not read elsewhere in this class.
				if (Utility.deviceRegistered()) {
					title = "Success";
					message = "Action success";
				} else {
					title = "Warning";
					message = "You are NOT registered!";
				}

				// Clearing the box before each scan lets the send handler treat an empty box as
				// nothing scanned yet.
				txt_barcodeInfo.setText("");
				startscan();

			}
		});

		btn_sendInfo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Checks run in order: empty box, the options code, then a sendable GT code or a
				// "29" event; anything else only clears the box.
				if (txt_barcodeInfo.getText().toString().equals("")) {
					Toast.makeText(ScanBarCodeScreen.this,
							"Please scan the Barcode and then click on Send button",
							Toast.LENGTH_LONG).show();
				} else if ((txt_barcodeInfo.getText().toString().trim()
						.equals("options"))) {
					Intent intent = new Intent();
					intent.setClass(ScanBarCodeScreen.this, OptionsScreen.class);
					startActivity(intent);
				} else if (bgtQrCode || eventNum.equals("29")) {

					// For "29" the box text is appended after a header built with "29"; otherwise
					// the whole box text is passed to getHeaderMessage as its second argument.
					if(eventNum.equals("29")){
						barCodeMessage = Utility.getHeaderMessage("$GX", "29") + txt_barcodeInfo.getText().toString();
					} else {
						barCodeMessage = Utility.getHeaderMessage("$GM", txt_barcodeInfo.getText().toString());
					}
					
					if(taaScan){
						taafileSaved = true;		
					}
					
					
					// Nothing is sent while the current state is offShift or when this is not a
					// tag scan.
					if(tagScan && !Utility.getcurrentState().equals(GTConstants.offShift)){					
						// run a thread to start the network requests
						Thread newThread = new Thread() {
							// Looper.prepare gives the worker thread a message queue, which
							// Android requires before a Handler or Toast is created on that
							// thread.
							public void run() {
								Looper.prepare();
								UpdateDataToServer(barCodeMessage, false);
							}
						};
						newThread.start();
	
						ToastMessage.displayToastFromResource(ScanBarCodeScreen.this,3, Gravity.CENTER, (ViewGroup) findViewById(R.id.toast_layout_root));					}
					
					
					// The screen stays open after a registration, a "29" event or a message code;
					// in the message case the alert's OK button leaves instead.
					if(!reg_device && !eventNum.equals("29")){
						if(!bmessageQrCode){
							onBackPressed();
						}
					}
				} else {
					txt_barcodeInfo.setText("");
				}

				showBarcodeBox(false);

			}
		});

		// A registered device opens the scanner at once by clicking btn_scan; an unregistered one
		// shows a prompt and waits for the user.
		if (Utility.deviceRegistered()) {
			btn_scan.performClick();
		} else {
			editText1.setVisibility(View.VISIBLE);
			editText1.setText("Scan license tag");			
		}
	}

	public void onBackPressed()
	{
		// The camera is stopped before leaving so the embedded view does not keep hold of it.
		if (mScannerView != null) {
			mScannerView.removeAllViews();
			mScannerView.stopCamera();
		}
		GTConstants.exitingScanScreen = true;
		
		// The box text is passed to HomeScreen on every exit, including an empty box.
		HomeScreen.setlasttagScanned(txt_barcodeInfo.getText().toString());

		// An unregistered offShift tag scan, or any GTAT code, leaves at once with finish. On
		// other paths a check-point scan hands the text to CheckPointScreen, and a taa scan that
		// sent nothing writes a fallback line first.
		if((!reg_device && tagScan && Utility.getcurrentState().equals(GTConstants.offShift) && !chkPntScan) || scan_result.contains("GTAT")){
			finish();
			super.onBackPressed();
			return;
		} else {
			if(chkPntScan) {
				CheckPointScreen.setQRString(txt_barcodeInfo.getText().toString());
			} else if(taaScan) {
				if(taafileSaved == false){
					Utility.write_to_file(this, GTConstants.dardestinationFolder + GTConstants.tarfileName, "Tag Scan;No Location Scan" + CRLF, true);
					// Wait here for it to complete
					Utility.initializeGeneralTimer(2000);
					// Polls every 100 ms until the file write reports completion or the 2000 ms
					// general timer fires, so the exit waits at most about two seconds.
					do{
						Utility.Sleep(100);
					} while(!Utility.fileAccessComplete() && !Utility.getgeneraltimerFlag());				
				}
			}
			super.onBackPressed();
			return;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera freed in onPause is opened again for the scanner view still shown.
		if (cameraPaused) {
			cameraPaused = false;
			mScannerView.startCamera();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mScannerView != null) {
			mScannerView.stopCamera();
			cameraPaused = true;
		}
	}

	/**
	 * New intents are ignored, so the scan mode read in onCreate stays in force.
	 */
	@Override
	public void onNewIntent(Intent intent) {

	}

	private void startscan() {
		// Nothing happens while pdf417 is true.
		if(!pdf417){
			if(GTConstants.useExternalScannerApp){
				PackageManager pm = this.getPackageManager();
				try {
					// Throws NameNotFoundException when the external scanner package is not
					// installed, which leads to the install prompt and an early return.
					pm.getApplicationInfo("com.google.zxing.client.android", 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle("WARNING:");
					dialog.setMessage("Barcode Scanner must be installed. Please install it.").setCancelable(false);

					dialog.setNeutralButton("Install it now",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									Uri uri = Uri
										.parse("https://play.google.com/store/search?q=pname:com.google.zxing.client.android");
									startActivity(new Intent(Intent.ACTION_VIEW, uri));

								}
							});

					dialog.show();

					return;

				}
			}

			try {

				// The external app returns its result through onActivityResult; the embedded view
				// calls handleResult on this activity.
				if(GTConstants.useExternalScannerApp){
					// define the barcode type
					Intent scan_intent = new Intent("com.google.zxing.client.android.SCAN");
					scan_intent.putExtra("SCAN_MODE", "QR_CODE_MODE,PDF_417");
					scan_intent.putExtra("SAVE_HISTORY", false); // turn off history

					// Start activity
					startActivityForResult(scan_intent, reqCode);
				} else {
					if (mScannerView != null)
						mScannerView.stopCamera();               // free the camera for the new view
					mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view

					setContentView(mScannerView);                // Set the scanner view as the content view
					mScannerView.setResultHandler(this);
					mScannerView.setSoundEffectsEnabled(true);
					mScannerView.startCamera();
				}

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "ERROR:" + e, Toast.LENGTH_LONG).show();
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from other requests or cancelled scans are ignored, and so is a missing
		// SCAN_RESULT extra.
		if (resultCode == RESULT_OK && requestCode == reqCode) {

			try {
				scan_result = data.getStringExtra("SCAN_RESULT");

				if (scan_result != null) {
					// Text is accepted only if it is longer than 10 characters, equals "options"
					// or contains GTAT; short results show a scan error.
					if (scan_result.length() > 10 || scan_result.equals("options") || scan_result.contains("GTAT") ) {
						Utility.beep_buzz(this, true, true, 1);
						processScan();
					} else {
						Toast.makeText(this, "Scan error", Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
    	public void handleResult(Result rawResult)
    	{
		// The same filter as onActivityResult is applied, so both scan sources reach processScan
		// only with accepted text.
		scan_result = rawResult.getText();

		if (scan_result != null) {
			if (scan_result.length() > 10 || scan_result.equals("options") || scan_result.contains("GTAT")) {
				Utility.beep_buzz(this, true, true, 1);
				processScan();
			} else {
				Toast.makeText(this, "Scan error", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void processScan() {
		// The message flags are reset for each scan and bgtQrCode is then set to true, which the
		// branches below rely on when they click send.
		bmessageQrCode = false;
		bgtQrCode = false;
		boolean show_alert = false;
		bgtQrCode = true;

		// Branch order matters: GTAT and options are handled first because they may be 10
		// characters or fewer, and every later branch only sees text longer than 10 characters, so
		// the fixed substrings below stay in range.
		if(scan_result.contains("GTAT")){
			// This is a Tag Scan with Activity in progress
			// just record Tag Scan
			txt_barcodeInfo.setText(scan_result);
			onBackPressed();
		} else if(scan_result.equals("options")){
			// Options Scan code
			txt_barcodeInfo.setText(scan_result);
			btn_sendInfo.performClick();
		} 
        else if (dlScan){
            	showAlert("USDL", scan_result);
            	// The parsed text is framed as $GD, the unique ID, UTC time and UTC date, then
            	// sent from a worker thread while the USDL alert is shown.
            	String substr = Utility.parseMobiDriversLicense(this, scan_result);
		substr = "$GD," + GTConstants.UNIQUE_ID +
		"," + Utility.getUTCTime() + "," +  Utility.getUTCDate() + "," + substr;

		final String substrFinal = substr;
		// run a thread to start the network requests
		Thread newThread = new Thread() {
			public void run() {
				Looper.prepare();
				UpdateDataToServer(substrFinal, true);
			}
		};
		newThread.start();
        	} else if(Utility.deviceRegistered() || (scan_result.substring(0, 2).contains("AD") && scan_result.length() == 16)) {
			// Registered device, or a registration code
			// Check if this is a registration code AD12312312312312
			if ((scan_result.length() == 16) && (!scan_result.contains(" "))) {

				if (scan_result.substring(0, 2).equals("AD")) {
					reg_device = true;
					// do not display an alert, just process it
					txt_barcodeInfo.setText(scan_result);

					HomeScreen.setlasttagScanned(scan_result);
					onBackPressed();
				} else {
					reg_device = false;
					// it's a 16 bit QR code message
					// Find in internal list using key scan_result

					String temp = Utility.get_from_GTParamsDataBase(this, scan_result);
					// A stored value that is not empty and holds none of the four markers is a
					// message to show; otherwise the scanned key itself goes into the box and is
					// sent.
					if ((temp.length() > 0) && (!temp.contains("@&")) && (!temp.contains("@!")) && (!temp.contains("%!")) && (!temp.contains("%#"))) {
						bmessageQrCode = true;
						// if there is ^# then it is a GT QRCODE but is for users
						if (temp.contains("^#")) {
							// adding a dialog for the user to choose
							display_dialog(temp.substring(2));
						} else {
							showAlert("Message", temp);
						}
					} else {
						txt_barcodeInfo.setText(scan_result);

						if (bgtQrCode) {
							btn_sendInfo.performClick();
						}
					}
				}
			} else {
				reg_device = false;

				// For a GTXQR code longer than 18 characters, the first 16 characters are sent and
				// the text from index 17 on becomes the alert message. For example, 16 code
				// characters, one separator, then "Hello" sends the 16 characters and shows
				// "Hello".
				if (scan_result.contains("GTXQR")
						&& scan_result.length() > 18) {
					bmessageQrCode = true;
					bgtQrCode = true;

					String barcode_info = scan_result.substring(0, 16);
					txt_barcodeInfo.setText(barcode_info);

					scan_result = scan_result.substring(17);
					show_alert = true;
					btn_sendInfo.performClick();

				} else if (scan_result.contains("GTXDA")) {

					bgtQrCode = true;
					// Characters 5 to 7 are checked as a day; on a match the first 8 characters
					// are sent and the rest is shown, while on no match bmessageQrCode stays false
					// and the send handler may leave the screen.
					String day = scan_result.substring(5, 8);
					if (Utility.day_match(day)) {
						// As for GTXQR, the code (GTXDA and the day) fills the box to be sent and
						// the screen stays for the message.
						bmessageQrCode = true;
						txt_barcodeInfo.setText(scan_result.substring(0, 8));
						show_alert = true;
					}

					scan_result = scan_result
						.substring(8);
					btn_sendInfo.performClick();
				}  else if (scan_result.contains("GTXID")) {
					// Health report ID
					// TODO Confirm all characters are valid

					GTConstants.report_name = Utility.cleanString(scan_result.substring(5));
					Toast.makeText(this, "ID: " + scan_result.substring(5), Toast.LENGTH_LONG).show();

					onBackPressed();

				} else if (!scan_result.substring(0, 10).contains("ANSI")
						&& !scan_result.contains("AAMVA")) {

					// Only 17-character codes starting with WB are handled here; other
					// 17-character codes do nothing.
					if(scan_result.length() == 17){
						if(scan_result.substring(0, 2).equals("WB")){
							showBarcodeBox(true);
							eventNum = "29";
							editText1.setText("BMW VIN");
							editText1.setVisibility(View.VISIBLE);
							// The box defaults to the code with ",No Tag"; the dialog's OK
							// replaces that with the code and the entered number, and the user
							// then presses send, which uses the "29" header.
							txt_barcodeInfo.setText(scan_result + ",No Tag");


							AlertDialog.Builder dialog = new AlertDialog.Builder(this);
							dialog.setTitle("Driver ID");
							dialog.setMessage("Add a Driver ID?");

							final EditText input = new EditText(this);  
							input.setInputType(InputType.TYPE_CLASS_NUMBER);
							dialog.setView(input);  
							input.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);


							dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									tagText = input.getText().toString().trim();
									txt_barcodeInfo.setText(scan_result + "," + tagText);
								}
							});

							dialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});


							dialog.show();		
						}
					} else {
						// Not a DL
						// Not a GT QR CHECK IN CODE or a 16-bit code in our database

						Toast.makeText(this, "Not a valid code ", Toast.LENGTH_LONG).show();

						// error probably bad scan, try again	
						if(bgtQrCode){
							// restart scanner
							if (mScannerView != null)
								mScannerView.stopCamera();
							mScannerView = null;
							mScannerView = new ZXingScannerView(this);                // Programmatically initialize the scanner view
							setContentView(mScannerView);                // Set the scanner view as the content view
							mScannerView.setResultHandler(this);
							mScannerView.setSoundEffectsEnabled(true);
							mScannerView.startCamera();
							mScannerView.stopCamera();
							mScannerView.startCamera();

						} else {
							// return to previous screen
							onBackPressed();
						}
					}
				} else {
					// DL 
					// parse the drivers license and send the data
                    			try {
                        			String temp = Utility.parseDriversLicense(this, scan_result);

						// parseDriversLicense returns fields joined by "~": index 0 is the text to
						// show and index 2 a boolean string that picks the licence or registration
						// wording.
						String[] tempParse = temp.split("~");
						String substr = tempParse[0];

						// The first scan of a pair creates a key from the current time and offers
						// to scan the other document; a later scan reuses the existing key.
						// Closing with showAlert's OK or the DMV Cancel clears the key, ending the
						// pair.
						if(Boolean.valueOf(tempParse[2]) && GTConstants.dataBaseKey.equals("")){
							showDMVAlert("License Scan", substr + CRLF + "Scan Registration?");
							// generate a dbKey here
							GTConstants.dataBaseKey = String.valueOf(System.currentTimeMillis());
							substr += "Key: " + GTConstants.dataBaseKey + CRLF;
						} else if(Boolean.valueOf(tempParse[2]) && !GTConstants.dataBaseKey.equals("")){
							showAlert("License Scan", substr);
							substr += "Key: " + GTConstants.dataBaseKey + CRLF;
						} else if(!Boolean.valueOf(tempParse[2]) && GTConstants.dataBaseKey.equals("")){
							showDMVAlert("Registration Scan", substr + CRLF + "Scan License?");
							// generate a dbKey here
							GTConstants.dataBaseKey = String.valueOf(System.currentTimeMillis());
							substr += "Key: " + GTConstants.dataBaseKey + CRLF;
						} else if(!Boolean.valueOf(tempParse[2]) && !GTConstants.dataBaseKey.equals("")){
							showAlert("Registration Scan", substr);
							substr += "Key: " + GTConstants.dataBaseKey + CRLF;
						}
						
						// The text with its key line is wrapped by getDMVMessage and sent from a
						// worker thread.
						substr = Utility.getDMVMessage(substr);

						final String substrFinal = substr;
						// run a thread to start the network requests
						Thread newThread = new Thread() {
							public void run() {
								Looper.prepare();
								UpdateDataToServer(substrFinal, true);
							}
						};
						newThread.start();


                        		} catch(Exception e) {
                            			Toast.makeText(this, "ERROR: " + e, Toast.LENGTH_LONG).show();
                        		}
				} // end DL
				
				// Only the GTXQR branch and a matching GTXDA day set show_alert, and by then
				// scan_result holds just the message part.
				if(show_alert)
					showAlert("Message", scan_result);

			}
		} else {
			// Reached on an unregistered device when the code is not a 16-character code starting
			// with AD.
			editText1.setText("Not a registration code!");
		}
	}

	/**
	 * Each button stores a different extra for HomeScreen and then leaves the screen.
	 */
	private void display_dialog(String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Select");
		dialog.setMessage(message);
		dialog.setPositiveButton("All Clear", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HomeScreen.setExtra("GTXDBClear");
				onBackPressed();
			}
		});

		dialog.setNeutralButton("Note", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HomeScreen.setExtra("GTXDBNote");
				onBackPressed();
			}
		});

		dialog.setNegativeButton("Report", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HomeScreen.setExtra("GTXDBReport");
				onBackPressed();
				
			}
		});
		dialog.show();
	} 


	protected void UpdateDataToServer(String barCodeMessage, boolean sync) {

		// Waits in 100 ms steps until no other transmission is running; this blocks, so it is only
		// called from worker threads.
		while(Utility.isTransmitBusy()){
			Utility.Sleep(100);
		}

		Utility.sendDataToServer(this, barCodeMessage, true, sync, true);
	}


	private void showAlert(String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		// During a registration the fixed text replaces the given message.
		if(reg_device){
			dialog.setMessage("License registration being processed");
		} else {
			dialog.setMessage(message);
		}
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Closing the alert clears any licence key and the message flag, keeps the box
				// text only for message codes, and leaves the screen.
				GTConstants.dataBaseKey = "";
				if (!bmessageQrCode) {
					txt_barcodeInfo.setText("");
				}
				bmessageQrCode = false;
				onBackPressed();
			}
		});

		dialog.show();
	}

	private void showDMVAlert(String title, String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!bmessageQrCode) {
					txt_barcodeInfo.setText("");
				}
				bmessageQrCode = false;
				// OK keeps the licence key and starts a new scan, so the second document is linked
				// to the same key.
				btn_scan.performClick();
			}
		});

		
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GTConstants.dataBaseKey = "";
				if (!bmessageQrCode) {
					txt_barcodeInfo.setText("");
				}
				bmessageQrCode = false;
				onBackPressed();
			}
		});


		dialog.show();
	}

	private void showBarcodeBox(boolean bshow) {
		if(bshow){
			barcodeLayout.setVisibility(View.VISIBLE);
			editText1.setVisibility(View.VISIBLE);
		} else {
			// The instruction text stays visible on unregistered devices so the registration
			// prompt remains on screen.
			barcodeLayout.setVisibility(View.INVISIBLE);
			if(Utility.deviceRegistered()){
				editText1.setVisibility(View.INVISIBLE);
			} else {
				editText1.setVisibility(View.VISIBLE);
			}
		}
	}
}
