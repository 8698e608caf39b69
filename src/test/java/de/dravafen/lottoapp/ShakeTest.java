/*
 * Checks the main screen's shake gesture under Robolectric. Before each test an accelerometer is
 * added to the shadow SensorManager. A page is then opened in the WebView, with its client's start
 * and finish callbacks run by hand, and five alternating strong samples are sent to the registered
 * listeners. The WebView's last loaded URL shows whether the page's JavaScript was called. Stored
 * threshold settings and the JavaScript bridge set what the shake detection uses and what the page
 * is told.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.AndroidBridge;
import de.dravafen.lottoapp.utils.PropertyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J9: quick shake on the ticket page. */
public class ShakeTest extends AppTestCase {

	private static final String cTICKETS = "http://127.0.0.1:8642/TicketManagementController/show";

	private SensorManager iSensorManager;
	private ActivityController<MainActivity> iController;
	private WebView iWebView;

	@Before
	public void deviceWithAccelerometer() {
		iSensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before any activity is built, so it is present when the main
		// screen registers its listener.
		shadowOf(iSensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Opens the main screen on the page, as the WebView loads it and tells its client. */
	private void openPage(String aUrl) {
		iController = Robolectric.buildActivity(MainActivity.class).setup();
		iWebView = (WebView) iController.get().findViewById(R.id.main_webview);
		// The URL is loaded both before and after the client callbacks, because onPageFinished
		// itself loads a JavaScript URL. The second load makes the page the last loaded URL again,
		// so each test starts from it.
		iWebView.loadUrl(aUrl);
		WebViewClient tClient = shadowOf(iWebView).getWebViewClient();
		tClient.onPageStarted(iWebView, aUrl, null);
		tClient.onPageFinished(iWebView, aUrl);
		iWebView.loadUrl(aUrl);
	}

	/** Five samples, 160 ms apart, the phone held upright and moved up and down strongly. */
	private void shake() throws Exception {
		// y alternates between +20 and -20 (i = 0 gives 20, i = 1 gives -20) along the upright
		// axis, and the sleep puts 160 ms of real time between samples.
		for (int i = 0; i < 5; i++) {
			SensorEvent tEvent = SensorEventBuilder.newBuilder(iSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					new float[] { 0f, i % 2 == 0 ? 20f : -20f, 0f }).build();
			shadowOf(iSensorManager).sendSensorEventToListeners(tEvent);
			Thread.sleep(160);
		}
	}

	@Test
	public void shakeOnTicketPageCallsChanceAndKeepsThresholds() throws Exception {
		openPage(cTICKETS);
		shake();

		// A shake on the ticket page makes the WebView load the page's chance() function and
		// starts the vibrator.
		assertEquals("javascript:chance();", shadowOf(iWebView).getLastLoadedUrl());
		assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE))
				.isVibrating());
		// Pausing the activity is expected to write the learned upward average into the stored
		// settings.
		iController.pause();
		assertNotEquals(PropertyManager.cKEY_NOT_EXIST,
				props().getProperty("internal/appdata", "shakemanager.upward.average"));
	}

	@Test
	public void shakeElsewhereDoesNothing() throws Exception {
		openPage("http://127.0.0.1:8642/lotto/start");
		shake();
		// On any other page the shake loads nothing, so the page itself stays the last loaded URL.
		assertEquals("http://127.0.0.1:8642/lotto/start", shadowOf(iWebView).getLastLoadedUrl());
	}

	/** Learned thresholds are read again by a new ShakeManager: a device shaken hard before needs it again. */
	@Test
	public void learnedThresholdsAreUsedAgain() throws Exception {
		// Seven stored upward values and one flat value, all 1000, are read back as thresholds,
		// and with them the same shake no longer counts.
		props().setProperty("internal/appdata", "shakemanager.upward.average", "1000;1000;1000;1000;1000;1000;1000");
		props().setProperty("internal/appdata", "shakemanager.flat.average", "1000");
		openPage(cTICKETS);
		shake();
		assertEquals(cTICKETS, shadowOf(iWebView).getLastLoadedUrl());
	}

	/** J9, J6: the page is told the shake state; the site's factor 0 turns shake off, a non-number is left alone. */
	@Test
	public void pageIsToldTheShakeState() {
		openPage(cTICKETS);
		AndroidBridge tBridge = (AndroidBridge) shadowOf(iWebView).getJavascriptInterface("AndroidBridge");
		WebViewClient tClient = shadowOf(iWebView).getWebViewClient();

		// The valid factor is kept and the non-number after it is ignored, so the page is told 8
		// for 0.8, ten times the factor.
		tBridge.setShakeBorderFaktor("0.8");
		tBridge.setShakeBorderFaktor("viel");
		tClient.onPageFinished(iWebView, cTICKETS);
		assertEquals("javascript:showQuickShake(8);", shadowOf(iWebView).getLastLoadedUrl());

		// Factor 0 switches quick shake off, and the page is told 0.
		tBridge.setShakeBorderFaktor("0");
		tClient.onPageFinished(iWebView, cTICKETS);
		assertEquals("javascript:showQuickShake(0);", shadowOf(iWebView).getLastLoadedUrl());
	}
}
