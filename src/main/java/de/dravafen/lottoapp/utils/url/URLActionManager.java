package de.dravafen.lottoapp.utils.url;

import android.content.Context;

import de.dravafen.lottoapp.utils.url.interfaces.URLAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Entrypoint for url manager.<br>
 * This is the bridge between app and url action classes.<br>
 * If you have a new thing for url actions add it in add in this file: initializeMapping()
 */
public class URLActionManager {
		
	/**
	 * singelton pocket instance
	 */
	private static URLActionManager cInstance = null;
	
	/**
	 * Class mapping for actions
	 */
	private List<URLAction> iActionMapping = null;
	
	/**
	 * Context if we need it
	 */
	private Context iContext = null;
	
	/**
	 * Constructor: initalize mapping with aContext
	 * @param aContext application context
	 */
	private URLActionManager(Context aContext) {
		// Stored as given. Each action takes its own application context.
		iContext = aContext;
		initializeMapping();
	}
	
	/**
	 * Here we will add different url action implementations <br>
	 * Note: if you add a new place don't forget the import via alt + shift + o
	 */
	private void initializeMapping() {
		// Order matters: the first matching action wins. A URL that starts with "mailto:" and
		// contains "view=1" goes to the browser.
		iActionMapping = new ArrayList<URLAction>();
		iActionMapping.add(new DeleteLoginDataURLAction(iContext));
		iActionMapping.add(new OpenInBrowserURLAction(iContext));
		iActionMapping.add(new MailURLAction(iContext));
	}
	
	/**
	 * singelton getter.
	 * @param aContext context for URLAction handler
	 * @return pocket instance
	 */
	public static URLActionManager getInstance(Context aContext) {
		// Only the first caller's context is used. Later arguments are ignored.
		if(cInstance == null) {
			cInstance = new URLActionManager(aContext);
		}
		return cInstance;
	}
	
	/**
	 * Iterates over mappings and checks if some matches input url. <br>
	 * The first matching action is executed and decides whether the webview
	 * should override the url loading.
	 * @param aUrl url for mapping
	 */
	public boolean shouldOverrideUrlLoading(String aUrl) {
		URLAction tCurrentAction= null;
		boolean   shouldOverrideUrlLoading = false;		
		for(int i = 0; i < iActionMapping.size(); i++) {
			tCurrentAction = iActionMapping.get(i);
			if(tCurrentAction.checkURL(aUrl)) {
				// The action runs before the override decision is returned, whatever that decision
				// is.
				tCurrentAction.action(aUrl);
				shouldOverrideUrlLoading = tCurrentAction.shouldOverrideUrlLoading();
				return shouldOverrideUrlLoading;
			}
		}
		// No match returns false, so the WebView loads the URL normally.
		return shouldOverrideUrlLoading;
	}
}
