package de.dravafen.lottoapp;

import android.app.Application;

import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.MenuManager;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * Prepares the settings, the logging and the menus before any screen or receiver runs.
 */
public class LottoApplication extends Application {

	private static String TAG = "LottoApplication";

	@Override
	public void onCreate() {
		super.onCreate();

		// copies the asset settings on the first start only
		PropertyManager.getInstance(this).initializeProperties(false);
		Log.initialize(this);
		MenuManager.getInstance().createCache();
		Log.d(TAG, "application initialized");
	}
}
