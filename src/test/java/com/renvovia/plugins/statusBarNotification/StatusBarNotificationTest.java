/*
 * One Robolectric test of StatusBarNotification against a shadowed NotificationManager. Each
 * notification is posted under the hashCode of its tag. A tap opens phonegapMobileApps, and the
 * tag is kept in that class's static bundle. Clearing works by tag or for everything at once. A
 * "false" row in the notificationstatus table stops both show methods from posting.
 */
package com.renvovia.plugins.statusBarNotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drabevio.main.R;
import com.drabevio.marshm.autopunch.DBOperation;
import com.drabevio.marshm.phonegapMobileApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationTest {

	@Test
	public void showOpensTheAppClearRemovesAndTheStatusTableCanSilence() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		StatusBarNotification notifications = new StatusBarNotification();
		notifications.showNotificationNativeCall(app, "Notifi_Service", "New task", "Task 12 is yours", "12", "table_9", "");
		// The notification is looked up by the tag's hashCode, the id the show call posts under.
		Notification shown = posted.getNotification("Notifi_Service".hashCode());
		assertEquals(R.drawable.screen, shown.icon);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(phonegapMobileApps.class.getName(), tap.getComponent().getClassName());
		assertEquals("12", tap.getStringExtra("notification_id"));
		assertEquals("Notifi_Service", phonegapMobileApps._notifybundle.getString("notificationTag"));

		notifications.showNotificationNativeCallforOffline(app, "offline", "Offline", "Saved on the device");
		Notification offline = posted.getNotification("offline".hashCode());
		assertEquals(R.drawable.s_icon, offline.icon);
		assertEquals("Saved on the device", shadowOf(offline).getContentText());
		assertEquals(phonegapMobileApps.class.getName(), shadowOf(offline.contentIntent).getSavedIntent().getComponent().getClassName());
		// The two tags differ, so both notifications stay posted side by side.
		assertEquals(2, posted.size());
		notifications.clearNotification("offline");
		assertEquals(1, posted.size());
		notifications.clearAllNotifications();
		assertEquals(0, posted.size());
		// An instance that showed nothing has nothing to clear
		new StatusBarNotification().clearNotification("offline");

		DBOperation dbo = new DBOperation(app);
		dbo.open();
		// Writes a "false" status through DBOperation's open database so that later show calls
		// post nothing.
		dbo.database.execSQL("insert into notificationstatus values (?)", new Object[] { "false" });
		dbo.close();
		notifications.showNotificationNativeCall(app, "Notifi_Service", "New task", "Task 13", "13", "table_9", "");
		notifications.showNotificationNativeCallforOffline(app, "offline", "Offline", "Saved on the device");
		// The manager was emptied by clearAllNotifications, so a size of 0 shows that neither show
		// call posted.
		assertEquals(0, posted.size());
	}
}
