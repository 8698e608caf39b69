/*
 * Hands mailto links to an external mail app through a send intent in a chooser, taking the
 * address as the URL minus its mailto: prefix; shouldOverrideUrlLoading returns true so the
 * WebView skips the link.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;
import android.content.Intent;

import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

/**
 * will start the default mail application of device
 */
public class MailURLAction implements URLAction {

	private Context iContext = null;
	
	public MailURLAction(Context aContext) {
		iContext = aContext.getApplicationContext();
	}
	
	@Override
	public boolean checkURL(String aUrl) {
		return aUrl.startsWith("mailto:");
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		return true;
	}

	@Override
	public void action(String aUrl) {
		final Intent tIntent = new Intent(Intent.ACTION_SEND);
		tIntent.setType("message/rfc822");
		tIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {aUrl.replace("mailto:", "")});
		Intent tChoosenChooser = Intent.createChooser(tIntent, "Aktion abschließen mit");
		// iContext is the application context, not an activity, so starting an activity from it
		// needs the new task flag.
		tChoosenChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    iContext.startActivity(tChoosenChooser);
	}

}
