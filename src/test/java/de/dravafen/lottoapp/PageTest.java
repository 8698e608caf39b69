package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.AndroidBridge;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The page's side: loading (J7), url actions (J8) and the JavaScript bridge (J6). */
public class PageTest extends AppTestCase {

	private static final String cSITE = "http://127.0.0.1:8642/lotto/start";

	private MainActivity iMain;
	private WebView iWebView;
	private WebViewClient iClient;
	private AndroidBridge iBridge;

	@Before
	public void openMain() {
		iMain = Robolectric.setupActivity(MainActivity.class);
		iWebView = (WebView) iMain.findViewById(R.id.main_webview);
		iClient = shadowOf(iWebView).getWebViewClient();
		iBridge = (AndroidBridge) shadowOf(iWebView).getJavascriptInterface("AndroidBridge");
	}

	/** J7: a progress dialog while a page loads; after it appInit, but no login fill when logged in. */
	@Test
	public void pageLoadShowsProgressAndInitializesThePage() {
		iBridge.saveLogin("spieler@example.org", "geheim");
		iBridge.transmitUserstate("AUTHENTICATED");
		RecordingWebView tPage = new RecordingWebView();

		iClient.onPageStarted(tPage, cSITE, null);
		Dialog tProgress = ShadowDialog.getLatestDialog();
		assertTrue(tProgress.isShowing());
		iClient.onPageFinished(tPage, cSITE);

		assertFalse(tProgress.isShowing());
		assertEquals(Arrays.asList("javascript:appInit()", "javascript:showSaveLoginBox()"), tPage.iUrls);
	}

	/** J7: an anchor url shows no dialog and calls nothing in the page. */
	@Test
	public void anchorUrlCallsNothing() {
		RecordingWebView tPage = new RecordingWebView();
		iClient.onPageStarted(tPage, cSITE, null);
		iClient.onPageFinished(tPage, cSITE);
		tPage.iUrls.clear();

		iClient.onPageStarted(tPage, cSITE + "#gewinnzahlen", null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		iClient.onPageFinished(tPage, cSITE + "#gewinnzahlen");

		assertEquals(Collections.emptyList(), tPage.iUrls);
	}

	/** J7, J6: a load error shows the error page with the code's text, which offers a reload. */
	@Test
	public void loadErrorShowsErrorPage() {
		// the history the WebView keeps: the site, then the page that failed
		shadowOf(iWebView).pushEntryToHistory(cSITE);
		iClient.onPageStarted(iWebView, "http://127.0.0.1:8642/lotto/eurojackpot", null);
		iClient.onReceivedError(iWebView, WebViewClient.ERROR_HOST_LOOKUP, "not found", "http://127.0.0.1:8642/lotto/eurojackpot");

		assertEquals("file:///android_asset/static_content/html/error.html", shadowOf(iWebView).getLastLoadedUrl());
		shadowOf(iWebView).pushEntryToHistory("file:///android_asset/static_content/html/error.html");
		assertEquals(props().getProperty("strings/errors", "error.code.-2"), iBridge.getErrorText());
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getProperty("internal/appdata", "webview.load.error.code"));

		iBridge.reloadWebview();
		ShadowLooper.idleMainLooper();
		assertEquals(cSITE, shadowOf(iWebView).getLastLoadedUrl());
	}

	/** J7, J6: a first page with an anchor, then a first load that fails; its error page has nothing to go back to. */
	@Test
	public void firstPagesBeforeAnyDialog() {
		RecordingWebView tPage = new RecordingWebView();
		iClient.onPageStarted(tPage, cSITE + "#gewinnzahlen", null);
		iClient.onPageFinished(tPage, cSITE + "#gewinnzahlen");
		assertEquals(Collections.emptyList(), tPage.iUrls);

		iClient.onReceivedError(iWebView, WebViewClient.ERROR_HOST_LOOKUP, "not found", cSITE);
		assertEquals("file:///android_asset/static_content/html/error.html", shadowOf(iWebView).getLastLoadedUrl());
		shadowOf(iWebView).pushEntryToHistory("file:///android_asset/static_content/html/error.html");
		iBridge.reloadWebview();
		ShadowLooper.idleMainLooper();
		assertEquals("file:///android_asset/static_content/html/error.html", shadowOf(iWebView).getLastLoadedUrl());
	}

	/** J7: untrusted certificates cancel the load. */
	@Test
	public void sslErrorCancels() {
		final boolean[] tCancelled = { false };
		iClient.onReceivedSslError(iWebView, new SslErrorHandler() {
			@Override
			public void cancel() {
				tCancelled[0] = true;
			}
		}, null);
		assertTrue(tCancelled[0]);
	}

	/** J7: the retailer pages swipe the menu from the margin only; downloads go to other apps. */
	@Test
	public void retailerPagesUseMarginSwipeAndDownloadsGoToApps() {
		iClient.onPageStarted(iWebView, cSITE, null);
		iClient.onPageFinished(iWebView, "http://127.0.0.1:8642/RetailerController/showShopForm");
		assertEquals(SlidingMenu.TOUCHMODE_MARGIN, iMain.getSlidingMenu().getTouchModeAbove());
		iClient.onPageFinished(iWebView, cSITE);
		assertEquals(SlidingMenu.TOUCHMODE_FULLSCREEN, iMain.getSlidingMenu().getTouchModeAbove());

		shadowOf(iWebView).getDownloadListener().onDownloadStart("http://127.0.0.1:8642/quittung.pdf", "", "",
				"application/pdf", 100);
		assertEquals("http://127.0.0.1:8642/quittung.pdf", nextStarted().getDataString());
	}

	/** J8: mailto opens the mail chooser, view=1 the browser; neither is loaded in the WebView. */
	@Test
	public void urlActionsOpenOtherApps() {
		assertTrue(iClient.shouldOverrideUrlLoading(iWebView, "mailto:service@example.org"));
		Intent tChooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, tChooser.getAction());
		Intent tMail = tChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("service@example.org", tMail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		assertTrue(iClient.shouldOverrideUrlLoading(iWebView, "http://127.0.0.1:8642/agb?view=1"));
		assertEquals("http://127.0.0.1:8642/agb?view=1", nextStarted().getDataString());

		assertFalse(iClient.shouldOverrideUrlLoading(iWebView, cSITE));
	}

	/** J6: the site's calls for alerts, the e-mail, the browser (with or without query or cookie) and the saved login. */
	@Test
	public void bridgeCalls() {
		iBridge.doAlert("Ihr Spielschein wurde gespeichert.");
		assertEquals("Ihr Spielschein wurde gespeichert.", ShadowToast.getTextOfLatestToast());

		iBridge.saveEmail("ohne-at.example.org");
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getProperty("internal/appdata", "user.email"));
		iBridge.saveEmail("Spieler@Example.org");
		assertEquals("spieler@example.org", props().getProperty("internal/appdata", "user.email"));

		CookieManager.getInstance().setCookie("http://127.0.0.1:8642/quittung", "JSESSIONID=abc123");
		iBridge.openLinkInBrowser("http://127.0.0.1:8642/quittung?id=7");
		assertEquals("http://127.0.0.1:8642/quittung;jsessionid=abc123?id=7", nextStarted().getDataString());
		iBridge.openLinkInBrowser("http://127.0.0.1:8642/quittung");
		assertEquals("http://127.0.0.1:8642/quittung;jsessionid=abc123", nextStarted().getDataString());
		iBridge.openLinkInBrowser("http://andere.example/agb?x=1");
		assertEquals("http://andere.example/agb?x=1", nextStarted().getDataString());

		iBridge.saveLogin("spieler@example.org", "geheim");
		assertEquals("geheim", props().getEncryptedProperty("internal/appdata", "chksumvalue"));
		iBridge.deleteLogin();
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getEncryptedProperty("internal/appdata", "chksumkey"));
	}
}
