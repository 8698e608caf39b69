/*
 * A WebView that configures itself in every constructor: it installs a CustomWebViewClient,
 * enables JavaScript and DOM storage, turns off password saving, and appends a configured suffix
 * to the user agent. Geolocation prompts are granted at once, and downloads are handed to whatever
 * activity handles an ACTION_VIEW intent for the URL. The sliding menu and shake manager setters
 * store the object and forward it to the client. onPause and onResume run the WebView's own
 * handling first, then the client's. Because initialize always creates the client, the setters and
 * lifecycle methods can use it directly.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.dravafen.lottoapp.base.ShakeManager;
import de.dravafen.lottoapp.utils.CustomWebViewClient;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

public class CustomWebView extends WebView {
	private static String TAG = "CustomWebView";
	private Context iContext;
	private SlidingMenu iSlidingMenu = null;
	private CustomWebViewClient iWebViewClient = null;
	private ShakeManager iShakeManager = null;

	public CustomWebView(Context aContext) {
		super(aContext);
		iContext = aContext;
		initialize();
	}

	public CustomWebView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		iContext = aContext;
		initialize();
	}

	public CustomWebView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		iContext = aContext;
		initialize();
	}

	public void setSlidingMenu(SlidingMenu aMenu) {
		iSlidingMenu = aMenu;
		iWebViewClient.setSlidingMenu(aMenu);
	}

	public void setShakeManager(ShakeManager aShakeManager) {
		iShakeManager = aShakeManager;
		iWebViewClient.setShakeManager(aShakeManager);
	}

	private void initialize() {

		Log.d(TAG, "Initializing Webview");

		iWebViewClient = new CustomWebViewClient(iContext);
		this.setWebViewClient(iWebViewClient);
		super.getSettings().setJavaScriptEnabled(true);

		super.getSettings().setDomStorageEnabled(true);

		super.getSettings().setSavePassword(false);

		String tUserAgent = super.getSettings().getUserAgentString();
		// Example: a default agent "X" and property "Y" give the agent "X_Y".
		String tCustomUserAgent = PropertyManager.getInstance(iContext)
				.getProperty("internal/appdata", "app.useragent");
		super.getSettings().setUserAgentString(
				tUserAgent + "_" + tCustomUserAgent);
		Log.d(TAG, "new user-agent set: " + tUserAgent + "_"
				+ tCustomUserAgent);

		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(
					String origin,
					GeolocationPermissions.Callback callback) {
				// Grants the permission for this origin without remembering it, so the prompt
				// handler runs again on later requests.
				callback.invoke(origin, true, false);
			}
		});

		// Set Webview to listen to download requests and pass them to
		// external apps
		this.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String aUrl, String aUserAgent,
					String aContentDisposition, String aMimetype,
					long aContentLength) {
				// The WebView does not download the file itself; the URL is opened by an external
				// activity.
				iContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(aUrl)));
			}
		});
	}

	public void onPause() {
		Log.d(TAG, "onPause called.");
		super.onPause();
		iWebViewClient.onPause();
	}

	public void onResume() {
		Log.d(TAG, "onResume called.");
		super.onResume();
		iWebViewClient.onResume();
	}
}
