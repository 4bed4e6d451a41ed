package com.drabevio.marshm.autopunch;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.drabevio.marshm.GoogleLocationServiceApi;
import com.drabevio.marshm.OwnLog;

public class LocationTracker extends GoogleLocationServiceApi implements LocationListener {
 
	/**
	 * 1 * 60 * 1000 = 60,000 ms, one minute: the age window in isBetterLocation.
	 */
	static final int TIME_DIFFERENCE_THRESHOLD = 1 * 60 * 1000;
	// Minimum time interval between fetching the location. Here we set this to 10sec.
	private static final long MIN_TIME_BW_UPDATES = 1000 * 10;
	// Minimum distance change interval between fetching the location.Here we set this to 0.
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	/**
	 * Static, so it is shared by every instance. setCurrentLocation writes it and
	 * clearUpdatedLocation nulls it.
	 */
	public static Location _cl=null;
	//Current location
    Location location;
    //Latitude
    double latitude;
    // Longitude
    double longitude;
    LocationView _locview = null;
  
    //Context object
    private Context _context=null;
 
    // flag for GPS status
    boolean isGPSEnabled = false;
    // flag for network status
    boolean isNetworkEnabled = false;
 
    // Declaring a Location Manager
    LocationManager locationManager;
 
    /**
     * Updates are requested here only when isfromstartservice is true. Otherwise the caller must
     * call triggerLocationProvider or getLocation before any fix arrives.
     */
    public LocationTracker(Context context,boolean isfromstartservice)
    {
    	//set current activity reference
    	DacamUtil.setPlayService(this);
    	//Set context for further use
        this._context=context;
    	OwnLog.filewrite(_context, 0,"LocationTracker","LocationTracker","triggerLocationProvider");
     if(isfromstartservice)
    	{
    	triggerLocationProvider();
    	}
    }
    
   
    /*
     * This method is to setup the location provider and request location updates from it.
     */
    public void triggerLocationProvider()
    {  OwnLog.filewrite(_context, 0,"LocationTracker","triggerLocationProvider","isProviderEnabled");
    
    	locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    	// getProviderName returns null when no enabled provider fits its criteria; then no updates are asked for.
    	String provider = getProviderName();
    	if (locationManager!=null && provider!=null)
    	{
    	  locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
    	}
    }
  
    /**
     * Tries the network provider first and GPS only if the network gave no cached fix. Listener
     * updates are removed as soon as a cached fix is found; otherwise the listener stays
     * registered and fixes arrive through onLocationChanged. Exceptions are swallowed and the
     * current field value is returned.
     */
    public Location getLocation() {
    	 
    	try
    	{
        locationManager = (LocationManager) _context
                .getSystemService(Context.LOCATION_SERVICE);
 
        // getting GPS status
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
 
        // getting network status
        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
        // With both providers off, location is not reset, so an earlier fix or null is returned.
        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
        } else {
            
            // First get location from Network Provider
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        locationManager.removeUpdates(LocationTracker.this);
                    }
                }
            }
            // if GPS Enabled get lat/long using GPS Services
            if (isGPSEnabled) {
                // With the network provider disabled, location may hold a fix kept from before;
                // GPS is asked all the same.
                if (location == null || !isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            locationManager.removeUpdates(LocationTracker.this);
                        }
                    }
                }
            }
        }
 
    	}
    	catch (Exception e)
    	{
    	   e.printStackTrace();
    	}
    	
        return location;
    }
  
      /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        if(locationManager != null){
        	
            locationManager.removeUpdates(LocationTracker.this);
        }      
    }
     
 
    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        if(location != null){
            latitude = location.getLatitude();
        }
         
        // return latitude
        return latitude;
    }
     
    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
         
        // return longitude
        return longitude;
    }
  
    public void retryGoogleApi()
    {
    	super.retryConnecting();
    	
    }
   
    /**
     * Also clears the cached fixes, both static and instance. Nulling the manager makes repeat
     * calls no-ops until triggerLocationProvider runs again.
     */
    public void stopLocationProviderUpdate()
    {
    	if (locationManager!=null)
    	{
    		clearUpdatedLocation();
        	locationManager.removeUpdates(this);
        	locationManager=null;
    	}
    }
    public Location getCurrentLocation()
    {
    	return location;
    }
    /**
     * loc must be non-null. Values are stored as strings, and the time is the fix's epoch
     * milliseconds. commit writes synchronously before the fields are updated.
     */
    public Location setCurrentLocation(Location loc)
    {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("lastlocation_lat", loc.getLatitude()+"");
        editor.putString("lastlocation_lon", loc.getLongitude()+"");
        editor.putString("lastlocation_time", loc.getTime()+"");
        
        editor.commit();
        _cl=loc;
        location=loc;
    	return loc;
    }
    
    /**
     * The static cached fix wins. The superclass is asked only when none is held.
     */
    @Override
    public Location getCurrentUpdatedLocation()
    {
    	if (_cl==null)
    		_cl=super.getCurrentUpdatedLocation();
    	
    	return _cl;
    }
    
    @Override
    public void clearUpdatedLocation()
    {
    _cl=null;
    location=null;
    }
    
	@Override
	public void onLocationChanged(Location location) {
		if ( location != null) 
       	 		doWorkWithNewLocation(location);
       	 	
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	  private static String getstacktrace(Exception e)
		{
			return Log.getStackTraceString(e);
		}
    
    /**
     * Like stopLocationProviderUpdate, but the cached fixes are kept.
     */
    private void disableALL()
    {
    	if (locationManager!=null)
    	{
    	locationManager.removeUpdates(this);
    	locationManager=null;
    	}
    }
    
     /**
      * enabledOnly is true, so disabled providers are never returned.
      */
     String getProviderName()
    {
    	 LocationManager locationManager = 
    	            (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

    	 	Criteria hdCriteria = new Criteria();
    	 	hdCriteria.setPowerRequirement(Criteria.POWER_LOW);
    	 	hdCriteria.setAccuracy(Criteria.ACCURACY_LOW);
    	 	hdCriteria.setSpeedRequired(true);
    	 	hdCriteria.setAltitudeRequired(false);
    	 	hdCriteria.setBearingRequired(false);
    	 	hdCriteria.setCostAllowed(false);
    	   return locationManager.getBestProvider(hdCriteria, true);
    }
 
     
    void doWorkWithNewLocation(Location location) {
        // keep the new location only if it is better than the current one
    	if (isBetterLocation(getCurrentLocation(), location))
        	setCurrentLocation(location);
    }

    /**
     * Example: the old fix is at 100,000 ms with 20 m accuracy. A new fix at 70,000 ms with 10 m
     * gives -30,000 > -60,000 and is accepted. The same fix at 30,000 ms gives -70,000 and is
     * rejected.
     */
    boolean isBetterLocation(Location oldLocation, Location newLocation) {
        if (oldLocation == null) {
            // Always return true.
            return true;
        }

        // Check whether the new location fix is newer or older
        boolean isNewer = newLocation.getTime() > oldLocation.getTime();
        // A fix more than the threshold newer is accepted whatever its accuracy.
        if (newLocation.getTime() - oldLocation.getTime() > TIME_DIFFERENCE_THRESHOLD) {
            return true;
        }
        // Accuracy is a radius in metres, so smaller is better.
        boolean isMoreAccurate = newLocation.getAccuracy() < oldLocation.getAccuracy();
        if (isMoreAccurate && isNewer) {
            // More accurate and newer is always better.
            return true;
        } else if (isMoreAccurate && !isNewer) {
            // More accurate but not newer is accepted only if it is not older than the threshold.
            return newLocation.getTime() - oldLocation.getTime() > -TIME_DIFFERENCE_THRESHOLD;
        }
        return  false;
    }

	
}
