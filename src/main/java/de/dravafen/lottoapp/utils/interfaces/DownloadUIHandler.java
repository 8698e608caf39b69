package de.dravafen.lottoapp.utils.interfaces;

import de.dravafen.lottoapp.utils.DownloadResult;

/**
 * Receives the callbacks of a DownloadTask on the UI thread.
 */
public interface DownloadUIHandler {

	void onPreExecute();

	void onPostExecuteSuccess(DownloadResult aResult);

	void onPostExecuteError(DownloadResult aResult);

	void onProgressUpdate(Integer... aValues);
}
