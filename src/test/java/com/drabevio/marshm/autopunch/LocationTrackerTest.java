/*
 * Robolectric tests that run LocationTracker against a shadowed LocationManager and check what it
 * returns and stores. One test checks which provider's last-known fix a new tracker picks. Another
 * feeds simulated fixes and checks that only a better fix replaces the current one and gets saved
 * to default preferences. A third checks that a failed Play-services connection shows up in the
 * app's log file. Each simulated fix is only delivered once the main looper is idled.
 */
package com.drabevio.marshm.autopunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

	private Application app;
	private ShadowLocationManager locations;
	/**
	 * Counts the fixes built so far, so each fix's elapsed-realtime stamp is 20 s after the last
	 * one: 20 s, 40 s, 60 s and so on.
	 */
	private long delivered = 0;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Longitude is always 77.5, which is the value the saved-preference check in the update test
	 * expects.
	 */
	private Location fix(String provider, double lat, long time, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(77.5);
		location.setTime(time);
		location.setAccuracy(accuracy);
		// Updates are asked for at most every 10 s
		location.setElapsedRealtimeNanos(++delivered * 20000000000L);
		return location;
	}

	@Test
	public void lastKnownFixComesFromNetworkThenGpsAndStaysWhenBothAreOff() {
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1, 1000, 50));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 2, 1000, 5));
		// Network is enabled, so its fix (latitude 1, accuracy 50) wins over the more accurate GPS
		// fix (latitude 2, accuracy 5).
		assertEquals(1, new LocationTracker(app, false).getLocation().getLatitude(), 0);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LocationTracker tracker = new LocationTracker(app, false);
		assertEquals(2, tracker.getLocation().getLatitude(), 0);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The same tracker still returns latitude 2 after GPS is switched off, so it keeps the fix
		// it already read.
		assertEquals(2, tracker.getLocation().getLatitude(), 0);
		// With every provider off a start-service tracker asks for no updates
		locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		// Nothing is asserted here; the test passes as long as construction does not throw.
		new LocationTracker(app, true);
	}

	@Test
	public void updatesKeepOnlyABetterFixAndSaveIt() {
		LocationTracker tracker = new LocationTracker(app, true);
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 100000, 20));
		// Less accurate and under a minute newer; more accurate but over a minute older
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 2, 150000, 30));
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 3, 30000, 10));
		// Runs the queued main-looper work so the tracker's listener receives the simulated fixes
		// before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tracker.getCurrentLocation().getLatitude(), 0);
		// More accurate and less than a minute older
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 4, 70000, 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, tracker.getCurrentLocation().getLatitude(), 0);
		// Over a minute newer, however inaccurate
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, 200000, 30));
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// All three values are stored as strings, and the doubles come back as "5.0" and "77.5".
		assertEquals("5.0,77.5,200000", prefs.getString("lastlocation_lat", "") + "," + prefs.getString("lastlocation_lon", "") + "," + prefs.getString("lastlocation_time", ""));
		tracker.stopLocationProviderUpdate();
		// Stopping clears both the instance's current fix and the static _cl.
		assertNull(tracker.getCurrentLocation());
		assertNull(LocationTracker._cl);
	}

	@Test
	public void playServicesConnectionFailureIsLoggedAndNoFormFixIsSent() throws Exception {
		LocationTracker tracker = new LocationTracker(app, false);
		// Starting a Play-services connection with no Play-services app leads to the
		// connection-failure callback, which writes to the log file.
		tracker.onStartCommand(app);
		File log = new File(Environment.getExternalStorageDirectory(), "com.drabevio.main//" + StringConstants.LOGFILENAME);
		// Polls up to 100 times at 100 ms intervals, about 10 s in all, idling the main looper
		// each time so the callback can run.
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("onConnectionFailed"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("onConnectionFailed : GoogleApiClient connection failed"));
		// No Play-services app here: the fused last fix is null, so a form waiting for one keeps waiting
		DacamUtil.setPlayServiceLocationNeedforForm(true);
		tracker.updatedLocation();
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("updatedLocation : _location is null"));
		assertTrue(DacamUtil.isPlayServiceLocationNeedforForm());
	}
}
