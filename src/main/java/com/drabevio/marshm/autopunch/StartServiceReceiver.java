/*
 * Starts BackgroundService every time the repeating auto-punch alarm broadcasts, so each alarm
 * period runs the service once more.
 */
package com.drabevio.marshm.autopunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the auto-punch alarm and starts BackgroundService.
 */
public class StartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, BackgroundService.class));
	}
}
