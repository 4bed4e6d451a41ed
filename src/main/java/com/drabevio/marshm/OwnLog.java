package com.drabevio.marshm;

import android.content.Context;

import com.drabevio.marshm.autopunch.DacamUtil;
import com.drabevio.marshm.autopunch.StringConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The app's own log: one line a call, in the folder that DacamUtil.logFileOperation writes to.
 */
public class OwnLog {

	public static void filewrite(Context context, int level, String classname, String method, String message) {
		SimpleDateFormat df = new SimpleDateFormat(StringConstants.DATETIMEFORMAT);
		String line = df.format(Calendar.getInstance().getTime()) + " " + level + " " + classname + " " + method + " : " + message;
		DacamUtil.logFileOperation(context, StringConstants.LOGFILENAME, line, Util.getPackageNameString(context) + "/" + DacamUtil.getAppid(context) + "/");
	}
}
