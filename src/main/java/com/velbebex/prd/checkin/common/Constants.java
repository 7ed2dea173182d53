/*
 * Holds app-wide settings as static fields: app and preference names, the check-in log table and
 * its columns, backend endpoint addresses, idle and refresh intervals, printer settings, merchant
 * login details and phone-length limits. Most fields are not final, so they are shared state that
 * can be reassigned at runtime and that every later reader sees. Static fields are initialized in
 * the order written, which is why URL_HOST and BACKEND_API_VERSION come before the addresses built
 * from them.
 */
package com.velbebex.prd.checkin.common;

public class Constants {
    public static final String APP_PATH					= "velbebex";
    
	public static final String PREFS_NAME 				= "VELBEBEX.PREF";
		
	public static final String SPACE 					= " ";
	public static final int CONNECTION_TIMEOUT 			= 15;
	public static final int SOCKET_TIMEOUT 				= 15;
	public static final String PREFIX_APK 				= "velbebex_";
	
	public static final boolean DEBUG                      = true; 
	public static boolean UPLOAD_LOG                       = false;   // DO NOT CHANGE THIS. 
	public static final String DEBUG_TAG               = "VELBEBEX";
	
	public static final String ASURA_ID                    = "";
	public static final String DB_NAME                     = "velbebex.db";
	
	/**
	 * Table and column names are plain static strings, so reassigning one changes the name that
	 * every later reader of the field sees.
	 */
	public static String TABLE_NAME_CHECKINLOG             = "checkin_log";
	public static       String COL_CHECKINLOG_ID                   = "";
	public static       String COL_CHECKINLOG_PHONE                = "phone";
	public static       String COL_CHECKINLOG_EMAIL                = "email";
	public static       String COL_CHECKINLOG_TOKEN                = "token";
	public static       String COL_CHECKINLOG_CREATED              = "created";
	public static       String COL_CHECKINLOG_POSTED               = "posted";
	
	public static String BACKEND_API_VERSION               = "2401"; 	            
	public static String BUILD_VERSION 		           = "";
	public static String URL_HOST                          = "https://www.checkin-service.example";  // QA/Prod URL
	public static String HOST_DOMAIN                       = "checkin-service.example";
	/**
	 * Built once at class initialization from URL_HOST and BACKEND_API_VERSION, so with the values
	 * here it is URL_HOST followed by /tab/api2401/index.php.
	 */
	public static String URL                               = URL_HOST+"/tab/api"+BACKEND_API_VERSION+"/index.php";	
	/**
	 * The signup path ends in '?', and URL_REFER, URL_INSTANCE and AMPERSAND have the shape of
	 * query-string parts: keys ending in '=' and the '&' separator.
	 */
	public static String URL_SIGNUP_PAGE                   = "/dir/plugins/tablet-v2.1/?";
	public static String URL_FOLDER                        = "";
	public static String URL_REFER                         = "ref=";
	public static String URL_INSTANCE                      = "instance=";

	public static String URL_HOST_DEV                      = "http://dev.checkin-service.example"; // DEV URL
	
	public static String AMPERSAND                         = "&";
	public static String HYPHEN                            = "-";

	public static final int UI_UPDATE_CHARGER_STATUS       = 3;

	public static final int STARIO_TIMEOUT                 = 10000; // in millisecond
	public static final String STARIO_PORT_NAME            = "";
	public static final String STARIO_PORT_SETTINGS        = "";

	/**
	 * These final addresses are fixed when the class initializes, so a later change to URL_HOST or
	 * BACKEND_API_VERSION reaches neither them nor URL.
	 */
	public static final String APP_CONFIG_FILE             = URL_HOST+"/tab/api"+BACKEND_API_VERSION+"/appConfig.php";
	public static final String APP_VERSION_FILE            = URL_HOST+"/tab/api"+BACKEND_API_VERSION+"/appVersion.php";
	public static final String APP_APKFILE_FILE            = URL_HOST+"/tab/apk/"; 
	public static final String APP_UPLOADLOG_FILE          = URL_HOST+"/tab/api"+BACKEND_API_VERSION+"/upload_log.php";
	public static final String APP_REDEEM_FILE             = URL_HOST+"/tab/api"+BACKEND_API_VERSION+"/redeem_reward.php";

	// Default times in seconds 
	public static int TIME_IDLE_PHONE_CLEAR                = 10;
	public static int TIME_IDLE_MSG_CLEAR                  = 10;
	public static int TIME_IDLE_CHECKIN_ERROR              = 30;
	public static int TIME_IDLE_EMAIL_CLEAR                = 60;
	public static int TIME_IDLE_REDEEM_SELECT              = 120;
	public static int TIME_IDLE_REDEEM_REDEEM              = 120;
	public static int AUTO_UPDATE_TIME                     = 3600; // 1 hr
	public static int NETWORK_UPDATE_REPEATE               = 60; // 60 sec
	/**
	 * PrinterBluetoothConn does not read this value; its reconnect and status timers use their own
	 * fixed 60-second period.
	 */
	public static int PRINTER_UPDATE_REPEATE               = 15;
	public static int CONFIG_UPDATE_REPEATE                = 1;
	public static int TIME_IDLE_OPTIN_YESNO                = 30;
	public static int TIME_IDLE_OPTIN_CONFIRM              = 180;
	public static int TIME_MIN_CHECKIN                     = 4;
	
	//Store login info
	public static       String MERCHANT_CLUB_ID             = "";
	/**
	 * PrintReceipt.receipt(Reward) reads MERCHANT_NAME, MERCHANT_COUNTRY, MERCHANT_CITY and
	 * MERCHANT_LOCATION each time it prints, so they must be set before a receipt is made or the
	 * defaults are printed.
	 */
	public static       String MERCHANT_NAME                = "";
	public static       String MERCHANT_FOLDER              = "";
	public static       String MERCHANT_COUNTRY             = "";
	public static       String MERCHANT_CITY                = "";
	public static       String MERCHANT_LOCATION            = "";
	public static       String MERCHANT_LOCALE              = "";
	/**
	 * Holds the text "0", not an int, so code comparing it must use string equality.
	 */
	public static       String MERCHANT_REDEEM              = "0";
	public static       int    MERCHANT_PRINTER             = 0;
	public static       int    MERCHANT_PRINTER_COUPON      = 1;
	public static       boolean    MERCHANT_SMS_OPTIN       = false;
	/**
	 * The default is the four-letter text "NULL", not a null reference, so a null check does not
	 * catch an unset join code or word.
	 */
	public static String MERCHANT_JOIN_CODE                = "NULL";
	public static String MERCHANT_JOIN_WORD                = "NULL";

	//Ph Format information
	public static int    PHONE_MAX_LENGTH                  = 10;
	/**
	 * With both limits at 10, the range from minimum to maximum holds only one length.
	 */
	public static int    PHONE_MIN_LENGTH                  = 10;
	public static String PHONE_FORMAT                      = "";
	
}
