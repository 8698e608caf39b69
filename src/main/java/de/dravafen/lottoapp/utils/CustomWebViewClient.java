package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.dravafen.lottoapp.base.ShakeManager;
import de.dravafen.lottoapp.customviews.WebviewProgressDialog;
import de.dravafen.lottoapp.utils.url.URLActionManager;

/**
 * Custom Webviewclient zum Steuern der Url-Authentifizierungsdaten und dem
 * Ausbremsen von SSL-Verbindungen
 * 
 * 
 */
public class CustomWebViewClient extends WebViewClient {

	/**
	 * Logger.
	 */
	private static final String TAG = "CustomWebViewClient"; //$NON-NLS-1$

	/**
	 * der Context
	 */
	private Context iContext = null;

	/**
	 * Der Dialog
	 */
	private WebviewProgressDialog iDialog = null;

	/**
	 * Die Webview
	 */
	private WebView iWebView = null;

	/**
	 * der SlidingMenu
	 */
	private SlidingMenu iSlidingMenu = null;

	/**
	 * der ShakeManager
	 */
	private ShakeManager iShakeManager = null;
	
	/**
	 * merkt sich die URL, die zuletzt geladen wurde
	 */
	private String iCurrentUrl="";

	/**
	 * Constructor
	 * 
	 * @param aContext
	 */
	public CustomWebViewClient(Context aContext) {
		iContext = aContext;

	}

	/**
	 * alle (Webview-)Url-calls gehen hierher und werden an den
	 * URLActionManager weitergegeben.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {

		return URLActionManager.getInstance(iContext)
				.shouldOverrideUrlLoading(aUrl);
	}

	/**
	 * Callback bei einer startenden Loadaktion.
	 * 
	 */

	@Override
	public void onPageStarted(WebView aView, String aUrl, Bitmap aFavicon) {
		if (iWebView == null) {
			iWebView = aView;
		}
		Log.d(TAG, "loading url: " + aUrl); //$NON-NLS-1$

		// nur dann Dialog anzeigen, wenn es kein Anchor-Link ist!!
		if (!aUrl.contains("#")) { //$NON-NLS-1$
			if (iDialog == null) {
				iDialog = new WebviewProgressDialog(iContext, iWebView);
				iDialog.setCancelable(true);
				iDialog.setCanceledOnTouchOutside(false);
				iDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (iWebView != null) {
							iWebView.stopLoading();
						}
					}
				});
			}

			// check before showing dialog.
			if (!((Activity) iContext).isFinishing()) {
				iDialog.show();
			}
			
		}

		// unregister shakemanager if running again
		if (iShakeManager != null && iShakeManager.isListening()) {
			iShakeManager.pause();
			Log.d(TAG, "deregistered ShakeManager."); //$NON-NLS-1$
		}

		super.onPageStarted(aView, aUrl, aFavicon);
	}

	/**
	 * Callback-Methode nach vollstaendigem Laden der Url.
	 */
	@Override
	public void onPageFinished(WebView aView, String aUrl) {
		iCurrentUrl = aUrl;
		// nur dann prueffen, wenn es kein Anchor-Link ist.
		if (!aUrl.contains("#")) {
			aView.loadUrl("javascript:appInit()");
			checkLoginData(aView);
		}
		// hide dialog, if a page has shown one
		if (iDialog != null && iDialog.isShowing()) {
			iDialog.dismiss();
		}

		// change the sliding menu's touch mode depending on page
		if (aUrl.contains("RetailerController/showShopsWithinRadius")
				|| aUrl.contains("RetailerController/showShopForm")) {
			if (iSlidingMenu != null) {
				iSlidingMenu
						.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			}

		} else if (iSlidingMenu != null) {
			iSlidingMenu
					.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}

		checkShakeManager();

		super.onPageFinished(aView, aUrl);
	}

	/**
	 * bricht das Laden bei Zertifikatsfehlern ab.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		Log.d(TAG, "untrusted certificate. cancelling..."); //$NON-NLS-1$
		handler.cancel();
	}

	/**
	 * wenn ein Fehler bei einer HTTP-Anfrage auftritt, wird mittels
	 * onReceivedError diese Portion laufen.
	 * 
	 */
	@Override
	public void onReceivedError(WebView aView, int aErrorCode,
			String aDescription, String aFailingUrl) {
		try {
			aView.stopLoading();

		} catch (Exception e) {

		}

		// legt den error-code in den properties ab
		PropertyManager.getInstance(iContext).setProperty(
				"internal/appdata",
				"webview.load.error.code",
				String.valueOf(aErrorCode));

		aView.loadUrl("file:///android_asset/static_content/html/error.html"); //$NON-NLS-1$

		if (this.iDialog != null && this.iDialog.isShowing()) {
			try {
				Handler h = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						iDialog.dismiss();
					}
				};
				h.sendMessageDelayed(Message.obtain(), 500);
			} catch (Exception ex) {
				Log.d(TAG,
						"Normally this Exception cant be raised in onReceivedError. "
								+ "Exception is: " + ex); //$NON-NLS-1$ 
			}
		}

	}

	/**
	 * setzt den Slidingmenu
	 * 
	 * @param aMenu
	 */
	public void setSlidingMenu(SlidingMenu aMenu) {
		iSlidingMenu = aMenu;
	}

	public void onPause() {
		Log.d(TAG, "onPause called."); //$NON-NLS-1$
		if (iShakeManager != null) {
			iShakeManager.pause();
		}
	}

	public void onResume() {
		Log.d(TAG, "onResume called."); //$NON-NLS-1$
		checkShakeManager();
	}

	/**
	 * aktiviert auf der Ticketverwaltung den ShakeManager und meldet den
	 * Zustand an die Seite.
	 */
	public void checkShakeManager() {
		if (iCurrentUrl.contains("TicketManagementController/show") && iShakeManager != null) {
			if (iShakeManager.isTurnedOff()) {
				iWebView.loadUrl("javascript:showQuickShake(0);"); //$NON-NLS-1$
			} else {
				iShakeManager.resume();
				if (!iShakeManager.isListening()) {
					iShakeManager.pause();
					Log.d(TAG, "could not register ShakeManager"); //$NON-NLS-1$
				} else {
					float tFactor = iShakeManager.getAverageFactor();
					String tValue = String.valueOf(tFactor).substring(2);
					iWebView.loadUrl("javascript:showQuickShake(" + tValue //$NON-NLS-1$
							+ ");"); //$NON-NLS-1$
					Log.d(TAG, "ShakeManager registered and listening"); //$NON-NLS-1$
				}
			}

		}
	}

	public void setShakeManager(ShakeManager aShakeManager) {
		this.iShakeManager = aShakeManager;
	}

	private void checkLoginData(WebView aView) {
		String tPhrase;
		String tPwd;

		tPhrase = PropertyManager.getInstance(null).getEncryptedProperty(
				"internal/appdata",
				"chksumkey");
		tPwd = PropertyManager.getInstance(null).getEncryptedProperty(
				"internal/appdata",
				"chksumvalue");

		if (!"AUTHENTICATED".equals(PropertyManager.getInstance(null).getProperty(
				"internal/appdata",
				"user.authentication.state"))) {
			if (tPhrase.length() > 0) {
				if (!tPhrase.equals(PropertyManager.cKEY_NOT_EXIST)) {
					// fill the login-form, quotes escaped for the JS string
					aView.loadUrl("javascript:fillLoginData(" + "'" + escapeJs(tPhrase)
							+ "', " + "'" + escapeJs(tPwd) + "'" + ")");

				}

			}
		}
		aView.loadUrl("javascript:showSaveLoginBox()");
	}

	private static String escapeJs(String aValue) {
		if (aValue == null) {
			return null;
		}
		return aValue.replace("\\", "\\\\").replace("'", "\\'");
	}

}
