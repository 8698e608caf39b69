package de.dravafen.lottoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.provider.Settings;

import de.dravafen.lottoapp.backend.LottoBackend;
import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.GCMManager;
import de.dravafen.lottoapp.utils.MenuManager;
import de.dravafen.lottoapp.utils.PropertyManager;
import de.dravafen.lottoapp.utils.url.URLActionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Each test gets a new Application, but the app's singletons live on: they are dropped and the
 * Application started again, as on a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void startFreshApp() throws Exception {
		// a device has an ANDROID_ID, the key of the encrypted settings is made from it
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID,
				"3f2b9c61d0a4e785");
		for (Class<?> tClass : new Class<?>[] { PropertyManager.class, MenuManager.class, GCMManager.class,
				URLActionManager.class }) {
			Field tField = tClass.getDeclaredField("cInstance");
			tField.setAccessible(true);
			tField.set(null, null);
		}
		app().onCreate();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The activity the app asked to start last, taken from the queue. */
	protected static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the backend stand-in once per run, on the port the shipped settings name. */
	protected static void startBackend() throws Exception {
		LottoBackend.start(LottoBackend.cDEFAULT_PORT, new File("stubs/backend/data"));
	}

	/**
	 * Starts the app from its launcher as a user would and returns the main screen it opens, or
	 * null when it opens none.
	 */
	protected static MainActivity startApp() throws Exception {
		final ShadowApplication tApp = shadowOf(app());
		final SplashActivity tSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tApp.peekNextStartedActivity() != null
						|| !"Wird geladen …".equals(((TextView) tSplash.findViewById(R.id.splashMessage)).getText().toString());
			}
		});
		Intent tIntent = tApp.getNextStartedActivity();
		return tIntent == null ? null : Robolectric.buildActivity(MainActivity.class, tIntent).setup().get();
	}

	/** The rows a sliding menu shows, as its list draws them. */
	protected static List<View> menuRows(FragmentActivity aActivity, int aContainerId) {
		ListAdapter tAdapter = ((ListFragment) aActivity.getSupportFragmentManager().findFragmentById(aContainerId))
				.getListAdapter();
		List<View> tRows = new ArrayList<View>();
		for (int i = 0; i < tAdapter.getCount(); i++) {
			tRows.add(tAdapter.getView(i, null, null));
		}
		return tRows;
	}

	protected static String rowTitle(View aRow) {
		return ((TextView) aRow.findViewById(R.id.row_title)).getText().toString();
	}

	/** The titles a sliding menu shows, as its list draws them. */
	protected static List<String> menuTitles(FragmentActivity aActivity, int aContainerId) {
		List<String> tTitles = new ArrayList<String>();
		for (View tRow : menuRows(aActivity, aContainerId)) {
			tTitles.add(rowTitle(tRow));
		}
		return tTitles;
	}

	/** The menu the backend stand-in serves, built as its download builds it. */
	protected static void loadMenu() throws Exception {
		MenuManager.getInstance().buildPropertiesFromXML(
				new String(Files.readAllBytes(new File("stubs/backend/data/menu.xml").toPath()), StandardCharsets.UTF_8));
	}

	protected static PropertyManager props() {
		return PropertyManager.getInstance(null);
	}

	/** Runs the main looper until the condition holds, for background tasks that post back. */
	protected static void waitFor(Callable<Boolean> aCondition) throws Exception {
		long tEnd = System.currentTimeMillis() + 15000;
		while (!aCondition.call()) {
			if (System.currentTimeMillis() > tEnd) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
