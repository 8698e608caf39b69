/*
 * On a logout URL, overwrites both encrypted login entries in internal/appdata with cKEY_NOT_EXIST
 * rather than removing them; PropertyManager encrypts that marker too, so getEncryptedProperty
 * decrypts it back to cKEY_NOT_EXIST, the same result as an absent key.
 */
package de.dravafen.lottoapp.utils.url;

import android.content.Context;

import de.dravafen.lottoapp.utils.PropertyManager;
import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

/**
 * removes all saved login values on logout
 */
public class DeleteLoginDataURLAction implements URLAction {

	private Context iContext = null;
	
	public DeleteLoginDataURLAction(Context aContext) {
		iContext = aContext.getApplicationContext();
	}
	
	@Override
	public boolean checkURL(String aUrl) {
			return aUrl.contains("AuthenticationController/logoutCustomer") 
				|| aUrl.contains("AuthenticationController/logoutConfirmation");
	}

	@Override
	public boolean shouldOverrideUrlLoading() {
		// Returning false lets the WebView still load the logout page after the data is reset.
		return false; //no we should not execute default
	}

	@Override
	public void action(String aUrl) {
		//reset shared prefs to remove saved values
		PropertyManager tPropManager = PropertyManager.getInstance(iContext);
		tPropManager.setEncryptedProperty("internal/appdata", "chksumkey", PropertyManager.cKEY_NOT_EXIST);
		tPropManager.setEncryptedProperty("internal/appdata", "chksumvalue", PropertyManager.cKEY_NOT_EXIST);
	}

}
