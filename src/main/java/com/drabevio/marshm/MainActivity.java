/*
 * Cordova activity that loads the bundled web page and passes native events to it. On resume it
 * either opens a notification screen or refreshes the page. It sends activity results to a barcode
 * callback or to a camera launcher held in Util. getNotificationMessage turns a notification
 * bundle into the string the page receives.
 */
package com.drabevio.marshm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drabevio.marshm.autopunch.DacamUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	public static Bundle _notifybundle =null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		Util.setContext(this);
		Util.setWebView(appView);
		// Cleared on each creation, so a bundle left from before does not open the notification
		// screen on the first resume.
		_notifybundle  =null;
		super.loadUrl("file:///android_asset/www/index.html");
	}

	@Override
    	protected void onResume() {
		super.onResume();
		if(Util.getWebView()!= null && _notifybundle != null && !getNotificationMessage(_notifybundle,true).equals("")){
			// The details are URL-encoded, so no quote can end the single-quoted JavaScript
			// literal early; the notification count and stored details are reset afterwards.
			String msg = "openNotificationScreen('"+getNotificationMessage(_notifybundle,true)+"')";
			Log.e("EEEEEEEE", "Resumed msg - "+msg);
			Util.getWebView().sendJavascript(msg);
			DacamUtil.setGCMNotificationCount(this,0);
			DacamUtil.clearGCMNotificationDetails(this);
		}else{
			if(Util.getWebView() != null)
				Util.getWebView().sendJavascript("refreshscreen()");
		}
		// The pending location callback is answered once and then cleared, so a later resume does
		// not answer it again.
		if(Util.getWebView() != null && Util.getLocationCalback()!=null){
			Util.getLocationCalback().success("success");
			Util.setLocationCalback(null);
		}
	}
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        if (resultCode == Activity.RESULT_OK) {
	            // Code 4 carries a scan result in the "SCAN_RESULT" extra; a result other than
	            // RESULT_OK is ignored for every request code.
	            if (requestCode == 4) {
	                String contents = intent.getStringExtra("SCAN_RESULT");
	                Util.setBarcodeText(contents);
	                Util.getCallbackContext().success(contents);
	                
	            } else {
	                if (Util.getCameraLauncherObj() != null)
	                    Util.getCameraLauncherObj().onActivityResult(requestCode, resultCode, intent);
	            }
	        }
	    }

	

	protected  String getNotificationMessage(Bundle b,boolean isresume){
		String indentattri = b.getString("ss");
		String formnoti = b.getString("notificationTag");
		Util.setContext(this);
		Util.setWebView(appView);

		String additionalattri ="";
		String tadditionalattri ="";




		if(formnoti!=null)
			indentattri = formnoti;

		Log.e("EEEEEEEE", "onCreeeeeeeateeeeeee");
		if((formnoti!=null) && (formnoti.equals("Notifi_Service"))){
			HashSet<String> list = DacamUtil.getGCMNotificationDetails(this);
			String listdetails="";
			// Each detail is URL-encoded and followed by "$$", so {"a b", "c"} gives "a+b$$c$$",
			// in HashSet order, which is unspecified.
			for(String mdetail:list){
				try {
					mdetail = URLEncoder.encode(mdetail,"UTF-8");
					listdetails = listdetails+mdetail+"$$";
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

			}
			additionalattri ="&messagedetails="+ listdetails;
			tadditionalattri =""+ listdetails;
		}

		// On resume only the joined details are returned, empty unless the tag is
		// "Notifi_Service". Otherwise "&messagedetails=" is appended to the tag, or to "ss" when
		// there is no tag.
		if(!isresume){
			return indentattri + additionalattri;
		}else{
			return tadditionalattri;
		}

	}
}
