/*
 * Calls the page's JavaScript function chance() on a shake, but only while the WebView URL
 * contains the ticket show path, and then vibrates briefly if the device has a vibrator.
 */
package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.os.Vibrator;
import android.webkit.WebView;

import de.dravafen.lottoapp.base.interfaces.ShakeListener;

/**
 * Listener implementation for shake events.
 */
public class QuickshakeListener implements ShakeListener {

	private final static String TAG = "QuickshakeListener";
	private WebView   iWebView = null;
	private Context   iContext = null;
	private Vibrator  iVibrator = null;
	
	public QuickshakeListener(Context aContext, WebView aWebView) {
		iContext = aContext.getApplicationContext();
		iWebView = aWebView;
		iVibrator = (Vibrator) iContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onShake() {
		Log.d(TAG,"onShake called. check url an call js.");
		String tUrl = iWebView.getUrl();
		if(tUrl != null && tUrl.contains("TicketManagementController/show")) {
			iWebView.loadUrl("javascript:chance();");
			// Vibration starts at once, runs 100 ms, pauses 100 ms and runs 100 ms more; the -1
			// passed to vibrate plays it once without repeating.
			long[] tPattern = {0,100,100,100};
			if(iVibrator != null && iVibrator.hasVibrator()) {
				iVibrator.vibrate(tPattern, -1);
			}
		}
		Log.d(TAG,"exit: onShake.");
	}
}
