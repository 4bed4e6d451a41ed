/*
 * Reads the settings that the web app writes into the default SharedPreferences, and reads and
 * writes the auto-punch state kept beside them, so web and native code share one key space and a
 * renamed key breaks both sides. Writes use commit, which returns only after the value is on disk,
 * so a service started right afterwards sees it. A few static fields hold state for the running
 * process only. It also turns "HH:mm" working times into today's timestamps, checks connectivity
 * and appends lines to files on external storage.
 */
package com.drabevio.marshm.autopunch;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.drabevio.marshm.GoogleLocationServiceApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Settings that the web app owns, read from the default SharedPreferences (README lists the
 * keys), and the auto-punch state that the native code keeps there.
 */
public class DacamUtil {

	/**
	 * Process-only state, not saved in preferences; after a process restart these are back to
	 * false and null.
	 */
	private static boolean _playservicelocationneedforform = false;
	private static boolean _syncdatarunning = false;
	private static BackgroundService _backgroundservice = null;
	private static GoogleLocationServiceApi _playservice = null;

	/**
	 * Each call fetches the default preferences of the context's package, so any context of the
	 * app sees the same values.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isAutoPunchMode(Context context) {
		return prefs(context).getBoolean("autopunchmode", false);
	}

	/**
	 * The stored interval is in minutes; the alarm period is returned in milliseconds.
	 */
	public static long getSelectedTimeInterval(Context context) {
		// With the default 15: 15 * 60 = 900 is worked out in int, then 900 * 1000L = 900000 ms in
		// long.
		return prefs(context).getInt("autopunchinterval", 15) * 60 * 1000L;
	}

	/**
	 * Server offset in minutes.
	 */
	public static int getServerOffsetValue(Context context) {
		return prefs(context).getInt(StringConstants.MOBILEOFFSETVALUE, 0);
	}

	/**
	 * Empty string until the web app stores an id; OwnLog puts it into its log folder path, for
	 * example "7" gives a folder ending in "/7/".
	 */
	public static String getAppid(Context context) {
		return prefs(context).getString("appid", "");
	}

	/**
	 * AutoPunchTest stores "M1" here and expects punch ids M1_1, M1_2 and so on.
	 */
	public static String getMobileId(Context context) {
		return prefs(context).getString("mobileid", "");
	}

	public static String getUserTableId(Context context) {
		return prefs(context).getString("usertableid", "");
	}

	public static boolean isServiceRepeatedAgain(Context context) {
		return prefs(context).getBoolean("servicerepeatedagain", false);
	}

	public static boolean isServiceBracked(Context context) {
		return prefs(context).getBoolean("servicebreaked", false);
	}

	public static HashSet<String> getGCMNotificationDetails(Context context) {
		// The set that getStringSet returns must not be modified, so a copy is returned that
		// callers may change freely.
		return new HashSet<String>(prefs(context).getStringSet("gcmnotificationdetails", new HashSet<String>()));
	}

	public static void setGCMNotificationCount(Context context, int count) {
		prefs(context).edit().putInt("gcmnotificationcount", count).commit();
	}

	public static void clearGCMNotificationDetails(Context context) {
		prefs(context).edit().remove("gcmnotificationdetails").commit();
	}

	/**
	 * Now lies between today's working start and end times ("HH:mm"); each flag widens its bound
	 * by WORKINGEXTRATIME, so an alarm that is due at the bound and fires a little late still counts.
	 */
	public static boolean isValidIntravel(Context context, boolean isextrabeforestart, boolean isextraafterend) {
		// Both bounds are inclusive. With 09:00 to 17:00 and no flags, 12:00 and 17:00:00 pass
		// while 17:00:01 fails; AutoPunchTest moves the start to 13:00 so that its local 12:00
		// falls outside.
		long now = Calendar.getInstance().getTimeInMillis();
		long start = getStartWorkingTimeinMillisec(context) - (isextrabeforestart ? StringConstants.WORKINGEXTRATIME : 0);
		// Without a stored end the day ends at 23:59:00, so the last minute before midnight lies
		// outside unless isextraafterend widens the bound.
		long end = getTodayAt(prefs(context).getString("workingendtime", "23:59")) + (isextraafterend ? StringConstants.WORKINGEXTRATIME : 0);
		return now >= start && now <= end;
	}

	public static long getStartWorkingTimeinMillisec(Context context) {
		return getTodayAt(prefs(context).getString("workingstarttime", "00:00"));
	}

	/**
	 * Sets today's date in the default time zone to the given hour and minute, with seconds and
	 * milliseconds zeroed. A value without a colon throws ArrayIndexOutOfBoundsException at
	 * parts[1], and a part that is not a number throws NumberFormatException.
	 */
	private static long getTodayAt(String hhmm) {
		String[] parts = hhmm.split(":");
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
		cal.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Steps back one calendar day instead of 86400000 ms, so across a daylight-saving change the
	 * hour of day stays the same.
	 */
	public static long getPreviousDateAndTimefromMillisec(long millisec) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millisec);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTimeInMillis();
	}

	public static int getPunchCount(Context context) {
		return prefs(context).getInt("punchcount", 0);
	}

	public static void setPunchCount(Context context, int count) {
		prefs(context).edit().putInt("punchcount", count).commit();
	}

	/**
	 * [0] latitude, [1] longitude, [2] row id, [3] exception text of the previous punch.
	 */
	public static String[] getpreviousvalues(Context context) {
		// Each slot holds "" until setpreviousvalues has run once.
		SharedPreferences sp = prefs(context);
		return new String[] { sp.getString("previous_lat", ""), sp.getString("previous_lon", ""),
				sp.getString("previous_rowid", ""), sp.getString("previous_exception", "") };
	}

	public static void setpreviousvalues(Context context, String lat, String lon, String rowid, String exception) {
		prefs(context).edit().putString("previous_lat", lat).putString("previous_lon", lon)
				.putString("previous_rowid", rowid).putString("previous_exception", exception).commit();
	}

	/**
	 * Stores now, or 0 when isreset is true.
	 */
	public static void setLastTimeofServiceinMillisec(Context context, boolean isreset) {
		// 0 reads the same as the default that getLastTimeofServiceinMillisec returns when the key
		// was never written.
		prefs(context).edit().putLong("lastservicetime", isreset ? 0 : System.currentTimeMillis()).commit();
	}

	public static long getLastTimeofServiceinMillisec(Context context) {
		return prefs(context).getLong("lastservicetime", 0);
	}

	public static void setLastTimeofAutoPunchServiceinMillisec(Context context, long millisec) {
		prefs(context).edit().putLong("lastautopunchtime", millisec).commit();
	}

	public static boolean isAutoPunchConnectionExceptionReported(Context context) {
		return prefs(context).getBoolean("connectionexceptionreported", false);
	}

	public static void setAutoPunchConnectionExceptionReported(Context context, boolean isreported) {
		prefs(context).edit().putBoolean("connectionexceptionreported", isreported).commit();
	}

	public static boolean isAutoPunchProviderExceptionReported(Context context) {
		return prefs(context).getBoolean("providerexceptionreported", false);
	}

	public static void setAutoPunchProviderExceptionReported(Context context, boolean isreported) {
		prefs(context).edit().putBoolean("providerexceptionreported", isreported).commit();
	}

	public static boolean isPlayServiceLocationNeedforForm() {
		return _playservicelocationneedforform;
	}

	public static void setPlayServiceLocationNeedforForm(boolean isneed) {
		_playservicelocationneedforform = isneed;
	}

	public static void setBackgroundService(BackgroundService service) {
		_backgroundservice = service;
	}

	public static void setPlayService(GoogleLocationServiceApi playservice) {
		_playservice = playservice;
	}

	public static boolean isSyncDataRunning() {
		return _syncdatarunning;
	}

	public static boolean isConnectionAvailable(Context context) {
		// A null active network, such as with no connection at all, gives false; AutoPunchTest
		// uses that to simulate being offline.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A Toast needs a thread with a Looper, so this is called from the main thread or from another
	 * Looper thread.
	 */
	public static void showMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String getstacktrace(Exception e) {
		return Log.getStackTraceString(e);
	}

	/**
	 * Appends text as one line to external storage/folder/file, creating the folder.
	 */
	public static void logFileOperation(Context context, String file, String text, String folder) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// If the folder still does not exist after this, the FileWriter below fails and the catch
		// logs it, so a failed write never throws to the caller.
		dir.mkdirs();
		try {
			// The true argument opens the file for appending, so each call adds one line after the
			// existing ones.
			FileWriter writer = new FileWriter(new File(dir, file), true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			// A failure is written only to the platform log; the caller is not told.
			Log.e("DacamUtil", getstacktrace(e));
		}
	}
}
