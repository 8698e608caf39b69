package de.dravafen.lottoapp;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import de.dravafen.lottoapp.nlsh.R;

import org.junit.Test;

/**
 * The README's start: the app started from its launcher under Robolectric against the backend
 * stand-in, as a new user would; prints what the main screen then shows.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		startBackend();
		MainActivity tMain = startApp();
		if (tMain == null) {
			System.out.println("The app opened no main screen.");
			return;
		}
		System.out.println("WebView page: " + shadowOf((WebView) tMain.findViewById(R.id.main_webview)).getLastLoadedUrl());
		System.out.println("Left menu:    " + menuTitles(tMain, R.id.slidemenu_leftcontainer));
		System.out.println("Right menu:   " + menuTitles(tMain, R.id.slidecontainer_rightcontainer));
	}
}
