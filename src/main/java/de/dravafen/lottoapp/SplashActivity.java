/*
 * Checks Play services and registers for push messages when no valid registration is stored, then
 * queues two downloads and waits for their callbacks. Each finished download calls back here.
 * MainActivity opens once nothing is pending, unless a critical download fails, which leaves the
 * splash showing an error text.
 */
package de.dravafen.lottoapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.DownloadManager;
import de.dravafen.lottoapp.utils.DownloadResult;
import de.dravafen.lottoapp.utils.DownloadTask;
import de.dravafen.lottoapp.utils.GCMManager;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;
import de.dravafen.lottoapp.utils.interfaces.DownloadUIHandler;

/**
 * Launcher: registers for push notifications, downloads the settings and the menu, then opens
 * the MainActivity.
 */
public class SplashActivity extends Activity implements DownloadUIHandler {

	private static String TAG = "SplashActivity";

	private DownloadManager iDownloadManager = null;

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_splash);

		GCMManager tGCMManager = GCMManager.getInstance(this);
		int tResultCode = tGCMManager.checkPlayServices();
		if (tResultCode == ConnectionResult.SUCCESS) {
			String tRegistrationId = tGCMManager.getRegistrationId();
			// A new registration is requested only when the stored id is missing or expired.
			if (tRegistrationId.equals(GCMManager.cNO_REGISTRATION_ID)
					|| tRegistrationId.equals(GCMManager.cREGISTRATION_ID_EXPIRED)) {
				tGCMManager.registerInBackground();
			}
		} else {
			// Without Play services only the error dialog is shown; the downloads below still run.
			Dialog tErrorDialog = tGCMManager.getErrorDialog(tResultCode, this);
			tErrorDialog.show();
		}

		// settings first, the menu's url is read from them when its download starts
		String tGbn = PropertyManager.getInstance(this).getProperty("internal/appdata", "user.federalstate.id");
		iDownloadManager = new DownloadManager();
		addDownload(new DownloadTask(DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "internal/appdata", "app.settings.url",
				"base/connectionpool"));
		// The state id was read above, before the new settings arrive, and is fixed into the
		// menu's key now.
		addDownload(new DownloadTask(DownloadTask.cDOWNLOAD_TYPE_MENU, "base/connectionpool", "GBN." + tGbn + ".menuurl",
				"menus/menu"));
		iDownloadManager.execute();
	}

	/**
	 * Each task reports to this activity, so each completion reaches openMainWhenDone.
	 */
	private void addDownload(DownloadTask aDownloadTask) {
		iDownloadManager.add(aDownloadTask);
		aDownloadTask.addDownloadUIHandler(this);
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onPostExecuteSuccess(DownloadResult aResult) {
		openMainWhenDone();
	}

	@Override
	public void onPostExecuteError(DownloadResult aResult) {
		// A failed critical download keeps the splash open with the error text; any other failure
		// counts as done.
		if (aResult.isCriticalDownload()) {
			Log.e(TAG, "critical download failed: " + aResult.getMessage());
			String tMessage = PropertyManager.getInstance(this).getProperty("strings/errors", "error.download.critical");
			((TextView) findViewById(R.id.splashMessage)).setText(tMessage);
		} else {
			openMainWhenDone();
		}
	}

	@Override
	public void onProgressUpdate(Integer... aValues) {
	}

	private void openMainWhenDone() {
		// Runs once per finished download; MainActivity opens only once the manager has no pending
		// downloads.
		if (!iDownloadManager.hasPendingDownloads()) {
			Log.d(TAG, "downloads done, opening MainActivity");
			startActivity(new Intent(this, MainActivity.class));
			// finish ends the splash, so back from MainActivity does not return to it.
			finish();
		}
	}
}
