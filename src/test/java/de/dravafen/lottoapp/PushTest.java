package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.GCMIntentService;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestCase {

	/** Play services on the device, then the first start registers and gets the push configuration. */
	private static void registerOnFirstStart() throws Exception {
		PackageInfo tPlayServices = new PackageInfo();
		tPlayServices.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(tPlayServices);
		startBackend();
		startApp();
		waitFor(() -> "true".equals(props().getProperty("internal/appdata", "pn.initialized"))
				&& props().exists("notification/pushnotificationpagekeys"));
	}

	/** The backend's answer to a device's product choice, asked as the app asks it. */
	private static String askBackend(String aDeviceId) throws Exception {
		HttpURLConnection tConnection = (HttpURLConnection) new URL(
				"http://127.0.0.1:8642/pn/setProducts?gbn=15&did=" + aDeviceId + "&dtp=2&pl=").openConnection();
		tConnection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("lottoapp:push-nlsh".getBytes(StandardCharsets.UTF_8)));
		try (InputStream tIn = tConnection.getInputStream()) {
			return new String(tIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** J10: the first registration stores id and version and downloads products and page keys. */
	@Test
	public void firstRegistrationDownloadsTheConfiguration() throws Exception {
		registerOnFirstStart();

		assertTrue(props().getProperty("internal/appdata", "gcm.registrationid").startsWith("APA91"));
		assertEquals("100", props().getProperty("internal/appdata", "gcm.registrationid.appversion"));
		assertTrue(props().getProperty("internal/appdata", "gcm.deviceno").matches("1\\d{5}"));
		assertEquals("Eurojackpot", props().getProperty("notification/pushnotification", "pn.2.label"));
		assertEquals("false", props().getProperty("notification/pushnotification", "pn.3.enabled"));
		assertEquals("/TicketManagementController/show",
				props().getProperty("notification/pushnotificationpagekeys", "pn.pagekey.3"));
	}

	/** J10: after an app update the backend is told the new id in place of the old one. */
	@Test
	public void appUpdateMovesTheDeviceToTheNewId() throws Exception {
		registerOnFirstStart();
		String tOldId = props().getProperty("internal/appdata", "gcm.registrationid");
		props().setProperty("internal/appdata", "gcm.registrationid.appversion", "99");

		Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> !props().getProperty("internal/appdata", "gcm.registrationid").equals(tOldId)
				&& askBackend(props().getProperty("internal/appdata", "gcm.registrationid")).contains("status=\"ok\""));

		assertTrue(askBackend(tOldId).contains("status=\"error\""));
	}

	/** J10: without Play services the dialog is shown and nothing is registered. */
	@Test
	public void missingPlayServicesShowsTheDialog() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();

		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getProperty("internal/appdata", "gcm.registrationid"));
	}

	/** Delivers a push as the system does and returns the notification shown under the given id. */
	private static Notification deliver(Intent aPush, int aNotificationId) throws Exception {
		// the receiver the manifest names for it, sent an ordered broadcast as the system does
		String tReceiver = app().getPackageManager().queryBroadcastReceivers(aPush, 0).get(0).activityInfo.name;
		app().registerReceiver((BroadcastReceiver) Class.forName(tReceiver).getConstructor().newInstance(),
				new IntentFilter(aPush.getAction()));
		app().sendOrderedBroadcast(aPush, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent tServiceIntent = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), tServiceIntent.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, tServiceIntent).handleIntent();
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(aNotificationId);
	}

	/** The page that tapping the notification opens. */
	private static String openedPage(Notification aNotification) {
		Intent tOpen = shadowOf(aNotification.contentIntent).getSavedIntent();
		MainActivity tMain = Robolectric.buildActivity(MainActivity.class, tOpen).setup().get();
		return shadowOf((WebView) tMain.findViewById(R.id.main_webview)).getLastLoadedUrl();
	}

	/** J11: a push becomes a notification that opens the page of its page key. */
	@Test
	public void pushOpensThePageOfItsKey() throws Exception {
		props().setProperty("notification/pushnotificationpagekeys", "pn.pagekey.3", "/TicketManagementController/show");
		Notification tNotification = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Neue%20Zahlen").putExtra("message", "Die+Gewinnzahlen+sind+da")
				.putExtra("pagekey", "3"), 3);

		assertEquals("Neue Zahlen", shadowOf(tNotification).getContentTitle());
		assertEquals("Die Gewinnzahlen sind da", shadowOf(tNotification).getContentText());
		assertEquals("http://127.0.0.1:8642/TicketManagementController/show", openedPage(tNotification));
	}

	/** J11: a push without a title is shown as "Benachrichtigung". */
	@Test
	public void pushWithoutTitleIsANotification() throws Exception {
		props().setProperty("notification/pushnotificationpagekeys", "pn.pagekey.1", "/lotto/6aus49/gewinnzahlen");
		Notification tNotification = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "Ohne+Titel").putExtra("pagekey", "1"), 1);

		assertEquals("Benachrichtigung", shadowOf(tNotification).getContentTitle());
		assertEquals("Ohne Titel", shadowOf(tNotification).getContentText());
		assertEquals("http://127.0.0.1:8642/lotto/6aus49/gewinnzahlen", openedPage(tNotification));
	}

	/** J11: a push with only a title opens the site; a GCM intent of another type shows nothing. */
	@Test
	public void pushWithoutMessageOrKey() throws Exception {
		assertNull(deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"), 0));

		Notification tNotification = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hinweis"), 0);
		assertEquals("Hinweis", shadowOf(tNotification).getContentTitle());
		assertEquals("http://127.0.0.1:8642/lotto/start", openedPage(tNotification));
	}

	/** J11: an unknown page key, or none, opens the site on a new start and loads nothing on a running one. */
	@Test
	public void unknownPageKeyFallsBack() {
		Intent tOpen = new Intent(app(), MainActivity.class).putExtra("pagekey", "77");
		MainActivity tMain = Robolectric.buildActivity(MainActivity.class, tOpen).setup().get();
		WebView tWebView = (WebView) tMain.findViewById(R.id.main_webview);
		assertEquals("http://127.0.0.1:8642/lotto/start", shadowOf(tWebView).getLastLoadedUrl());

		tMain.onNewIntent(new Intent(tOpen));
		assertEquals("http://127.0.0.1:8642/lotto/start", shadowOf(tWebView).getLastLoadedUrl());
		tMain.onNewIntent(new Intent(app(), MainActivity.class));
		assertEquals("http://127.0.0.1:8642/lotto/start", shadowOf(tWebView).getLastLoadedUrl());
		tMain.onNewIntent(new Intent(app(), MainActivity.class).putExtra("siteurl", "http://127.0.0.1:8642/x"));
		assertEquals("http://127.0.0.1:8642/x", shadowOf(tWebView).getLastLoadedUrl());
	}

	private static CheckBox productBox(PushnotificationActivity aActivity, String aLabel) {
		LinearLayout tList = (LinearLayout) aActivity.findViewById(R.id.pushProductList);
		for (int i = 0; i < tList.getChildCount(); i++) {
			if (tList.getChildAt(i) instanceof CheckBox && ((CheckBox) tList.getChildAt(i)).getText().toString().equals(aLabel)) {
				return (CheckBox) tList.getChildAt(i);
			}
		}
		throw new AssertionError("no box " + aLabel);
	}

	/** J12: a ticked product is sent and stored once the backend says ok. */
	@Test
	public void chosenProductIsSentAndStored() throws Exception {
		registerOnFirstStart();
		PushnotificationActivity tScreen = Robolectric.setupActivity(PushnotificationActivity.class);
		productBox(tScreen, "Gewinnzahlen Eurojackpot").performClick();
		tScreen.findViewById(R.id.saveProductsButton).performClick();
		waitFor(() -> "true".equals(props().getProperty("notification/pushnotification", "pn.2.21.subscribed")));

		assertEquals("false", props().getProperty("notification/pushnotification", "pn.1.11.subscribed"));
	}

	/** J12: on status="error" nothing stored changes and the error text is shown. */
	@Test
	public void refusedChoiceChangesNothing() throws Exception {
		registerOnFirstStart();
		props().setProperty("internal/appdata", "gcm.registrationid", "unbekannt");
		PushnotificationActivity tScreen = Robolectric.setupActivity(PushnotificationActivity.class);
		productBox(tScreen, "Gewinnzahlen Lotto 6aus49").performClick();
		tScreen.findViewById(R.id.saveProductsButton).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Unbekanntes Gerät.", ShadowToast.getTextOfLatestToast());
		assertEquals("false", props().getProperty("notification/pushnotification", "pn.1.11.subscribed"));
	}
}
