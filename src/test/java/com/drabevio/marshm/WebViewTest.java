/*
 * Runs the launcher activity under Robolectric and checks the native side of the page bridge.
 * Launch loads index.html, hands the web view to Util and starts BackgroundService; a resume
 * delivers waiting notification details, answers a pending location callback or just refreshes the
 * screen; activity results reach the waiting scan callback or the camera plugin; and the signature
 * plugin writes one PNG per field. openPage and sent are public and static so that AutoPunchTest
 * can drive the same page.
 */
package com.drabevio.marshm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.drabevio.main.R;
import com.drabevio.marshm.autopunch.BackgroundService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private ActivityController<phonegapMobileApps> controller;
	private WebView page;

	/** Starts the launcher activity and sets up the page's bridge as cordova.js does. */
	public static WebView openPage(ActivityController<phonegapMobileApps> controller) {
		// The activity's web view is looked up by the id that the activity gives it.
		WebView page = controller.setup().get().findViewById(100);
		// Sends the bridge-init prompt that cordova.js sends when the page loads, so
		// native-to-page messages arrive through evaluateJavascript, which sent reads.
		shadowOf(page).getWebChromeClient().onJsPrompt(page, "file:///android_asset/www/index.html", "", "gap_init:3", new JsPromptResult(r -> { }));
		return page;
	}

	/** What native code sent to the page since the last look. */
	public static String sent(WebView page) {
		// Runs the main-looper tasks that are still queued, so JavaScript posted to the page is
		// evaluated before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf(page).getLastEvaluatedJavascript();
		// Evaluating an empty script makes the last evaluated value "", so the next call reports
		// only newer JavaScript; AutoPunchTest relies on that "" to see that nothing was sent.
		page.evaluateJavascript("", null);
		return js;
	}

	@Before
	public void launch() {
		// A bundle left in this static field by an earlier test would change what resume does, so
		// it is cleared before each launch.
		phonegapMobileApps._notifybundle = null;
		controller = Robolectric.buildActivity(phonegapMobileApps.class);
		page = openPage(controller);
	}

	@Test
	public void launchLoadsThePageAndHandsTheWebViewToUtil() {
		System.out.println("phonegapMobileApps loaded " + shadowOf(page).getLastLoadedUrl());
		assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(page, Util.getWebView().getView());
		// getNextStartedService returns the earliest started service not yet taken, here the one
		// that the launch started.
		assertEquals(BackgroundService.class.getName(), shadowOf(controller.get().getApplication()).getNextStartedService().getComponent().getClassName());
		Resources res = controller.get().getResources();
		// Resource ids that the build must keep; the loop checks that each id still resolves to
		// the matching type and entry name.
		int[] ids = { R.drawable.icon, R.drawable.s_icon, R.drawable.screen, R.xml.config, R.integer.google_play_services_version,
				R.string.app_name, R.string.launcher_name, R.string.activity_name };
		String[] names = { "drawable/icon", "drawable/s_icon", "drawable/screen", "xml/config", "integer/google_play_services_version",
				"string/app_name", "string/launcher_name", "string/activity_name" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(names[i], res.getResourceTypeName(ids[i]) + "/" + res.getResourceEntryName(ids[i]));
		assertEquals(12451000, res.getInteger(R.integer.google_play_services_version));
	}

	@Test
	public void resumeWithANotificationBundleOpensTheNotificationScreen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
		prefs.edit().putStringSet("gcmnotificationdetails", new HashSet<String>(Arrays.asList("a b", "c"))).putInt("gcmnotificationcount", 2).commit();
		Bundle bundle = new Bundle();
		bundle.putString("notificationTag", "Notifi_Service");
		phonegapMobileApps._notifybundle = bundle;
		controller.pause().resume();
		String js = sent(page);
		// Set order is not fixed, so both joins are accepted: a space inside a detail becomes "+"
		// and every detail is followed by "$$".
		assertTrue(js, js.equals("openNotificationScreen('a+b$$c$$')") || js.equals("openNotificationScreen('c$$a+b$$')"));
		// Once the screen is opened, the stored details are removed and the count is reset to 0.
		assertNull(prefs.getStringSet("gcmnotificationdetails", null));
		assertEquals(0, prefs.getInt("gcmnotificationcount", -1));
		// The details are gone, so the next resume only refreshes
		controller.pause().resume();
		assertEquals("refreshscreen()", sent(page));
	}

	@Test
	public void resumeAnswersALocationCallbackOnceAndRefreshesTheScreen() {
		Util.setLocationCalback(new CallbackContext("location1", Util.getWebView()));
		controller.pause().resume();
		// The waiting location callback is answered with "success" and then cleared, so the second
		// resume only refreshes.
		assertTrue(sent(page).startsWith("cordova.callbackFromNative('location1',true,1,[\"success\"]"));
		assertNull(Util.getLocationCalback());
		controller.pause().resume();
		assertEquals("refreshscreen()", sent(page));
	}

	@Test
	public void scanResultAnswersTheWaitingCallback() {
		Util.setCallbackContext(new CallbackContext("scan1", Util.getWebView()));
		// With request code 4 the result goes to the callback stored in Util; request code 2
		// further down goes to the camera plugin object instead.
		Intent request = new Intent("com.google.zxing.client.android.SCAN");
		controller.get().startActivityForResult(request, 4);
		// The scanned text arrives as the SCAN_RESULT extra and becomes the callback's success
		// message.
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8901234"));
		assertTrue(sent(page).contains("cordova.callbackFromNative('scan1',true,1,[\"8901234\"]"));
		// A cancelled scan is answered too; a cancelled picture still reaches the camera plugin
		Util.setCallbackContext(new CallbackContext("scan2", Util.getWebView()));
		controller.get().startActivityForResult(request, 4);
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(sent(page).contains("cordova.callbackFromNative('scan2',false,"));
		// A one-slot array lets the anonymous plugin record the request code that it received.
		int[] camera = { 0 };
		Util.setCameraLauncherObj(new CordovaPlugin() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				camera[0] = requestCode;
			}
		});
		controller.get().startActivityForResult(request, 2);
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(2, camera[0]);
	}

	@Test
	public void signaturePluginStoresOnePngPerField() throws Exception {
		// appid "7" puts the images under com.drabevio.main/7/sign, the folder checked below.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString("appid", "7").commit();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A tiny 3 by 2 PNG goes to the plugin Base64-encoded without line breaks, followed by the
		// field name, which is also the callback id so that each answer can be matched to its
		// field.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
		for (String field : new String[] { "sign1", "sign2" }) {
			Util.getWebView().getPluginManager().exec("Base64toImagePlugin", "base64Data", field, new JSONArray(Arrays.asList(data, field)).toString());
			assertTrue(sent(page).contains("cordova.callbackFromNative('" + field + "',true,1,[\"success\"]"));
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "com.drabevio.main/7/sign");
		// One file per field, named after it, as sign2.png shows.
		assertEquals(2, dir.list().length);
		Bitmap stored = BitmapFactory.decodeFile(new File(dir, "sign2.png").getPath());
		assertEquals(3, stored.getWidth());
		assertEquals(2, stored.getHeight());
		// Where the sign folder can't be made, nothing is saved and the page is told so
		dir.renameTo(new File(dir.getParentFile(), "kept"));
		dir.createNewFile();
		Util.getWebView().getPluginManager().exec("Base64toImagePlugin", "base64Data", "sign3", new JSONArray(Arrays.asList(data, "sign3")).toString());
		assertTrue(sent(page).contains("cordova.callbackFromNative('sign3',false,"));
	}
}
