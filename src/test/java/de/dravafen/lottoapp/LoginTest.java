/*
 * Drives the login screen and checks what reaches the main screen. It covers the saved login
 * filled into the page, its removal by a logout url, remembered fields, and the register and skip
 * paths. Tests fill the form through enterLogin and open the MainActivity that the login started
 * through openStartedMain.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.PropertyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestCase {

	private static LoginActivity enterLogin(ActivityController<LoginActivity> aController) {
		// The password contains a quote, so the escaping in the JavaScript call gets checked.
		LoginActivity tLogin = aController.setup().get();
		((EditText) tLogin.findViewById(R.id.emailInput)).setText("spieler@example.org");
		((EditText) tLogin.findViewById(R.id.pwInput)).setText("geheim'1");
		return tLogin;
	}

	private static MainActivity openStartedMain() {
		// The login screen must have started MainActivity; it is built from that very intent so
		// its extras reach it.
		Intent tIntent = nextStarted();
		assertEquals(MainActivity.class.getName(), tIntent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, tIntent).setup().get();
	}

	private static WebViewClient clientOf(MainActivity aMain) {
		return shadowOf((WebView) aMain.findViewById(R.id.main_webview)).getWebViewClient();
	}

	/** J14, J7: Login keeps the data as the saved login, which is filled into the site's form. */
	@Test
	public void loginFillsTheSavedLoginIntoThePage() {
		// A login click starts MainActivity, whose WebViewClient then gets the page events below.
		enterLogin(Robolectric.buildActivity(LoginActivity.class)).findViewById(R.id.loginButton).performClick();
		WebViewClient tClient = clientOf(openStartedMain());

		// The iUrls of this view are read as the urls the client loaded into it, in order.
		RecordingWebView tPage = new RecordingWebView();
		tClient.onPageStarted(tPage, "http://127.0.0.1:8642/lotto/start", null);
		tClient.onPageFinished(tPage, "http://127.0.0.1:8642/lotto/start");

		assertEquals("javascript:appInit()", tPage.iUrls.get(0));
		// Inside the JavaScript string the quote is escaped as \', which is written "\\'" in Java.
		assertEquals("javascript:fillLoginData('spieler@example.org', 'geheim\\'1')", tPage.iUrls.get(1));
		assertEquals("javascript:showSaveLoginBox()", tPage.iUrls.get(2));
	}

	/** J8: a logout url removes the saved login and is loaded by the WebView. */
	@Test
	public void logoutUrlDeletesTheSavedLogin() {
		enterLogin(Robolectric.buildActivity(LoginActivity.class)).findViewById(R.id.loginButton).performClick();
		MainActivity tMain = openStartedMain();

		// False means the WebView loads the logout url itself.
		assertFalse(clientOf(tMain).shouldOverrideUrlLoading((WebView) tMain.findViewById(R.id.main_webview),
				"http://127.0.0.1:8642/AuthenticationController/logoutCustomer"));
		// Both stored checksum entries are gone after the logout url.
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getEncryptedProperty("internal/appdata", "chksumkey"));
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getEncryptedProperty("internal/appdata", "chksumvalue"));
	}

	/** J14: remembered data comes back on the next login screen. */
	@Test
	public void rememberedDataComesBack() {
		ActivityController<LoginActivity> tController = Robolectric.buildActivity(LoginActivity.class);
		enterLogin(tController).findViewById(R.id.saveData).performClick();
		// The first screen is destroyed, so the next one must read the fields from the stored
		// settings.
		tController.pause().stop().destroy();

		LoginActivity tLogin = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("spieler@example.org", ((EditText) tLogin.findViewById(R.id.emailInput)).getText().toString());
		assertEquals("geheim'1", ((EditText) tLogin.findViewById(R.id.pwInput)).getText().toString());
	}

	/** J14: Register opens the main screen on the registration page. */
	@Test
	public void registerOpensTheRegistrationPage() {
		Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.registerButton).performClick();

		assertEquals("http://127.0.0.1:8642/lotto/registrierung",
				shadowOf((WebView) openStartedMain().findViewById(R.id.main_webview)).getLastLoadedUrl());
	}

	/** J14: skipping opens the main screen on the state's site, remembering nothing unasked. */
	@Test
	public void skipOpensTheSiteAndRemembersNothing() {
		ActivityController<LoginActivity> tController = Robolectric.buildActivity(LoginActivity.class);
		enterLogin(tController).findViewById(R.id.skipButton).performClick();
		// The login screen is paused as when MainActivity covers it, so anything it saves on
		// pausing would show in the check below.
		tController.pause();

		openStartedMain();
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getProperty("internal/appdata", "user.email"));
	}
}
