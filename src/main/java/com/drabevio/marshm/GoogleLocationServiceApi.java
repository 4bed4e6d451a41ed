/*
 * Wraps a Play services location client that reads the device's last known position, caches it,
 * and pushes it into the web view as a JavaScript call when a DacamUtil flag asks for it.
 * onStartCommand must run first, because it stores the context and builds the client. Connecting
 * then leads to onConnected, which calls updatedLocation. A suspended connection triggers
 * retryConnecting. Callers read the position through getCurrentUpdatedLocation, which falls back
 * on the cached value.
 */
package com.drabevio.marshm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.drabevio.marshm.autopunch.DacamUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class  GoogleLocationServiceApi implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
	{

	private static final String TAG = "PlayServicesActivity";
	protected static final int REQUEST_CODE_RESOLUTION = 1;
		
	/**
	 * Static, so the context from the latest onStartCommand is shared by every instance and used
	 * for all log writes.
	 */
	static Context context = null;

	private Location _location = null;
	
	public void onStartCommand(Context tcontext) {
		context = tcontext;
		OwnLog.filewrite(context,0, "BackgroundService", "oncreate", "onStartCommand");
		 
		// The client is built once per instance; later calls only reconnect it.
		if(getmGoogleApiClient() == null) {
			// Use the LocationServices class to get an instance of the
			// FusedLocationProviderApi
			setmGoogleApiClient(new GoogleApiClient.Builder(context)
							.addApi(LocationServices.API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.build());
		}
		getmGoogleApiClient().connect();
	}
	
	protected void onStop() {
		if(getmGoogleApiClient() != null) {
			getmGoogleApiClient().disconnect();
		}
	}

	
	/* Method to retry connection to Play Services */
	public void retryConnecting() {
		// While a connection attempt is in progress, no new connect starts; the cached position is
		// sent again instead, and the flag is left set, unlike in updatedLocation.
		if(!getmGoogleApiClient().isConnecting()) {
			getmGoogleApiClient().connect();
		} else if(_location != null && DacamUtil.isPlayServiceLocationNeedforForm() && Util.getWebView() != null){
			OwnLog.filewrite(context,0, "BackgroundService", "sendUpdatesToUI","getWebView available");

			// Latitude 12.5 and longitude 77.25 give '12.5,77.25',0, so the page receives
			// updatejslocation('12.5,77.25',0).
			String locval = "'"+_location.getLatitude()+","+_location.getLongitude()+"',0";
			Util.getWebView().sendJavascript("updatejslocation("+locval+")");	
		}
	}
	
	public void updatedLocation() {
		// retrieve the current location
		_location = LocationServices.FusedLocationApi.getLastLocation(getmGoogleApiClient());
		if(_location != null){
			if(DacamUtil.isPlayServiceLocationNeedforForm() && Util.getWebView() != null ){
				String locval = "'"+_location.getLatitude()+","+_location.getLongitude()+"',0";
				Util.getWebView().sendJavascript("updatejslocation("+locval+")");
				OwnLog.filewrite(context,0, "BackgroundService", "sendUpdatesToUI","getting location for form: "+locval);
				// Clearing the flag makes the form receive one push per request; later updates
				// only log.
				DacamUtil.setPlayServiceLocationNeedforForm(false);
			}else{
				OwnLog.filewrite(context,0, "BackgroundService", "updatedLocation", "_location: "+_location.getLatitude());
			}
		} else {
			OwnLog.filewrite(context,0, "BackgroundService", "updatedLocation", "_location is null");
		}
	}
		
	public Location getCurrentUpdatedLocation() {
		// retrieve the current location
		Location location = LocationServices.FusedLocationApi.getLastLocation(getmGoogleApiClient());
		// A null from the client falls back to the value cached by updatedLocation, which stays
		// until clearUpdatedLocation runs.
		if(location == null && _location != null) {
			location = _location;
		} 
		
		if(location != null){
			 OwnLog.filewrite(context,0, "BackgroundService", "getCurrentUpdatedLocation", "_location"+location.getLatitude());
		} else {
			OwnLog.filewrite(context,0, "BackgroundService", "getCurrentUpdatedLocation", "_location is null");
		}
		
		return location;
	}
	
	public void clearUpdatedLocation() {
		_location = null;
	}
	
	public void onConnected(Bundle connectionHint) {
		OwnLog.filewrite(context,0, "BackgroundService", "onConnected", "GoogleApiClient connected");
		updatedLocation();
	}

	public void onConnectionSuspended(int cause) {
		OwnLog.filewrite(context,0, "BackgroundService", "onConnectionSuspended", "GoogleApiClient connection suspended");
		Log.i(TAG, "GoogleApiClient connection suspended");
		retryConnecting();
	}

	public void onConnectionFailed(ConnectionResult result) {
		OwnLog.filewrite(context,0, "BackgroundService", "onConnectionFailed", "GoogleApiClient connection failed");
	}
	
	private  static String getstacktrace(Exception e){
		 return Log.getStackTraceString(e);
	}

	public GoogleApiClient getmGoogleApiClient() {
		return mGoogleApiClient;
	}

	public void setmGoogleApiClient(GoogleApiClient mGoogleApiClient) {
		this.mGoogleApiClient = mGoogleApiClient;
	}

	private GoogleApiClient mGoogleApiClient;
}
