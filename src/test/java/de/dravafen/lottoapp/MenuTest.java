/*
 * Checks the sliding menus built from the backend's menu file. It covers their titles, the right
 * icon for each login state, and what each kind of entry opens from the main screen and from
 * another screen. It also covers the logo and the back key. Each test loads the menu into
 * MenuManager before the screen starts, as the splash download would.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.AndroidBridge;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestCase {

	private static MainActivity openMain() throws Exception {
		// Loaded before setup, so the menus are built from it when the screen is created.
		loadMenu();
		return Robolectric.setupActivity(MainActivity.class);
	}

	/** The row of a menu showing the title, as its list draws it. */
	private static View row(FragmentActivity aActivity, int aContainerId, String aTitle) {
		// Rows are matched by their drawn title; a missing title fails with an AssertionError
		// naming it.
		for (View tRow : menuRows(aActivity, aContainerId)) {
			if (rowTitle(tRow).equals(aTitle)) {
				return tRow;
			}
		}
		throw new AssertionError("no row " + aTitle);
	}

	/** J3, J4, J6: the menus and the right icon follow the login state the site transmits. */
	@Test
	public void menusFollowTheLoginState() throws Exception {
		MainActivity tMain = openMain();
		ImageView tRightButton = (ImageView) tMain.findViewById(R.id.rightMenuButton);
		assertEquals(Arrays.asList("MEIN KONTO", "Anmelden", "Registrieren", "Push-Benachrichtigungen", "Datenschutz"),
				menuTitles(tMain, R.id.slidecontainer_rightcontainer));
		assertEquals(R.drawable.actionbar_slidemenuicon_right, shadowOf(tRightButton.getDrawable()).getCreatedFromResId());
		// The SPIELEN row has no click listener, so a tap on it opens nothing.
		assertFalse(row(tMain, R.id.slidemenu_leftcontainer, "SPIELEN").hasOnClickListeners());

		((AndroidBridge) shadowOf((WebView) tMain.findViewById(R.id.main_webview)).getJavascriptInterface("AndroidBridge"))
				.transmitUserstate("AUTHENTICATED");
		// Runs any work the bridge call queued on the main looper, so it is done before the
		// checks.
		ShadowLooper.idleMainLooper();

		// The state is stored in the settings exactly as the page sent it.
		assertEquals("AUTHENTICATED", props().getProperty("internal/appdata", "user.authentication.state"));
		assertEquals(Arrays.asList("MEIN KONTO", "Kundenkonto", "Abmelden", "Push-Benachrichtigungen", "Datenschutz"),
				menuTitles(tMain, R.id.slidecontainer_rightcontainer));
		assertTrue(menuTitles(tMain, R.id.slidemenu_leftcontainer).contains("Meine Spielscheine"));
		assertEquals(R.drawable.actionbar_slidemenuicon_right_logged_in,
				shadowOf(tRightButton.getDrawable()).getCreatedFromResId());
	}

	/** J3: internal, external and native entries, on the main screen and on another one. */
	@Test
	public void entriesOpenTheirTargets() throws Exception {
		MainActivity tMain = openMain();
		// The left button opens the primary menu.
		tMain.findViewById(R.id.leftMenuButton).performClick();
		assertTrue(tMain.getSlidingMenu().isMenuShowing());

		row(tMain, R.id.slidemenu_leftcontainer, "Eurojackpot").performClick();
		// An internal entry loads in this WebView and closes the menu.
		assertEquals("http://127.0.0.1:8642/lotto/eurojackpot",
				shadowOf((WebView) tMain.findViewById(R.id.main_webview)).getLastLoadedUrl());
		assertFalse(tMain.getSlidingMenu().isMenuShowing());

		row(tMain, R.id.slidecontainer_rightcontainer, "Datenschutz").performClick();
		// An external entry opens a browser view intent instead.
		Intent tBrowser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, tBrowser.getAction());
		assertEquals("http://127.0.0.1:8642/datenschutz", tBrowser.getDataString());

		row(tMain, R.id.slidemenu_leftcontainer, "Info").performClick();
		// A native entry starts its own screen.
		assertEquals(InfoActivity.class.getName(), nextStarted().getComponent().getClassName());

		InfoActivity tInfo = Robolectric.setupActivity(InfoActivity.class);
		row(tInfo, R.id.slidemenu_leftcontainer, "Lotto 6aus49").performClick();
		Intent tToMain = nextStarted();
		assertEquals(MainActivity.class.getName(), tToMain.getComponent().getClassName());
		// From a screen other than the main one, an internal entry starts MainActivity with the
		// url in the siteurl extra instead of loading it.
		assertEquals("http://127.0.0.1:8642/lotto/6aus49", tToMain.getStringExtra("siteurl"));
	}

	/** J3: a native entry without its screen leaves the menu open and opens nothing. */
	@Test
	public void unknownNativeScreenStaysPut() throws Exception {
		MainActivity tMain = openMain();
		tMain.findViewById(R.id.rightMenuButton).performClick();
		// The right button opens the secondary menu.
		assertTrue(tMain.getSlidingMenu().isSecondaryMenuShowing());

		tMain.switchToActivity("Lottoschein");

		assertNull(nextStarted());
		assertTrue(tMain.getSlidingMenu().isSecondaryMenuShowing());
	}

	/** J4: the state's logo once configured, a tap on it loads the site. */
	@Test
	public void logoIsTheStatesAndGoesHome() throws Exception {
		MainActivity tMain = openMain();
		ImageView tLogo = (ImageView) tMain.findViewById(R.id.actionBarLogo);
		// The drawable is the one named for GBN 15.
		assertEquals(R.drawable.actionbar_mainlogo_gbn_15, shadowOf(tLogo.getDrawable()).getCreatedFromResId());

		// Navigating away first lets the tap's load of the start page show as the last url.
		tMain.switchToUrl("/lotto/eurojackpot");
		tLogo.performClick();

		assertEquals("http://127.0.0.1:8642/lotto/start",
				shadowOf((WebView) tMain.findViewById(R.id.main_webview)).getLastLoadedUrl());
	}

	/** J3, J5: back closes an open menu, then asks once more, then ends the app. */
	@Test
	public void backClosesMenuThenLeavesOnSecondPress() throws Exception {
		MainActivity tMain = openMain();
		KeyEvent tBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The right menu is open before the first back press.
		tMain.findViewById(R.id.rightMenuButton).performClick();

		// The first press only closes the menu and shows no toast.
		tMain.onKeyDown(KeyEvent.KEYCODE_BACK, tBack);
		assertFalse(tMain.getSlidingMenu().isSecondaryMenuShowing());
		assertNull(ShadowToast.getLatestToast());

		// The second press shows the leave warning.
		tMain.onKeyDown(KeyEvent.KEYCODE_BACK, tBack);
		assertEquals(props().getProperty("strings/strings", "message.leave.app"), ShadowToast.getTextOfLatestToast());
		// After the main looper advances three seconds the warning has lapsed, so the next press
		// does not finish and counts as a new first press.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		tMain.onKeyDown(KeyEvent.KEYCODE_BACK, tBack);
		assertFalse(tMain.isFinishing());

		tMain.onKeyDown(KeyEvent.KEYCODE_BACK, tBack);
		// Pressed again without delay, back finishes the activity.
		assertTrue(tMain.isFinishing());
	}
}
