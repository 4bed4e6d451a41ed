/*
 * Keeps process-wide static references that the activities, plugins and the service read and
 * write: the Cordova web view, a context, the callbacks waiting for a location or other native
 * answer, and the camera plugin object. A setter simply replaces the previous value, and a getter
 * returns whatever was stored last, or null before any store. The package-name helpers give the
 * external-storage folder name that OwnLog builds its log path under.
 */
package com.drabevio.marshm;

import android.content.Context;
import android.location.LocationManager;

import com.drabevio.marshm.autopunch.DacamUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Static holder of what the activities, plugins and the service share: the web view, the
 * context and the callbacks that wait for an answer from native code.
 */
public class Util {

	private static CordovaWebView _webview = null;
	private static Context _context = null;
	private static CallbackContext _locationcallback = null;
	private static CallbackContext _callbackcontext = null;
	private static CordovaPlugin _cameralauncher = null;
	private static String _barcodetext = "";

	public static CordovaWebView getWebView() {
		return _webview;
	}

	public static void setWebView(CordovaWebView webview) {
		_webview = webview;
	}

	/**
	 * Stores the given context as it is; setApplcationInfo stores that context's application
	 * context instead.
	 */
	public static void setContext(Context context) {
		_context = context;
	}

	/**
	 * Keeps the application context, which lives as long as the process, so this static reference
	 * does not hold on to an activity.
	 */
	public static void setApplcationInfo(Context context) {
		_context = context.getApplicationContext();
	}

	/**
	 * Null while no location request is waiting; WebViewTest shows that a resume answers this
	 * callback and leaves it null.
	 */
	public static CallbackContext getLocationCalback() {
		return _locationcallback;
	}

	public static void setLocationCalback(CallbackContext callback) {
		_locationcallback = callback;
	}

	public static void setBarcodeText(String text) {
		_barcodetext = text;
	}

	public static CallbackContext getCallbackContext() {
		return _callbackcontext;
	}

	public static void setCallbackContext(CallbackContext callback) {
		_callbackcontext = callback;
	}

	public static CordovaPlugin getCameraLauncherObj() {
		return _cameralauncher;
	}

	public static void setCameraLauncherObj(CordovaPlugin plugin) {
		_cameralauncher = plugin;
	}

	/**
	 * Reads the appid preference through the web view's context, so the web view passed in must
	 * not be null.
	 */
	public static String getAppid(CordovaWebView webview) {
		return DacamUtil.getAppid(webview.getContext());
	}

	/**
	 * The folder under external storage that holds the app's files: the app's package name.
	 */
	public static String getPackageNameString() {
		// Uses the context last stored by setContext or setApplcationInfo; before either call
		// there is no context to read.
		return getPackageNameString(_context);
	}

	public static String getPackageNameString(Context context) {
		return context.getPackageName();
	}

	/**
	 * Asks about the GPS provider only, so a device with only network location switched on gets
	 * false here.
	 */
	public static boolean isLocationProviderEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
