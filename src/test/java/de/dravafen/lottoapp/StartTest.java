/*
 * Tests the app's start and its downloads. Full starts run against the local backend through
 * startBackend and startApp, and single DownloadTasks run against a small HttpServer created in
 * the test. A DownloadManager is cancelled before it runs, and a splash screen is pointed at a
 * port that does not answer. Results are read from the stored settings through props(), from the
 * main screen's WebView and menus, and from the splash message.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.DownloadManager;
import de.dravafen.lottoapp.utils.DownloadResult;
import de.dravafen.lottoapp.utils.DownloadTask;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	/** J1: the start opens the state's site with the downloaded menus. */
	@Test
	public void startOpensTheSiteWithTheDownloadedMenus() throws Exception {
		// The backend must be running before the app starts, because the first start downloads the
		// settings and menus from it.
		startBackend();
		MainActivity tMain = startApp();

		assertEquals("http://127.0.0.1:8642/lotto/start",
				shadowOf((WebView) tMain.findViewById(R.id.main_webview)).getLastLoadedUrl());
		// Both menus are built from the downloaded menu file, and each list begins with its group
		// heading.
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
		// These values are changed by hand after the first start; a second start that downloaded
		// connectionpool or the menu again would overwrite them.
		props().setProperty("base/connectionpool", "GBN.15.domain", "http://kept.example");
		props().setProperty("menus/menu", "kept", "true");

		startApp();

		assertEquals("http://kept.example", props().getProperty("base/connectionpool", "GBN.15.domain"));
		assertEquals("true", props().getProperty("menus/menu", "kept"));
	}

	/** Serves the holder's text, as UTF-8 and without Last-Modified as some servers do; returns its address. */
	private static String serve(final String[] aBody) throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from getAddress.
		HttpServer tServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request reads aBody[0] at that moment, so the test can change the served text
		// between downloads through the shared array. No Last-Modified header is set.
		tServer.createContext("/", aExchange -> {
			byte[] tBytes = aBody[0].getBytes(StandardCharsets.UTF_8);
			// The length given is the UTF-8 byte count, not the character count, since "ü" takes
			// two bytes.
			aExchange.sendResponseHeaders(200, tBytes.length);
			try (OutputStream tOut = aExchange.getResponseBody()) {
				tOut.write(tBytes);
			}
		});
		tServer.start();
		return "http://127.0.0.1:" + tServer.getAddress().getPort() + "/datei";
	}

	private static DownloadResult download(String aType, String aUrl) throws Exception {
		// test/download is the property file the result is stored under, and it is read back
		// through props().
		DownloadTask tTask = new DownloadTask(aType, aUrl, "test/download");
		tTask.execute();
		// get waits at most 15 seconds for the task's result.
		return tTask.get(15, TimeUnit.SECONDS);
	}

	/** J2: text read whole, a file without Last-Modified fetched again, a broken menu a failure. */
	@Test
	public void downloadsKeepTextAndRefetchWithoutDate() throws Exception {
		// "wert=" plus 600 two-byte characters makes 1205 bytes, which checks that the whole UTF-8
		// text arrives intact in the stored property.
		String[] tBody = { "wert=" + "ü".repeat(600) };
		String tUrl = serve(tBody);
		assertTrue(download(DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, tUrl).isSuccessfull());
		assertEquals("ü".repeat(600), props().getProperty("test/download", "wert"));

		// The server sends no Last-Modified, so the second download is expected to fetch the file
		// again and store the new value.
		tBody[0] = "wert=neu";
		download(DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, tUrl);
		assertEquals("neu", props().getProperty("test/download", "wert"));

		// The menu XML is cut off inside an item, so the download counts as failed and no
		// .modified entry is stored for its URL.
		String tMenuUrl = serve(new String[] { "<menu><menugroup site=\"left\"><item" });
		assertFalse(download(DownloadTask.cDOWNLOAD_TYPE_MENU, tMenuUrl).isSuccessfull());
		assertEquals(PropertyManager.cKEY_NOT_EXIST, props().getProperty("internal/modifiedFiles", tMenuUrl + ".modified"));
	}

	/** J2: cancelled downloads are no longer pending. */
	@Test
	public void cancelledDownloadsAreNotPending() {
		DownloadManager tManager = new DownloadManager();
		// Port 1 is not expected to answer; the task is only added and never awaited before it is
		// cancelled.
		tManager.add(new DownloadTask(DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "http://127.0.0.1:1/datei", "test/download"));
		tManager.cancelAllDownloads();
		assertFalse(tManager.hasPendingDownloads());
	}

	/** J2: a failed first download shows the message and opens no main screen. */
	@Test
	public void unreachableServerOnFirstStartShowsMessage() throws Exception {
		// The settings URL points at port 1, so the first download fails.
		props().setProperty("internal/appdata", "app.settings.url", "http://127.0.0.1:1/settings");

		TextView tMessage = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.splashMessage);
		// The message starts with "Wird" while loading, so the test waits until it changes to the
		// final message.
		waitFor(() -> !tMessage.getText().toString().startsWith("Wird"));

		assertEquals(props().getProperty("strings/errors", "error.download.critical"), tMessage.getText().toString());
		// No activity was started, so no main screen follows the failure.
		assertNull(nextStarted());
	}
}
