/*
 * Runs a sticky Android service that decides on each start whether location-based automatic
 * punching should run, and schedules itself with a repeating AlarmManager broadcast to
 * StartServiceReceiver. onStartCommand calls refereshSheduler, which checks the auto-punch
 * interval and then takes one of three paths. It stops; or it re-arms the alarm, aligned to the
 * working start time, and posts sendUpdatesToUI on a Handler after three seconds; or it reports a
 * missing network or a disabled location provider once through AutoPunch. The handler, alarm
 * manager and LocationTracker are static, so every instance of the service in the process shares
 * them and they outlive a single onStartCommand call.
 */
package com.drabevio.marshm.autopunch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.drabevio.marshm.OwnLog;
import com.drabevio.marshm.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BackgroundService extends Service {

	static Location _location;
	
	static RefreshHandler _refresh = null;
	static  AlarmManager  _alarmservice = null;
	static AutoPunch _autopunch = null;
	 
    static LocationTracker _LocationTracker = null;
	
    private ArrayList<String> list = new ArrayList<String>(); 
    
     
    /**
     * Interval in milliseconds from DacamUtil.getSelectedTimeInterval, used both as the alarm
     * period and as the alignment step in setShedulerforService.
     */
    private long _intervaltime = 0;
     
    boolean _isrepeated = false;
    
	@Override
	public void onCreate() {

	}
 	
	@Override
	public int  onStartCommand(Intent intent, int flags, int startId) {

    	Util.setApplcationInfo(this);
		refereshSheduler();
		// START_STICKY asks the system to recreate the service after it is killed; the Intent is
		// not read here, so a null Intent on recreation does not matter.
		return START_STICKY;
		
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public List<String> getWordList() {
		return list;
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Cancels any pending sendUpdatesToUI post and logs the stop time, formatted in device time
	 * without the server offset that refereshSheduler subtracts; the alarm and the tracker are
	 * left registered.
	 */
	public void stop() {
		if(_refresh != null )
		{
			_refresh.removeCallbacks(sendUpdatesToUI);
		}
		
		SimpleDateFormat df = new SimpleDateFormat(StringConstants.DATETIMEFORMAT);
		
		Calendar cal = Calendar.getInstance();
		String datatime = df.format(cal.getTimeInMillis());
		
		DacamUtil.logFileOperation(this, "MOBAPPSLOG.txt", datatime +" : Service Stopped", Util.getPackageNameString(this)+"/"+DacamUtil.getAppid(this)+"/");
		
	}

	/**
	 * Posted by refereshSheduler and run on the handler's thread. Both branches create an
	 * AutoPunch with the shared tracker and no exception message; the WebView check only changes
	 * the log line and whether a non-null fix updates the last service time.
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		
		public void run() {
			
			OwnLog.filewrite(BackgroundService.this, 0, "BackgroundService", "sendUpdatesToUI", "location started");
			
			if (Util.getWebView() != null) {

				OwnLog.filewrite(BackgroundService.this, 0, "BackgroundService", "sendUpdatesToUI", "getWebView available");
				  
				// Relies on refreshLocationServices(true) having created the tracker before this
				// runnable was posted.
				Location loc = _LocationTracker.getLocation();
				if (loc != null) {

					DacamUtil.setLastTimeofServiceinMillisec(BackgroundService.this, false);

				}
				
				new AutoPunch(BackgroundService.this,_LocationTracker,false,"");
				
			} else {

				OwnLog.filewrite(BackgroundService.this, 0, "BackgroundService", "sendUpdatesToUI", "getWebView not available");


				new AutoPunch(BackgroundService.this,_LocationTracker,false,"");

			}
			
		}

	};

	/**
	 * Releases provider updates and drops the shared tracker, so the next
	 * triggerPlayServiceLocation or refreshLocationServices builds a new one.
	 */
	public void stopUpdatingLocation() {
		if (_LocationTracker != null) {
			_LocationTracker.stopLocationProviderUpdate();
			_LocationTracker = null;
		}
	}

	/**
	 * Creates the shared tracker without triggering a provider (flag false) when absent and caches
	 * its current location; used on the error-report paths of refereshSheduler.
	 */
	public void triggerPlayServiceLocation() {
		if (_LocationTracker == null) {
			_LocationTracker = new LocationTracker(this,false);
		}
		
		if (_LocationTracker != null) 
			_location = _LocationTracker.getLocation();
	}

	public void refereshSheduler() {
		
		Util.setApplcationInfo(this);
		
		OwnLog.filewrite(this, 0, "BackgroundService", "refereshSheduler", "started");
		
		boolean isvalid = false;
		 
		Calendar cal = Calendar.getInstance();
		// The server offset is in minutes and is converted to milliseconds, e.g. 330 gives
		// 19,800,000 ms, which is subtracted from now before the log timestamp is formatted.
		int differentialOfTimeZones = DacamUtil.getServerOffsetValue(this) * 60 * 1000;
		
		SimpleDateFormat df = new SimpleDateFormat(StringConstants.DATETIMEFORMAT);
		
		String datatime = df.format(cal.getTimeInMillis() - differentialOfTimeZones );
		
		DacamUtil.logFileOperation(this, "MOBAPPSLOG.txt", datatime +" : Refreshing Service to Start Tracking ", Util.getPackageNameString(this)+"/"+DacamUtil.getAppid(this)+"/");
	
		// Outside auto-punch mode isvalid stays false, so the service only logs and stops.
		if(DacamUtil.isAutoPunchMode(this))
		{
			isvalid = DacamUtil.isValidIntravel(this, false, true);
		}
		
		if (!isvalid) {
			
			stop();
			
		} else {
				
			if(Util.isLocationProviderEnabled(this)) {
			  		   
				// Created on the calling thread's Looper and then reused through the static field;
				// the log line records that it had to be created.
				if (_refresh == null) 
				{
					DacamUtil.logFileOperation(this, "MOBAPPSLOG.txt", datatime +" : Refresh Handler Failed Return NULL ", Util.getPackageNameString(this)+"/"+DacamUtil.getAppid(this)+"/");
					_refresh = new RefreshHandler();
				}
				 
					DacamUtil.setBackgroundService(this);
					 
					boolean isrepeated = DacamUtil.isServiceRepeatedAgain(this);
					
					boolean isBreaked = DacamUtil.isServiceBracked(this); 
					
					// The alarm is re-armed when no AlarmManager has been obtained in this process
					// or DacamUtil reports a repeated or broken run; otherwise only when the
					// FLAG_NO_CREATE lookup finds no matching PendingIntent.
					if (_alarmservice == null || isrepeated || isBreaked) {
						
						setShedulerforService();
						 
					} else {
						
						Intent checkIntent = new Intent(getApplicationContext(),
								StartServiceReceiver.class);

						// FLAG_NO_CREATE: only checks whether the alarm's PendingIntent already exists
						boolean alarmUp = (PendingIntent.getBroadcast(
								getBaseContext(), 0, checkIntent,
								PendingIntent.FLAG_NO_CREATE) != null);

						if (!alarmUp) {
							Log.i("BackgroundService", "Service Started due to alarm not running");
							setShedulerforService();
						}

					}
					
					
					// On a repeated start the tracker and the pending post are left alone;
					// otherwise the exception-reported flags are cleared so each failure can be
					// reported again, location is refreshed and the update is re-posted.
					if(!isrepeated) {
							
						DacamUtil.setAutoPunchConnectionExceptionReported(this, false);
	        	  		
						DacamUtil.setAutoPunchProviderExceptionReported(this, false);
	        	  			
						refreshLocationServices(true);

						DacamUtil.logFileOperation(this, "MOBAPPSLOG.txt", datatime +" : Before Generate Query ", Util.getPackageNameString(this)+"/"+DacamUtil.getAppid(this)+"/");

						// Removing first keeps at most one pending sendUpdatesToUI, so rapid
						// restarts do not queue duplicate AutoPunch runs.
						_refresh.removeCallbacks(sendUpdatesToUI);	
						_refresh.postDelayed(sendUpdatesToUI,3000);
					} 
				
			} else if (!DacamUtil.isConnectionAvailable(this)) {
				
				// No network connectivity
				
				if(!DacamUtil.isAutoPunchConnectionExceptionReported(this)) {
        			   
           			// Reported once: the flag blocks later passes until a non-repeated valid pass
           			// clears it, and AutoPunch is created with the exception flag true and this
           			// text.
           			String loc ="No Network Connectivity";
           			   
           			DacamUtil.logFileOperation(this, "MOBAPPSLOG.txt", datatime +" :  "+loc, Util.getPackageNameString(this)+"/"+DacamUtil.getAppid(this)+"/");

        			DacamUtil.setAutoPunchConnectionExceptionReported(this, true);	
        			   
           			triggerPlayServiceLocation();
           			new AutoPunch(this, _LocationTracker,true,loc);
           				
           		}
        		
        	} else if (DacamUtil.isConnectionAvailable(this)	&& !Util.isLocationProviderEnabled(this)) {

        		// Location Provider is in OFF state
    			if(!DacamUtil.isAutoPunchProviderExceptionReported(this) ) {
        			   
        			// Reached only with the provider disabled, since an enabled provider took the
        			// first branch; same once-only reporting, keyed on the provider flag.
        			String loc ="Location Provider in OFF status";

        			DacamUtil.logFileOperation(this, "MOBAPPSLOG.txt", datatime +" :  "+loc, Util.getPackageNameString(this)+"/"+DacamUtil.getAppid(this)+"/");
        			
        			DacamUtil.setAutoPunchProviderExceptionReported(this, true);	
        			  
        			triggerPlayServiceLocation();
        			new AutoPunch(this, _LocationTracker,true,loc);
        				
        		}
			} 
			
		} 
	
	}

	/**
	 * Creates the tracker with the given trigger flag if absent, asks it to trigger a provider
	 * when it has no LocationManager yet, then caches the current location.
	 */
	public void refreshLocationServices(boolean istriggerprovider) {
		
		if (_LocationTracker == null) {
			_LocationTracker = new LocationTracker(this,istriggerprovider);
		}
		
		if (_LocationTracker.locationManager == null) {
			_LocationTracker.triggerLocationProvider();
		}
		
		OwnLog.filewrite(this, 0, "BackgroundService", "retryGoogleApi", "started");
		
		if (_LocationTracker != null) 
			_location = _LocationTracker.getLocation();
	}

	/**
	 * Replaces the StartServiceReceiver alarm with one whose first trigger is aligned to the
	 * working start time and whose period is the selected interval.
	 */
	private void setShedulerforService() {
		_intervaltime = DacamUtil.getSelectedTimeInterval(this);

		Calendar cal = Calendar.getInstance();

		OwnLog.filewrite(this, 0, "BackgroundService", "setShedulerforService", "started");

		Intent alarmIntent = new Intent(this, StartServiceReceiver.class);
		// Request code 0 and this component match the FLAG_NO_CREATE lookup in refereshSheduler,
		// so that check finds this alarm.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent,0);

		_alarmservice = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		_alarmservice.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				_intervaltime, pending);
		
		// cancel removes every alarm matching pending, including the one set just above, so only
		// the aligned alarm set at the end remains.
		_alarmservice.cancel(pending);

		long  actualst = 0;
		long nextRun = cal.getTimeInMillis() + _intervaltime;

		// Align the first trigger to the next interval boundary counted from the working start time
		if (cal.getTimeInMillis() > DacamUtil.getStartWorkingTimeinMillisec(this)) {

			// Example: start 09:00, now 10:07, interval 15 min: comptime = 67/15 = 4, so actualst
			// = 09:00 + 5 × 15 min = 10:15, the next boundary after now.
			int comptime = (int) ((cal.getTimeInMillis() - DacamUtil.getStartWorkingTimeinMillisec(this)) / _intervaltime);
			Log.i("BackgroundService","comptime " + comptime);
			actualst = DacamUtil.getStartWorkingTimeinMillisec(this)+ ((comptime + 1) * _intervaltime);
			Log.i("BackgroundService","valid->1 " + actualst);

		} else {

			// Before the working start, the base is the value getPreviousDateAndTimefromMillisec
			// derives from the start time, and the same next-boundary formula applies.
			long actstarttime = DacamUtil.getPreviousDateAndTimefromMillisec(DacamUtil.getStartWorkingTimeinMillisec(this));
			int comptime = (int) ((cal.getTimeInMillis() - actstarttime) / _intervaltime);
			actualst = actstarttime + ((comptime + 1) * _intervaltime);
			Log.i("BackgroundService","valid->2 " + actualst);

		}

		// Inexact repeating lets the system batch wake-ups, so triggers may drift from the aligned
		// boundaries.
		_alarmservice.setInexactRepeating(AlarmManager.RTC_WAKEUP, actualst,
				_intervaltime, pending);
	}

	/**
	 * sleep replaces any pending what-0 message with a single one delayed by delay.
	 */
	class RefreshHandler extends Handler {
		public void sleep(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
	 
	private static String getstacktrace(Exception e) {
		  
		return Log.getStackTraceString(e);
	} 

}
