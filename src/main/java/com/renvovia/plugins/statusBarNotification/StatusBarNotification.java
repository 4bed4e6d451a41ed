/*
 * Posts and cancels status bar notifications. Each show method builds a DBOperation on the given
 * context and continues only when showNotification() returns true. It then gets the Notification
 * from StatusNotificationIntent and posts it with tag.hashCode() as the id, which the clear
 * methods later rely on.
 */
package com.renvovia.plugins.statusBarNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.drabevio.marshm.autopunch.DBOperation;

/**
 * mNotificationManager is set only by the show methods, so the clear methods clear nothing
 * without a prior show call on the same instance.
 */
public class StatusBarNotification{
	private NotificationManager mNotificationManager;
	private Context context;
	
public static final String NOTIFY = "notify";
public static final String CLEAR = "clear";


public void showNotificationNativeCall(Context mycontext,CharSequence tag, CharSequence tickerText, CharSequence contentText, String id, String formname,String icon){
	DBOperation dboperation=new DBOperation(mycontext);
	if(dboperation.showNotification()){
	Log.i("service", "showNotification called");

	mNotificationManager = (NotificationManager) mycontext.getSystemService(Context.NOTIFICATION_SERVICE);

	Notification noti = StatusNotificationIntent.buildNotification(mycontext,tag,tickerText, contentText,id,formname,icon);
	Log.i("service", "noti processed");
	// A second post with an equal tag replaces the earlier notification instead of adding another,
	// and a null tag throws here.
	mNotificationManager.notify(tag.hashCode(),noti );
	Log.i("service", "notif called");
	}
}
public void showNotificationNativeCallforOffline(Context mycontext,CharSequence tag, CharSequence tickerText, CharSequence contentText){
	DBOperation dboperation=new DBOperation(mycontext);
	if(dboperation.showNotification()){
	Log.i("service", "showNotification called");

	mNotificationManager = (NotificationManager) mycontext.getSystemService(Context.NOTIFICATION_SERVICE);

	Notification noti = StatusNotificationIntent.buildNotificationforOffline(mycontext,tag,tickerText, contentText);
	Log.i("service", "noti processed");
	mNotificationManager.notify(tag.hashCode(),noti );
	Log.i("service", "notif called");
	}
}


/**
 * The tag must hash to the same value as the one used when showing, which an equal string always
 * does.
 */
public void clearNotification(String tag){
	if(mNotificationManager != null){
		mNotificationManager.cancel(tag.hashCode());
	}
}

/**
 * Cancels every notification this app has posted, not only the ones posted through this class.
 */
public void clearAllNotifications(){
	if(mNotificationManager != null){
		mNotificationManager.cancelAll();
	}
}

}
