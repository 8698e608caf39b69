package de.dravafen.lottoapp.base;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.MenuEntry;

/**
 * Pairs a menu entry with the layout used to render it.
 */
public class SlidemenuListItem {
	private static String TAG = "SlidemenuListItem";

	/**
	 * Layoutresource to use to display the SlidemenuentryItem
	 */
	private int iLayoutResource;

	/**
	 * The menuentry which is encapsuslated by this object.
	 */
	private MenuEntry iMenuEntry;

	/**
	 * The Listitem of this Slidemenu, holds the menu entry and the layout to
	 * display it with.
	 * 
	 * @param aMenuEntry
	 *            the menu entry to display
	 */
	public SlidemenuListItem(MenuEntry aMenuEntry) {
		iMenuEntry = aMenuEntry;

		// Level 0 entries render as headlines. Every other level, including negative values,
		// renders as a clickable entry.
		if (aMenuEntry.getLevel() == 0) {
			setLayoutResource(R.layout.slidemenu_default_headline);
			Log.d(TAG, "Resource set for Heading-Listitem");
		} else {
			setLayoutResource(R.layout.slidemenu_listitem_default_entry);
			Log.d(TAG, "Resource set for Clickable-Listitem");
		}
	}

	/**
	 * The resource, specifying the layout, used to display this item of the
	 * slidemenu.
	 * 
	 * @return The Resource
	 */
	public int getLayoutResource() {
		return iLayoutResource;
	}

	public void setLayoutResource(int aLayoutResource) {
		this.iLayoutResource = aLayoutResource;
	}

	/**
	 * Get the {@link de.dravafen.lottoapp.utils.MenuEntry}, that is
	 * encapsulated by the Listitem of the Slidemenu.
	 * 
	 * @return the encapsulated menu entry
	 */
	public MenuEntry getMenuEntry() {
		return iMenuEntry;
	}
}
