/*
 * Hosts the Cordova web app: onCreate initialises Cordova, registers the activity and its web view
 * with Util, starts BackgroundService and loads the bundled index page. On each resume it either
 * opens the notification screen for a pending notification bundle or refreshes the screen, then
 * completes any pending location callback once. Activity results go either to the barcode callback
 * or to the camera plugin.
 */
package com.drabevio.marshm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drabevio.marshm.autopunch.BackgroundService;
import com.drabevio.marshm.autopunch.DacamUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.apache.cordova.CordovaActivity;

public class phonegapMobileApps extends CordovaActivity {
    /**
     * Set to null in onCreate; onResume acts on it only after other code has stored a notification
     * bundle here.
     */
    public static Bundle _notifybundle = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        super.init(); 
		Util.setContext(this);
		Util.setWebView(appView);
		startService(new Intent(this, BackgroundService.class));
	        _notifybundle = null;
	       
	        super.loadUrl("file:///android_asset/www/index.html");
	}
    @Override 
    protected void onResume()
    {
    	super.onResume();
    	 // onCreate hands this activity and its web view to Util; getNotificationMessage stores them again.
    	 if(Util.getWebView() != null && _notifybundle != null && (!getNotificationMessage(_notifybundle,true).equals("")))
         {
    		 String msg = "openNotificationScreen('"+getNotificationMessage(_notifybundle,true)+"')";
    		 Log.e("EEEEEEEE", "Resumed msg - "+msg);
         	 Util.getWebView().sendJavascript(msg);
         	// The notification count and stored details are cleared only after the screen has been
         	// opened, so each batch is shown once.
         	DacamUtil.setGCMNotificationCount(this, 0);
         	DacamUtil.clearGCMNotificationDetails(this);
         }
         else if(Util.getWebView() != null){
        	 Util.getWebView().sendJavascript("refreshscreen()");
         }
    	 
    	
    	 if(Util.getWebView() != null && Util.getLocationCalback() != null){
    		 Util.getLocationCalback().success("success");
    		 // Clearing the callback makes success fire at most once per registration.
    		 Util.setLocationCalback(null);
    	 }
    }
    
    /**
     * Only the tag "Notifi_Service" collects stored details; each is URL-encoded and followed by
     * "$$", so {"a b"} gives "a+b$$". With isresume true the result is just that list, or empty
     * for any other tag, which makes onResume refresh instead. With isresume false it is the tag
     * (or the "ss" value) plus "&messagedetails=" and the list.
     */
    protected String getNotificationMessage(Bundle b,boolean isresume)
    { 
    	String indentattri     = b.getString("ss");
		String formnoti        = b.getString("notificationTag");
		Util.setContext(this);
		Util.setWebView(super.appView);
		String additionalattri = "";
		String tadditionalattri = "";
		if(formnoti != null)
			indentattri = formnoti;
		Log.e("EEEEEEEE", "onCreeeeeeeateeeeeee");
		if(formnoti != null && formnoti.equals("Notifi_Service"))
		{
			HashSet<String> list = DacamUtil.getGCMNotificationDetails(this);
			String listdetails = "";
			// HashSet order is unspecified, so the order of the details in the string is not
			// fixed.
			for (String mdetail : list) 
			{
				try {
					 listdetails += URLEncoder.encode(mdetail, "UTF-8")+"$$";
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
    		additionalattri = "&messagedetails="+listdetails;
    		tadditionalattri = ""+listdetails;
		}
    	if(!isresume)
    		tadditionalattri = indentattri+additionalattri;
		return tadditionalattri;
   }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

	    if(resultCode == RESULT_OK || requestCode != 4){
	    	// Request code 4 is taken as a barcode scan; other results, cancelled ones too, go
	    	// to the camera plugin.
	    	if(requestCode == 4)
	    	{
	    	   String contents = intent.getStringExtra("SCAN_RESULT");
	    	   Util.setBarcodeText(contents);
	    	   Util.getCallbackContext().success(contents);
	    	}
	    	else if(Util.getCameraLauncherObj() != null)
	    	{
	    		Util.getCameraLauncherObj().onActivityResult(requestCode, resultCode, intent);
	    	}
	    }
	    else
	    	Util.getCallbackContext().error("cancelled");
	  }
 }
