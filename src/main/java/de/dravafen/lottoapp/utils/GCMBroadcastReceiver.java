package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages and hands them to the GCMIntentService, keeping the device awake
 * until the service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "GCMBroadcastReceiver";

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		Log.d(TAG, "push message received, starting GCMIntentService");
		ComponentName tComponent = new ComponentName(aContext.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(aContext, aIntent.setComponent(tComponent));
		setResultCode(Activity.RESULT_OK);
	}
}
