package de.dravafen.lottoapp.utils.url.interfaces;

/**
 * An action the URLActionManager runs for the urls it accepts.
 */
public interface URLAction {

	/**
	 * @return true if this action handles the url
	 */
	boolean checkURL(String aUrl);

	/**
	 * @return true if the WebView must not load the url itself
	 */
	boolean shouldOverrideUrlLoading();

	void action(String aUrl);
}
