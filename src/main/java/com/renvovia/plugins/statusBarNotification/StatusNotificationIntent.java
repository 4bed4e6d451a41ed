/*
 * Builds the Notification objects that StatusBarNotification posts, each opening
 * phonegapMobileApps when tapped. Both builders also copy the extras into a Bundle kept in the
 * static phonegapMobileApps._notifybundle. Every build therefore overwrites that field, even
 * before any notification is tapped.
 */
package com.renvovia.plugins.statusBarNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drabevio.main.R;
import com.drabevio.marshm.phonegapMobileApps;

public class StatusNotificationIntent {

	public static Notification buildNotification(Context context, CharSequence tag, CharSequence titleText, CharSequence scrollText, String id, String formname,String ic) {
		Intent notificationIntent = new Intent(context, phonegapMobileApps.class);
		
		// With CLEAR_TOP and SINGLE_TOP together, an existing instance of the activity is reused
		// and any activities above it are finished, instead of a new instance being started.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("notificationTag", tag);
		notificationIntent.putExtra("notification_id", id);
		notificationIntent.putExtra("notification_formname", formname);
		notificationIntent.putExtra("Notification", "Yes");
		Bundle b = new Bundle();
		b.putCharSequence("notificationTag", tag);
		b.putString("notification_id", id);
		b.putString("notification_formname", formname);
		b.putString("Notification", "Yes");
		phonegapMobileApps._notifybundle = b;

		
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
		
		Notification noti = new Notification.Builder(context)
			.setSmallIcon(R.drawable.screen)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(titleText)
			.setContentText(scrollText)
			.setContentIntent(contentIntent)
			.getNotification();
		// FLAG_INSISTENT repeats the notification sound until the notification is cancelled or the
		// shade is opened. FLAG_AUTO_CANCEL removes it once the user taps it.
		noti.flags |= Notification.FLAG_INSISTENT;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		
		return noti;
		
	}
		/**
		 * Unlike buildNotification, this builder carries no id or formname extras and uses a
		 * different icon. It also sets a ticker and attaches the content intent after building by
		 * assigning the field directly.
		 */
		public static Notification buildNotificationforOffline(Context context, CharSequence tag, CharSequence titleText, CharSequence scrollText) {
			Notification noti = new Notification.Builder(context).setSmallIcon(R.drawable.s_icon).setTicker(titleText).setWhen(System.currentTimeMillis())
				.setContentTitle(titleText).setContentText(scrollText).getNotification();
			noti.flags |= Notification.FLAG_INSISTENT;
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(context, phonegapMobileApps.class);
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("notificationTag", tag);
			notificationIntent.putExtra("Notification", "Yes");
			Bundle b = new Bundle();
			b.putCharSequence("notificationTag", tag);
			b.putString("Notification", "Yes");
			phonegapMobileApps._notifybundle = b;
			
			
			noti.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
			
			return noti;
			
		}
}
