package com.pelmevio;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class xml {
        public static final int filepaths=0x7f0b0000;
        public static final int nfc_tech_filter=0x7f0b0001;
    }
    public static final class styleable {
        public static final int[] BarcodeScannerView = { R.attr.borderAlpha, R.attr.borderColor, R.attr.borderLength, R.attr.borderWidth, R.attr.cornerRadius, R.attr.finderOffset, R.attr.laserColor, R.attr.laserEnabled, 
				R.attr.maskColor, R.attr.roundedCorner, R.attr.shouldScaleToFill, R.attr.squaredFinder };
        public static final int BarcodeScannerView_borderAlpha=0;
        public static final int BarcodeScannerView_borderColor=1;
        public static final int BarcodeScannerView_borderLength=2;
        public static final int BarcodeScannerView_borderWidth=3;
        public static final int BarcodeScannerView_cornerRadius=4;
        public static final int BarcodeScannerView_finderOffset=5;
        public static final int BarcodeScannerView_laserColor=6;
        public static final int BarcodeScannerView_laserEnabled=7;
        public static final int BarcodeScannerView_maskColor=8;
        public static final int BarcodeScannerView_roundedCorner=9;
        public static final int BarcodeScannerView_shouldScaleToFill=10;
        public static final int BarcodeScannerView_squaredFinder=11;
    };	
    public static final class string {
        public static final int Accel_Sensor=0x7f090000;
        public static final int Code=0x7f090001;
        public static final int Phone_Num=0x7f090002;
        public static final int Server_Add=0x7f090003;
        public static final int Server_Port=0x7f090004;
        public static final int State=0x7f090005;
        public static final int Title=0x7f090006;
        public static final int app_name=0x7f090007;
        public static final int check_box_message=0x7f090008;
        public static final int checkpoint_name=0x7f090009;
        public static final int diagnostic_title=0x7f09000a;
        public static final int hello=0x7f09000b;
        public static final int postorder_title=0x7f09000c;
    }
    public static final class layout {
        public static final int checkbox=0x7f080000;
        public static final int checkpointscreen=0x7f080001;
        public static final int diagnostics=0x7f080002;
        public static final int homescreen=0x7f080003;
        public static final int incident_report=0x7f080004;
        public static final int jpg_dialog=0x7f080005;
        public static final int optionscreen=0x7f080006;
        public static final int panicscreen=0x7f080007;
        public static final int post_order=0x7f080008;
        public static final int reportscreen=0x7f080009;
        public static final int scanbarcodescreen=0x7f08000a;
        public static final int scroll_dialog=0x7f08000b;
        public static final int signaturescreen=0x7f08000c;
        public static final int simplerow=0x7f08000d;
        public static final int single_image=0x7f08000e;
        public static final int spinner_text=0x7f08000f;
        public static final int spinner_text_1=0x7f080010;
        public static final int splashscreen=0x7f080011;
        public static final int toast_layout=0x7f080012;
    }
    public static final class integer {
		public static final int viewfinder_border_length=0x7f070000;
		public static final int viewfinder_border_width=0x7f070001;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f060000;
        public static final int LinearLayout02=0x7f060001;
        public static final int SCROLLER_ID=0x7f060002;
        public static final int activityText=0x7f060003;
        public static final int activityText1=0x7f060004;
        public static final int bannerText=0x7f060005;
        public static final int bannerText1=0x7f060006;
        public static final int barcodeLayout=0x7f060007;
        public static final int btnSave_linearlayout=0x7f060008;
        public static final int btn_AddCheckPoint=0x7f060009;
        public static final int btn_DeleteCheckPoint=0x7f06000a;
        public static final int btn_DialContact=0x7f06000b;
        public static final int btn_Send=0x7f06000c;
        public static final int btn_back=0x7f06000d;
        public static final int btn_camera=0x7f06000e;
        public static final int btn_goto_dial=0x7f06000f;
        public static final int btn_goto_report=0x7f060010;
        public static final int btn_goto_scan=0x7f060011;
        public static final int btn_load=0x7f060012;
        public static final int btn_mic=0x7f060013;
        public static final int btn_next_done=0x7f060014;
        public static final int btn_save=0x7f060015;
        public static final int btn_scan=0x7f060016;
        public static final int btn_select=0x7f060017;
        public static final int btn_sendInfo=0x7f060018;
        public static final int btn_sendPanicMessage=0x7f060019;
        public static final int btn_taa=0x7f06001a;
        public static final int btn_trash=0x7f06001b;
        public static final int cancel_report1=0x7f06001c;
        public static final int cancel_signature=0x7f06001d;
        public static final int capture_signature=0x7f06001e;
        public static final int checkpoint=0x7f06001f;
        public static final int checkpointText=0x7f060020;
        public static final int checkpoint_spinner=0x7f060021;
        public static final int child_linearlayout=0x7f060022;
        public static final int chkTitleText=0x7f060023;
        public static final int clear_signature=0x7f060024;
        public static final int dataField=0x7f060025;
        public static final int diagText=0x7f060026;
        public static final int diagnostics=0x7f060027;
        public static final int diagtitleText=0x7f060028;
        public static final int dialogtext=0x7f060029;
        public static final int documentListView=0x7f06002a;
        public static final int editActivity1=0x7f06002b;
        public static final int editCKText1=0x7f06002c;
        public static final int editDate1=0x7f06002d;
        public static final int editName1=0x7f06002e;
        public static final int editText1=0x7f06002f;
        public static final int editTime1=0x7f060030;
        public static final int edit_PanicCall=0x7f060031;
        public static final int edit_Port=0x7f060032;
        public static final int edit_addr=0x7f060033;
        public static final int gridview=0x7f060034;
        public static final int imageGps=0x7f060035;
        public static final int imageServer=0x7f060036;
        public static final int imageView1=0x7f060037;
        public static final int imgSplash=0x7f060038;
        public static final int incidentTypeText=0x7f060039;
        public static final int incident_report=0x7f06003a;
        public static final int layout_root=0x7f06003b;
        public static final int lblDistanceInterval_linearlayout=0x7f06003c;
        public static final int lblTimeInterval_linearlayout=0x7f06003d;
        public static final int lblTitle_linearlayout=0x7f06003e;
        public static final int lbl_distances=0x7f06003f;
        public static final int lbl_minutes=0x7f060040;
        public static final int linearLayout1=0x7f060041;
        public static final int linearLayout2=0x7f060042;
        public static final int linearLayout5=0x7f060043;
        public static final int msg_text=0x7f060044;
        public static final int nameText=0x7f060045;
        public static final int nameText1=0x7f060046;
        public static final int noMotiomTimer_linearlayout=0x7f060047;
        public static final int post_order=0x7f060048;
        public static final int promptText=0x7f060049;
        public static final int radioNo=0x7f06004a;
        public static final int radioYes=0x7f06004b;
        public static final int radioYesNo=0x7f06004c;
        public static final int reportscreen=0x7f06004d;
        public static final int rowTextView=0x7f06004e;
        public static final int seekbar=0x7f06004f;
        public static final int send_report1=0x7f060050;
        public static final int signaturescreen=0x7f060051;
        public static final int skip=0x7f060052;
        public static final int spinnerText=0x7f060053;
        public static final int spinner_contacts=0x7f060054;
        public static final int spinner_distance=0x7f060055;
        public static final int spinner_list=0x7f060056;
        public static final int spinner_state=0x7f060057;
        public static final int spinner_time=0x7f060058;
        public static final int textCheckPointData=0x7f060059;
        public static final int textCheckPointSpinner=0x7f06005a;
        public static final int textUsername=0x7f06005b;
        public static final int titleText=0x7f06005c;
        public static final int toast_image=0x7f06005d;
        public static final int toast_layout_root=0x7f06005e;
        public static final int txtPanicCall_linearlayout=0x7f06005f;
        public static final int txtServerAddr_linearlayout=0x7f060060;
        public static final int txtServerPort_linearlayout=0x7f060061;
        public static final int txtWarning=0x7f060062;
        public static final int txt_PanicCall=0x7f060063;
        public static final int txt_ServerAddr=0x7f060064;

        public static final int txt_ServerPort=0x7f060065;
        public static final int txt_barcodeInfo=0x7f060066;
        public static final int txt_timer=0x7f060067;
    }
    public static final class drawable {
        public static final int appbg=0x7f050000;
        public static final int back_btn=0x7f050001;
        public static final int barcode=0x7f050002;
        public static final int barcode_information_tab=0x7f050003;
        public static final int btn_av=0x7f050004;
        public static final int btn_blank_camera=0x7f050005;
        public static final int btn_blank_dial=0x7f050006;
        public static final int btn_blank_report=0x7f050007;
        public static final int btn_blank_scan=0x7f050008;
        public static final int btn_delete=0x7f050009;
        public static final int btn_load=0x7f05000a;
        public static final int btn_select=0x7f05000b;
        public static final int btn_select_1=0x7f05000c;
        public static final int btn_taa=0x7f05000d;
        public static final int call_btn=0x7f05000e;
        public static final int callonpanic_tab=0x7f05000f;
        public static final int cancel_btn=0x7f050010;
        public static final int clear_btn=0x7f050011;
        public static final int contacts_tab=0x7f050012;
        public static final int done_btn=0x7f050013;
        public static final int gps_fix=0x7f050014;
        public static final int gps_lost=0x7f050015;
        public static final int gt_launcher_ps=0x7f050016;
        public static final int gt_notification=0x7f050017;
        public static final int home_spinner_bg=0x7f050018;
        public static final int icon=0x7f050019;
        public static final int img_gps=0x7f05001a;
        public static final int img_server=0x7f05001b;
        public static final int incident_codes=0x7f05001c;
        public static final int locationupdateintervals_tab=0x7f05001d;
        public static final int next_btn=0x7f05001e;
        public static final int no_motion_timer=0x7f05001f;
        public static final int normal_bg=0x7f050020;
        public static final int not_sent=0x7f050021;
        public static final int option_edittext_bg=0x7f050022;
        public static final int option_spinner_bg=0x7f050023;
        public static final int save_btn=0x7f050024;
        public static final int scan_btn=0x7f050025;
        public static final int scan_textbox=0x7f050026;
        public static final int scanbarcode_tab=0x7f050027;
        public static final int send_btn=0x7f050028;
        public static final int send_panic_tab=0x7f050029;
        public static final int sendbt=0x7f05002a;
        public static final int server_conn=0x7f05002b;
        public static final int server_nocon=0x7f05002c;
        public static final int serverdetails_tab=0x7f05002d;
        public static final int splash=0x7f05002e;
        public static final int toast_message=0x7f05002f;
        public static final int transparentbg=0x7f050030;
        public static final int wifi_loc=0x7f050031;
    }
    public static final class color {
    	public static final int viewfinder_border = 0x7f040000;
    	public static final int viewfinder_mask = 0x7f040002;
    	public static final int viewfinder_laser = 0x7f040001;
    }
	public static final class attr {
		public static final int borderAlpha = 0x7f030000;
        public static final int borderColor = 0x7f030001;
        public static final int borderLength = 0x7f030002;
        public static final int borderWidth = 0x7f030003;
        public static final int cornerRadius = 0x7f030004;
        public static final int finderOffset = 0x7f030005;
        public static final int laserColor = 0x7f030006;
        public static final int laserEnabled = 0x7f030007;
        public static final int maskColor = 0x7f030008;
        public static final int roundedCorner = 0x7f030009;
        public static final int shouldScaleToFill = 0x7f03000a;
        public static final int squaredFinder = 0x7f03000b;
	}
	public static final class array {
		public static final int Code_array=0x7f020000;
		public static final int Contacts_array=0x7f020001;
		public static final int Distanceinterval=0x7f020002;
		public static final int StateList=0x7f020003;
		public static final int TimeUpdate=0x7f020004;
		public static final int incident_fields=0x7f020005;
		public static final int traffic_fields=0x7f020006;
	}
	public static final class anim {
		public static final int activityfadein = 0x7f010000;
		public static final int splashfadeout = 0x7f010001;
	}
}
