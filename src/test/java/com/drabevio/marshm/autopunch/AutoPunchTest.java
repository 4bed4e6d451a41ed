/*
 * Drives auto-punch under Robolectric: service start, alarm scheduling, fixes from the shadow
 * LocationManager, AutoPunch rows in table_41_frm, exception punches for provider and network
 * outages, the sync request sent to the page, and the DBOperation queries used by offline sync.
 * The clock is moved by swapping the default time zone, not the system time, so every test starts
 * at local 12:00 and at(minutes) steps on from there. setUp writes the preferences the web app
 * would and clears BackgroundService's static fields and Util's web view, so one test's service or
 * page cannot reach the next.
 */
package com.drabevio.marshm.autopunch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.drabevio.marshm.Util;
import com.drabevio.marshm.WebViewTest;
import com.drabevio.marshm.phonegapMobileApps;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class AutoPunchTest {

	private Application app;
	private ShadowLocationManager locations;
	private int noonOffset;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		// Local time is 12:00 whenever the test runs; at(minutes) moves the clock on
		noonOffset = (int) (12 * 3600000L - System.currentTimeMillis() % 86400000L);
		// Example: if it is 10:30 UTC, the offset is 12 h minus 10.5 h = 1.5 h, so local time is
		// 12:00; at 14:00 UTC the offset is minus 2 h.
		at(0);
		app = RuntimeEnvironment.getApplication();
		// Settings as the web app writes them
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autopunchmode", true).putInt("autopunchinterval", 15)
				.putString("workingstarttime", "09:00").putString("workingendtime", "17:00")
				.putString("appid", "7").putString("mobileid", "M1").putString("usertableid", "42").commit();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// These static fields keep their values from earlier tests; clearing them makes the
		// service build its alarm, tracker and refresh afresh, and leaves no page to call.
		BackgroundService._alarmservice = null;
		BackgroundService._LocationTracker = null;
		BackgroundService._refresh = null;
		Util.setWebView(null);
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	private void at(int minutes) {
		// SimpleTimeZone has no daylight-saving rules, so the offset stays fixed; each minute adds
		// 60000 ms, so at(10) gives local 12:10.
		TimeZone.setDefault(new SimpleTimeZone(noonOffset + minutes * 60000, "test"));
	}

	private static Location fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private void startService() {
		Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
	}

	private void punch(double lat, double lon) {
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, lat, lon));
		// Runs AutoPunch directly, without the service; the last argument ends up in the row's
		// In_Location column, where the service writes its outage messages.
		new AutoPunch(app, new LocationTracker(app, false), true, "Exception");
	}

	/** table_41_id, Exception, In_Location, In_Location_latitude of each punch row. */
	private List<String> rows(String sql) {
		// Every column of every row goes into one flat list, so each punch row adds four entries;
		// aPunchAsksThePageToSyncOnlyWhenOnline divides the size by 4.
		DBOperation dbo = new DBOperation(app);
		dbo.open();
		Cursor cursor = dbo.database.rawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++)
				rows.add(cursor.getString(i));
		}
		cursor.close();
		dbo.close();
		return rows;
	}

	private List<String> punches() {
		return rows("select table_41_id, Exception, In_Location, In_Location_latitude from table_41_frm order by rowid");
	}

	private String log(String file) throws Exception {
		// The folder OwnLog writes to: the package name, then the appid "7".
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "com.drabevio.main/7/" + file).toPath()));
	}

	@Test
	public void serviceArmsAnAlarmAlignedToTheWorkingStartAndPunches() throws Exception {
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 12.9716, 77.5946));
		startService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// 09:00 plus whole 15-minute steps: the first one after 12:00 is 12:15
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, 12);
		next.set(Calendar.MINUTE, 15);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals(15 * 60000L, alarm.getIntervalMs());

		// 3 s later the punch task polls the tracker's fix on its own thread
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// Polls up to 100 times, 100 ms apart, because the row is written on another thread after
		// the 3-second delay.
		for (int i = 0; i < 100 && punches().isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The Exception column holds the start time with a count of 1, In_Location is empty on a
		// normal punch, and the latitude comes from the GPS fix set above.
		assertEquals(Arrays.asList("M1_1", "12:00 PM(1)", "", "12.9716"), punches());

		// The alarm starts the service again through StartServiceReceiver
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void outsideAutoPunchModeOrWorkingHoursTheServiceOnlyStops() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autopunchmode", false).commit();
		startService();
		// The first run stops because auto-punch mode is off and the second because local 12:00 is
		// before a 13:00 start; neither one arms an alarm.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autopunchmode", true).putString("workingstarttime", "13:00").commit();
		startService();
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		// Splitting on the text and subtracting one counts its occurrences: two, one per stopped
		// run.
		assertEquals(2, log("MOBAPPSLOG.txt").split(" : Service Stopped").length - 1);
		// The line has the format OwnLog.filewrite writes: time, level 0, class, method, " : ",
		// message.
		assertTrue(log("MOBAPPSLOG.txt.0").contains(" 0 BackgroundService refereshSheduler : started\n"));
		assertTrue(punches().isEmpty());
	}

	@Test
	public void providerOffRecordsOneExceptionPunchPerOutage() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 13.0827, 80.2707));
		startService();
		// Ten minutes on, the provider is still off; this second run within the same outage adds
		// no row.
		at(10);
		startService();
		assertEquals(Arrays.asList("M1_1", "12:00 PM(1)", "Location Provider in OFF status", "13.0827"), punches());
	}

	@Test
	public void anOutageWithNoFixAnywhereWritesNoPunchAndDoesNotCrash() {
		// With GPS off and no network fix set, there is no fix to store, so no row is written.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startService();
		assertTrue(punches().isEmpty());
	}

	@Test
	public void noNetworkRecordsOneExceptionPunchPerOutage() {
		// A null active network makes isConnectionAvailable return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 13.0827, 80.2707));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		startService();
		at(10);
		startService();
		assertEquals(Arrays.asList("M1_1", "12:00 PM(1)", "No Network Connectivity", "13.0827"), punches());
	}

	@Test
	public void punchesInsertMoveOrExtendAndRefuseTheSameThreeMinutes() {
		punch(12.9716, 77.5946);
		assertEquals(Arrays.asList("M1_1", "12:00 PM(1)", "Exception", "12.9716"), punches());
		// Inside ±3 minutes of a stored punch
		at(2);
		punch(12.9800, 77.6000);
		assertEquals(Arrays.asList("M1_1", "12:00 PM(1)", "Exception", "12.9716"), punches());
		// 10 minutes on, 50 m away: the row is replaced and keeps its start time
		at(10);
		punch(12.9720, 77.5946);
		// The count rises to 2 and the end time 12:10 is added; 12.9720 is stored as 12.972, the
		// string form of the double.
		assertEquals(Arrays.asList("M1_1", "12:00 PM - 12:10 PM(2)", "Exception", "12.972"), punches());
		// 2 km away: a new row, counted from 1
		at(20);
		punch(12.9900, 77.5946);
		assertEquals(Arrays.asList("M1_1", "12:00 PM - 12:10 PM(2)", "Exception", "12.972", "M1_2", "12:20 PM(1)", "Exception", "12.99"), punches());
		// Two new rows leave the counter for table_41_frm at 2, since the moved punch kept M1_1.
		assertEquals(Arrays.asList("2"), rows("select id from idgenerator where tablename = 'table_41_frm'"));
		// Each insert or update appends its id, quoted and followed by a comma, so M1_1 appears
		// twice.
		assertEquals(Arrays.asList("'M1_1','M1_1','M1_2',"), rows("select idlist from formwisemodifiedddetails"));
		// The user-table columns hold the usertableid "42"; distinct over all rows gives a single
		// value.
		assertEquals(Arrays.asList("42", "42"), rows("select distinct table_6_0_table_6_id from table_41_frm union all select table_6_2_table_6_id from table_41_frm where table_41_id = 'M1_2'"));
	}

	@Test
	public void aPunchAsksThePageToSyncOnlyWhenOnline() {
		WebView page = WebViewTest.openPage(Robolectric.buildActivity(phonegapMobileApps.class));
		punch(12.9716, 77.5946);
		// Online, the punch sends processSyncOperation() to the page.
		assertEquals("processSyncOperation()", WebViewTest.sent(page));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		at(10);
		punch(12.9900, 77.5946);
		assertEquals(2, punches().size() / 4);
		// Offline, the row is still stored, but nothing reaches the page, which sent reports as
		// "".
		assertEquals("", WebViewTest.sent(page));
	}

	@Test
	public void offlineSyncStoreOperations() {
		DBOperation dbo = new DBOperation(app);
		dbo.open();
		// With no counter row yet, the first id is the mobile id plus "_1"; after M1_1 is stored
		// the next is M1_2, and the overload without a context gives "1" for a table with no
		// counter.
		assertEquals("M1_1", dbo.getFormMaxId(app, "table_41_frm"));
		dbo.updateFormMaxId("table_41_frm", "M1_1");
		assertEquals("M1_2", dbo.getFormMaxId("table_41_frm"));
		assertEquals("1", dbo.getFormMaxId("table_45_frm"));

		String insert = "insert into table_41_frm (table_41_id, Exception, In_Location_latitude, In_Location_longitude, createdon) values ('M1_1', '09:05 AM(1)', '1.5', '2.5', '2026-12-17 09:05:00')";
		dbo.insertAutoPunchSyncQueryDetails("table_41_frm", "M1_1", "insert", insert);
		// Asked one minute after the row's createdon time, it returns that row's id, Exception
		// text, latitude and longitude.
		assertArrayEquals(new String[] { "M1_1", "09:05 AM(1)", "1.5", "2.5" }, dbo.getPreviousLatLon(app, "2026-12-17 09:06:00"));
		assertEquals("1", dbo.getNextIdValue("datasyncquerydetails", "id"));
		dbo.deleteAutoPunchEntries("0");
		assertEquals("0", dbo.getNextIdValue("datasyncquerydetails", "id"));

		// table_9 was synced on the mobile side at 10:00, while table_41 has no sync times.
		dbo.database.execSQL("insert into datasynchistory (formname, web_sync_time, mobile_sync_time) values (?, ?, ?), (?, ?, ?)",
				new Object[] { "table_41", "", "", "table_9", "", "2026-12-17 10:00:00" });
		dbo.database.execSQL("insert into formwisemodifiedddetails (formname, updated_time) values (?, ?)", new Object[] { "table_9", "2026-12-17 09:00:00" });
		// The 09:00 change to table_9 is older than its 10:00 mobile sync, so nothing is pending.
		assertFalse(dbo.isOfflineRecordsAvailable());
		dbo.database.execSQL("update formwisemodifiedddetails set updated_time = ?", new Object[] { "2026-12-17 11:00:00" });
		assertTrue(dbo.isOfflineRecordsAvailable());
		dbo.updateDataSyncHistoryTable("2026-12-17 12:00:00");
		// Still pending: the update below sets only the web sync time, and only on the table_41
		// row, as the last assert shows.
		assertTrue(dbo.isOfflineRecordsAvailable());
		dbo.close();
		assertEquals(Arrays.asList("2026-12-17 12:00:00", ""), rows("select web_sync_time from datasynchistory order by formname"));
	}

	@Test
	public void lastLocationEntryKeepsOneRow() {
		DBOperation dbo = new DBOperation(app);
		dbo.open();
		assertTrue(dbo.getLastLocationDetails().isEmpty());
		// Both updates leave a single row, holding the later fix.
		dbo.updateLocationEntryTable(fix(LocationManager.GPS_PROVIDER, 1.5, 2.5));
		dbo.updateLocationEntryTable(fix(LocationManager.GPS_PROVIDER, 3.5, 4.5));
		List<String> details = dbo.getLastLocationDetails();
		// The list starts with an empty entry, then the latitude and longitude of the last fix.
		assertEquals(Arrays.asList("", "3.5", "4.5"), details.subList(0, 3));
		assertEquals(Arrays.asList("1"), rows("select count(*) from LocationEntryTable"));
		dbo.close();
	}
}
