package de.dravafen.lottoapp.base.interfaces;

/**
 * Is told by the ShakeManager when the device was shaken.
 */
public interface ShakeListener {

	/**
	 * Called once for each detected shake.
	 */
	void onShake();
}
