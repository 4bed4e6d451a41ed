/*
 * Holds shared constants as fields of an interface, so a class that implements it can use the
 * names unqualified, and other classes reach them as StringConstants.NAME. The values fall into
 * log tags, preference and intent keys, user-facing messages, table names and date-time patterns.
 * Nothing here has behaviour. Where a value serves as a storage key, changing its text means data
 * saved under the old text is no longer found by that key.
 */
package com.drabevio.marshm.autopunch;

public interface StringConstants {
		
		public final String SERVER_NO_ERROR="";
	
		public final String MYNAME="Cratio";
		public final String EMPTYSTRING="";
		public final String BARCODESCANNER="barcode";
		public final String  ERROR="Error: ";
		public final String TAGLOG="Log";
		public final String TAGGPSGETTER="GpsGetter";
		public final String TAGAUTOPUNCH="AutoPunch";
		public final String IMEINUMBER="getIMEI";
		public final String CHECKINGLOCATIONPROVIDER="locationprovideron";
		/**
		 * Holds the same text as NONETGOINGOFFLINE, but the two are separate fields and can drift
		 * apart if only one is edited.
		 */
		public final String NODATACONNECTION="No Internet Connection";
		public final String LOCATIONSETTINGS="gotoLocationSettings";
		public final String GPSENBLEKEY="enabled";
		public final String LOCATIONNOTFOUND = " - ";
		public final String LOGFILENAME="MOBAPPSLOG.txt.0";
		public final String DIRECTORYSEPERATOR="/";
		public final String MOBILE_FILE_PATH="cratio";
		
		
		public final String NOTIFICATIONSTATUSNAME="notificationstatus";
		public final String NOTIFICATION_STATUS="Status";
		
		public final String INTERGRITYERROR="Integrity constraint violation";
		public final String SQLITEDATABASELOCKED="SQLiteDatabaseLocked";
        public final String HOSTING_SHAREDPREFERENCES="hostinginfo";

        public final String PRODUCT_ID_KEY="productidkey";
		
		public final String SETUPKEY = "Setup";
		public final String NONETGOINGOFFLINE = "No Internet Connection";

		public final String CLICKTOCALL = "call";
		public final String CLICKTOSENDMAIL = "sendmail";
		public final String CLICKTOOPENGMAP = "gmap"; 
		
	    public final String MAILAPPNOTFOUND = "Gmail not Installed on this Device. Please Install and Try Again.";
	    
	    public final String MAPAPPNOTFOUND= "Google Maps not Installed on this device. Please Install and Try Again.";
	    public final String NONETCONNECTIONFORMAP= "No Data Connection for Map";
     	public final String NONETCONNECTION="Network connectivity not available. Please try again.";
     	public final String NONETCONNECTIONFORLOCATION="Network connection not available to fetch location";    	
     	public final String MEMORYFULL = "Memory Full: Insufficient Space on the Device"; 
     	public final String NOTSUPPORTED="Not Supported";
		public final String BACKUPDB="backupDB";
		public final String DBNOTRESTORED="DB not Restored";
		public final String UPDATEAPPLICATION="updateapplication";
		public final String DEFULTIMAGEURL="images/ficon.png";
		public final String IMAGESCRKEY="scr";
		public final String DEFAULT_CLIENTID="";
		
		/**
		 * 24-hour HH, as in DATETIMEFORMAT.
		 */
		public final String DB_DATETIME_FORMATE="yyyy-MM-dd HH:mm:ss";
		/**
		 * Year-first patterns like this one and DATEFORMAT sort correctly as plain text, while
		 * GUI_DATE_FORMAT puts the day first. Converting between them needs a parse with one
		 * pattern and a format with the other.
		 */
		public final String DB_DATE_FORMATE="yyyy-MM-dd";
		public final String GUI_DATE_FORMAT="dd-MM-yyyy";
		
     	public final String LocationAccuracy="LocationAccuracy";
     	/**
     	 * These all-zero placeholders have the shapes of DB_DATE_FORMATE and TIMEFORMAT output
     	 * rather than a real date or time.
     	 */
     	public final String EMPTY_DATE_VALUE="0000-00-00";
     	public final String EMPTY_TIME_VALUE="00:00:00";
     	public final String LOCATIONFETCHING="Please wait! Location is Fetching";
     	public final String CLICKTOLOCATION="Click to View Location ";
     	public final String UNABLETODISPLAYLOCATION="Unable to Display Location";
     	/**
     	 * hh runs 1–12, so noon formats as 12:00 PM.
     	 */
     	public final String AMPMTIMEFORMAT="hh:mm a";
	   /**
	    * Capital HH runs 0–23, unlike hh in AMPMTIMEFORMAT, and this pattern drops the seconds
	    * field that TIMEFORMAT keeps.
	    */
	   public final String TIMEWITHOUTSECFORMAT="HH:mm";
    	public final String TIMEFORMAT= "HH:mm:ss";
    	public final String DATEFORMAT="yyyy-MM-dd";
    	/**
    	 * OwnLog and the auto-punch code use this pattern.
    	 */
    	public final String DATETIMEFORMAT="yyyy-MM-dd HH:mm:ss";
    	/**
    	 * Ends with an opening double quote and has no closing quote of its own.
    	 */
    	public final String PARSEEXCEPTION="ERROR: could not parse date in string \"";
    	public final String CLOSECAMERA="Camera is using by other application Kindly close it before using";
    	public final long SERVICETHRESHOULDTIME=1000;
    	public final String AUTOPUNCHFORMNAME="table_41";
    	
		public final String EMAILEXPRESSION = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+";
		//Offset value for mobile getting timezone offset value
		public final String MOBILEOFFSETVALUE="mobileoffsetvalue";
		//Day wise Data
		public final String USERACTIVITYTABLE="table_45";
		public final String DAILYACTIVITYTABLE="table_46";
		public final String SIGNEDOUT_COMPUTE_DB="signedoutbycomputedb";
		/**
		 * Interface fields are implicitly public, static and final, so this field is a constant
		 * like the others even though it has no modifiers.
		 */
		long WORKINGEXTRATIME=22000;

	public final String SYNCBACKENDPROGRESS="Data Upload/Download operation is being performed in Background, Please wait";
    public final String SUCCESSFULLUSERIDKEY="successfuluserid";
    public final String SUCCESSFULLPASSWORDKEY="successfulpwd";
    public final String REMEMBERLASTLOCATIONKEY="rememberedlastlocation";
	
	
}
