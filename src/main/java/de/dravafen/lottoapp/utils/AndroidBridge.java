package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import de.dravafen.lottoapp.base.BaseActivity;
import de.dravafen.lottoapp.base.ShakeManager;

import java.util.StringTokenizer;

/**
 * 
 * Diese Klasse stellt Methoden bereit, die in JavaScript aufgerufen werden
 * koennen.
 * 
 * 
 */
public class AndroidBridge {

	private static String cTAG = "AndroidBridge";
	/**
	 * der Context
	 */
	private Context iContext;

	/**
	 * ShakeManager
	 */
	private ShakeManager iShakeManager;

	/**
	 * Konstruktor
	 * 
	 * @param aContext
	 *            der Context
	 */
	public AndroidBridge(Context aContext) {
		iContext = aContext;
		iWebView = null;
		iShakeManager = null;
	}

	/**
	 * WebView uebergeben.
	 * 
	 * @param aWebView
	 */
	public void setWebView(WebView aWebView) {
		this.iWebView = aWebView;
	}
	public void setShakeManager(ShakeManager aShakeManager) {
		this.iShakeManager = aShakeManager;
	}

	private WebView iWebView;

	/**
	 * erhaelt den Userstate
	 * 
	 * @param aState
	 *            der Userstate, z.B. AUTHENTICATED
	 */
	@JavascriptInterface
	public void transmitUserstate(String aState) {
		// save user state

		PropertyManager pm = PropertyManager.getInstance(null);
		pm.setProperty("internal/appdata",
				"user.authentication.state", aState);

		// start new thread
		((BaseActivity) iContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// update main-menu
				((BaseActivity) iContext).updateMenu(aState);
				Log.d(cTAG, "updated menu");
			}
		});

	}

	/**
	 * erhaelt eine frei einstellbare Alert-Message und zeigt ein Toast
	 * 
	 * @param aText
	 *            Message
	 */
	@JavascriptInterface
	public void doAlert(String aText) {
		Toast.makeText(iContext, aText, Toast.LENGTH_LONG).show();
	}

	/**
	 * speichert eine uebergebene Email-Adresse in der Konfiguration
	 * 
	 * @param aMail
	 *            Mailadresse des Users
	 */
	@JavascriptInterface
	public void saveEmail(String aMail) {
		if (!aMail.equals("") && aMail.contains("@")) {
			PropertyManager.getInstance(null).setProperty(
					"internal/appdata",
					"user.email", aMail.toLowerCase());
			Log.d(cTAG, "updated saved email");
		}
	}

	/**
	 * ruft den uebergebenen String im System-Browser auf. fuegt ";jsessionid"
	 * an den Pfad an.
	 * 
	 * @param aUrl
	 *            der Aufzurufende Link
	 */
	@JavascriptInterface
	public void openLinkInBrowser(String aUrl) {

		// only the session cookie, if the host has set one, goes into the path
		String tCookies = CookieManager.getInstance().getCookie(aUrl);
		String tCookie = "";
		for (String tPart : tCookies == null ? new String[0] : tCookies.split(";")) {
			if (tPart.trim().startsWith("JSESSIONID=")) {
				tCookie = ";" + tPart.trim().replace("JSESSIONID", "jsessionid");
			}
		}

		StringTokenizer tTokenizer = new StringTokenizer(aUrl, "?");
		String tUrl = tTokenizer.nextToken() + tCookie
				+ (tTokenizer.hasMoreTokens() ? "?" + tTokenizer.nextToken() : "");

		// calling external browser
		Log.d(cTAG, "calling " + aUrl + "in a new brwoser");
		Intent tExternalBrowserCall = new Intent(Intent.ACTION_VIEW,
				Uri.parse(tUrl));
		iContext.startActivity(tExternalBrowserCall);

	}

	/**
	 * laedt die vorherige Url aus dem Verlauf der WebView neu.
	 */
	@JavascriptInterface
	public void reloadWebview() {
		((Activity) iContext).runOnUiThread(new Runnable() {
			public void run() {
				WebBackForwardList tWebBackForwardList = iWebView
						.copyBackForwardList();
				// the first entry has no earlier url to load
				if (tWebBackForwardList.getCurrentIndex() < 1) {
					return;
				}
				String tLastUrl = tWebBackForwardList.getItemAtIndex(
						tWebBackForwardList.getCurrentIndex() - 1).getUrl();
				Log.d(cTAG, "reloading last Url from Webview [ " + tLastUrl
						+ " ]");
				iWebView.loadUrl(tLastUrl);
			}
		});
	};

	/**
	 * gibt die Fehlermeldung fuer no-connection etc. zurueck.
	 * 
	 * @return
	 */
	@JavascriptInterface
	public String getErrorText() {
		PropertyManager tPropManager = PropertyManager.getInstance(null);
		String tErrorCode = tPropManager.getProperty(
				"internal/appdata",
				"webview.load.error.code");

		String tReturnValue = tPropManager.getProperty(
				"strings/errors",
				"error.code." + tErrorCode);

		// cleanup temporary data in property manager
		tPropManager.setProperty("internal/appdata",
				"webview.load.error.code",
				PropertyManager.cKEY_NOT_EXIST);

		return String.valueOf(tReturnValue);
	}

	/**
	 * setzt den Faktor, ein wie viel grosses Koordinaten-delta sein muss.
	 * Bei 0 wird der ShakeManager abgeschaltet.
	 * 
	 * @param aValue
	 */
	@JavascriptInterface
	public void setShakeBorderFaktor(String aValue) {
		if(iShakeManager != null) {
			try {
				float tNewAverageFactor = Float.valueOf(aValue);
				if(tNewAverageFactor==0) {
					this.iShakeManager.turnOff();
				} else {
					if(!this.iShakeManager.isListening()){
						this.iShakeManager.turnOn();
					}
					this.iShakeManager.setAverageFactor(tNewAverageFactor);
				}
			} catch (NumberFormatException aException) {
				Log.w(cTAG, "could not parse String '" + aValue
						+ "' to float", aException);
			}
		}
	}

	/**
	 * speichert die Login-Daten verschluesselt.
	 */
	@JavascriptInterface
	public void saveLogin(String chksumkey, String chksumvalue) {
		PropertyManager tPropManager = PropertyManager.getInstance(iContext);
		tPropManager.setEncryptedProperty("internal/appdata",
				"chksumkey", chksumkey);
		tPropManager.setEncryptedProperty("internal/appdata",
				"chksumvalue", chksumvalue);

	}

	/**
	 * setzt die gespeicherten Login-Daten zurueck.
	 */
	@JavascriptInterface
	public void deleteLogin() {
		PropertyManager tPropManager = PropertyManager.getInstance(iContext);
		tPropManager.setEncryptedProperty("internal/appdata",
				"chksumkey",
				PropertyManager.cKEY_NOT_EXIST);
		tPropManager.setEncryptedProperty("internal/appdata",
				"chksumvalue",
				PropertyManager.cKEY_NOT_EXIST);

	}

}
