package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import de.dravafen.lottoapp.nlsh.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	/** J1: the start opens the state's site with the downloaded menus. */
	@Test
	public void startOpensTheSiteWithTheDownloadedMenus() throws Exception {
		startBackend();
		MainActivity tMain = startApp();

		assertEquals("http://127.0.0.1:8642/lotto/start",
				shadowOf((WebView) tMain.findViewById(R.id.main_webview)).getLastLoadedUrl());
		assertEquals(Arrays.asList("SPIELEN", "Lotto 6aus49", "Eurojackpot", "Annahmestellen", "APP", "Hilfe", "Info"),
				menuTitles(tMain, R.id.slidemenu_leftcontainer));
		assertEquals(Arrays.asList("MEIN KONTO", "Anmelden", "Registrieren", "Push-Benachrichtigungen", "Datenschutz"),
				menuTitles(tMain, R.id.slidecontainer_rightcontainer));
	}

	/** J2: a second start skips the files the server has not changed. */
	@Test
	public void secondStartSkipsUnchangedFiles() throws Exception {
		startBackend();
		startApp();
		props().setProperty("base/connectionpool", "GBN.15.domain", "http://kept.example");
		props().setProperty("menus/menu", "kept", "true");

		startApp();

		assertEquals("http://kept.example", props().getProperty("base/connectionpool", "GBN.15.domain"));
		assertEquals("true", props().getProperty("menus/menu", "kept"));
	}

	/** J2: a failed first download shows the message and opens no main screen. */
	@Test
	public void unreachableServerOnFirstStartShowsMessage() throws Exception {
		props().setProperty("internal/appdata", "app.settings.url", "http://127.0.0.1:1/settings");

		TextView tMessage = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.splashMessage);
		waitFor(() -> !tMessage.getText().toString().startsWith("Wird"));

		assertEquals(props().getProperty("strings/errors", "error.download.critical"), tMessage.getText().toString());
		assertNull(nextStarted());
	}
}
