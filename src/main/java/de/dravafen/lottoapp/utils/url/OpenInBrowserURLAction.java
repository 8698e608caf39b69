/*
 * Opens any URL containing view=1 in an external app via a view intent, flagged as a new task
 * because it starts from the application context; returning true keeps the WebView from loading it
 * itself.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

public class OpenInBrowserURLAction implements URLAction {

	private Context iContext = null;
	
	public OpenInBrowserURLAction(Context aContext) {
		iContext = aContext.getApplicationContext();
	}
	
	@Override
	public boolean checkURL(String aUrl) {
		return aUrl.contains("view=1");
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		return true;
	}

	@Override
	public void action(String aUrl) {
		Intent tIntent = new Intent(Intent.ACTION_VIEW);
		tIntent.setData(Uri.parse(aUrl));
		tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    iContext.startActivity(tIntent);
	}
}
