/*
 * Decodes a Base64 image string sent from the web layer and saves it as a PNG under external
 * storage, answering the Cordova callback with "success" or "error". execute checks the action and
 * decodes, and storeImage builds the folder and writes the file.
 */
package com.drabevio.marshm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Base64toImagePlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray inputs,
			CallbackContext callbackContext) throws JSONException {

		boolean reResult =true;

		if (action.equals("base64Data")) {	
			Log.i("BASE64DATA", "FastCanvas queueing set background color "
					+ inputs.getString(0));
			String fieldname =inputs.getString(1);
			System.out.println("Base64toImagePlugin: "+inputs.getString(1));
			// Base64.decode throws IllegalArgumentException on malformed input, and that exception
			// leaves execute uncaught.
			byte[] decodedString = Base64.decode(inputs.getString(0).getBytes(), Base64.DEFAULT);
			Bitmap b = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			if(storeImage(b,fieldname+".png"))
				callbackContext.success("success");
			else
				callbackContext.error("error");
		} else {
			// Any other action returns false, which reports it to Cordova as unhandled, yet the
			// callback still gets "success".
			reResult =false;
			callbackContext.success("success");
		}
		return reResult;
	}



	private boolean storeImage(Bitmap imageData, String filename) {
		boolean iresult =false;

		// The path is the storage root, then the two Util values, then "sign"; the field name is
		// appended later, so "abc" becomes .../sign/abc.png.
		String iconsStoragePath = Environment.getExternalStorageDirectory()+ "/" + Util.getPackageNameString() + "/"
				+ Util.getAppid(webView) + "/sign/";

		File sdIconStorageDir = new File(iconsStoragePath);
		//create storage directories, if they don't exist
		sdIconStorageDir.mkdirs();

		try {
			String filePath = sdIconStorageDir.toString() + "/" + filename;
			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
			// PNG is lossless, so the quality value of 100 has no effect.
			imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();
			iresult =true;

		} catch (FileNotFoundException e) {
			// If mkdirs could not create the folder, the stream constructor fails here and the
			// method returns false.
			iresult =false;
		} catch (IOException e) {
			iresult =false;
		}
		return iresult;
	}

}
