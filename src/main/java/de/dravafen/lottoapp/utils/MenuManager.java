/*
 * Turns a menu XML document into flat properties keyed menuentry.<site>.<n>.<attribute>, stores
 * them through PropertyManager under menus/menu, and builds cached left and right lists of
 * MenuEntry from them. buildPropertiesFromXML does all three steps; createCache rebuilds the lists
 * from the stored properties alone. getMenu only returns what one of those two last built, and
 * gives null before either has run. The instance is shared, so each rebuild replaces the lists for
 * all callers.
 */
package de.dravafen.lottoapp.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MenuManager {
	private static final String TAG = "MenuManager";
	private static MenuManager cInstance = null;

	private Vector<MenuEntry> iLeftMenu;
	private Vector<MenuEntry> iRightMenu;

	private MenuManager() {

	}

	/**
	 * Created lazily on first call and reused afterwards.
	 */
	public static MenuManager getInstance() {
		if (cInstance == null) {
			cInstance = new MenuManager();
		}

		return cInstance;
	}

	public Properties buildPropertiesFromXML(String aXml)
			throws XmlPullParserException, IOException {
		XmlPullParserFactory tFactory;
		tFactory = XmlPullParserFactory.newInstance();

		tFactory.setNamespaceAware(true);
		XmlPullParser tXpp = tFactory.newPullParser();
		tXpp.setInput(new StringReader(aXml));

		Properties tProperties = new Properties();

		int tEventType = tXpp.getEventType();

		// Entry numbers start at 1 inside each menugroup and rise at each closing item tag, so
		// items become 1, 2, 3 in document order.
		int tEntryCounter = 1;
		boolean tIsTitleTag = false;
		boolean tIsLinkTag = false;
		String tMenuEntrySite = "";

		// Example: <menugroup site="left"><item id="home" level="1"><title>Home</title><link
		// linktype="web">start</link></item></menugroup> yields menuentry.left.1.id=home,
		// .level=1, .title=Home, .linktype=web and .link=start.
		while (tEventType != XmlPullParser.END_DOCUMENT) {
			if (tEventType == XmlPullParser.START_TAG) {
				if (tXpp.getName().equals("menugroup")) {
					Map<String, String> tAttributes = getAttributes(tXpp);

					if (tAttributes.size() > 0) {
						// The site attribute names the group, and only groups named left or right
						// are later read into the cache.
						tMenuEntrySite = tAttributes.get("site");
					}

				} else if (tXpp.getName().equals("item")) {
					Map<String, String> tAttributes = getAttributes(tXpp);

					if (tAttributes.size() > 0) {
						for (Map.Entry<String, String> tMapEntry : tAttributes
								.entrySet()) {
							tProperties.setProperty("menuentry."
									+ tMenuEntrySite + "." + tEntryCounter
									+ "." + tMapEntry.getKey(),
									tMapEntry.getValue());
						}
					}

				} else if (tXpp.getName().equals("title")) {
					// Title and link text are taken only while their flag is set, so whitespace
					// text between other tags is ignored.
					tIsTitleTag = true;

				} else if (tXpp.getName().equals("link")) {
					tIsLinkTag = true;

					Map<String, String> tAttributes = getAttributes(tXpp);

					if (tAttributes.size() > 0) {
						for (Map.Entry<String, String> tMapEntry : tAttributes
								.entrySet()) {
							tProperties.setProperty("menuentry."
									+ tMenuEntrySite + "." + tEntryCounter
									+ "." + tMapEntry.getKey(),
									tMapEntry.getValue());
						}
					}
				}
			} else if (tEventType == XmlPullParser.TEXT) {
				if (tIsTitleTag) {
					tProperties.setProperty("menuentry." + tMenuEntrySite + "."
							+ tEntryCounter + ".title", tXpp.getText());
				} else if (tIsLinkTag) {
					tProperties.setProperty("menuentry." + tMenuEntrySite + "."
							+ tEntryCounter + ".link", tXpp.getText());
				}
			} else if (tEventType == XmlPullParser.END_TAG) {

				if (tXpp.getName().equals("item")) {
					tEntryCounter++;
				} else if (tXpp.getName().equals("title")) {
					tIsTitleTag = false;
				} else if (tXpp.getName().equals("link")) {
					tIsLinkTag = false;
				} else if (tXpp.getName().equals("menugroup")) {
					tMenuEntrySite = "";
					tEntryCounter = 1;
				}
			}
			tEventType = tXpp.next();
		}

		// Old entries are cleared first; otherwise a leftover key, such as a higher-numbered id
		// from a longer earlier menu, would stay stored and be read back by createCache.
		PropertyManager.getInstance(null).clearProperties("menus/menu");
		
		Log.d(TAG, tProperties.toString());
		
		PropertyManager.getInstance(null).writePropertiesToSharedPreferences(
				tProperties, "menus/menu");
		createCacheFromProperties(tProperties);
		return tProperties;
	}

	private Map<String, String> getAttributes(XmlPullParser aParser) {
		Map<String, String> tAttributes = null;

		// getAttributeCount gives -1 only off a start tag; every call here is made on a start tag,
		// so a map is returned.
		int tAttCount = aParser.getAttributeCount();

		if (tAttCount != -1) {
			tAttributes = new HashMap<String, String>(tAttCount);

			for (int x = 0; x < tAttCount; x++) {
				tAttributes.put(aParser.getAttributeName(x),
						aParser.getAttributeValue(x));
			}
		}
		return tAttributes;
	}

	/**
	 * Reads entries 1, 2, ... of the left site until an id is missing, then the right site the
	 * same way, so numbering must be gapless: after a gap, later entries are skipped.
	 */
	private void createCacheFromProperties(Properties aProperties) {
		iLeftMenu = new Vector<MenuEntry>();
		iRightMenu = new Vector<MenuEntry>();

		int tEntryCounter = 1;
		String tMenuSiteIndicator = "left";

		// Erst linke, dann rechte Einträge lesen, bis keine ID mehr vorhanden ist
		while (true) {

			if (aProperties.get("menuentry." + tMenuSiteIndicator + "."
					+ tEntryCounter + ".id") == null) {
				if (tMenuSiteIndicator.equals("left")) {
					tMenuSiteIndicator = "right";
					tEntryCounter = 1;
					continue;
				} else {
					break;
				}
			}

			MenuEntry tMenuEntry = new MenuEntry();
			tMenuEntry.setId((String) aProperties.get("menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".id"));
			// level must be present and numeric, or parseInt throws out of the method and leaves
			// the lists partly filled; a missing visible reads as false and other missing fields
			// become null.
			tMenuEntry.setLevel(Integer.parseInt((String) aProperties
					.get("menuentry." + tMenuSiteIndicator + "."
							+ tEntryCounter + ".level")));
			tMenuEntry.setLink((String) aProperties.get("menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".link"));
			tMenuEntry.setLinktype((String) aProperties.get("menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".linktype"));
			tMenuEntry.setState((String) aProperties.get("menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".state"));
			tMenuEntry.setTitle((String) aProperties.get("menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".title"));
			tMenuEntry.setVisible(Boolean.parseBoolean((String) aProperties
					.get("menuentry." + tMenuSiteIndicator + "."
							+ tEntryCounter + ".visible")));

			if (tMenuSiteIndicator.equals("left")) {
				iLeftMenu.add(tMenuEntry);
			} else {
				iRightMenu.add(tMenuEntry);
			}

			tEntryCounter++;
		}
	}
	
	/**
	 * Same walk as createCacheFromProperties, but over the stored menus/menu values, with
	 * cKEY_NOT_EXIST marking the end of a site.
	 */
	public void createCache(){
		iLeftMenu = new Vector<MenuEntry>();
		iRightMenu = new Vector<MenuEntry>();

		int tEntryCounter = 1;
		String tMenuSiteIndicator = "left";
		
		PropertyManager tPropManager = PropertyManager.getInstance(null);

		// Erst linke, dann rechte Einträge lesen, bis keine ID mehr vorhanden ist
		while (true) {

			if (tPropManager.getProperty("menus/menu", "menuentry." + tMenuSiteIndicator + "."
					+ tEntryCounter + ".id").equals(PropertyManager.cKEY_NOT_EXIST)) {
				if (tMenuSiteIndicator.equals("left")) {
					tMenuSiteIndicator = "right";
					tEntryCounter = 1;
					continue;
				} else {
					break;
				}
			}

			MenuEntry tMenuEntry = new MenuEntry();
			tMenuEntry.setId(tPropManager.getProperty("menus/menu", "menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".id"));
			// As in the XML path, a non-numeric level makes parseInt throw.
			tMenuEntry.setLevel(Integer.parseInt(tPropManager.getProperty("menus/menu", "menuentry." + tMenuSiteIndicator + "."
							+ tEntryCounter + ".level")));
			tMenuEntry.setLink(tPropManager.getProperty("menus/menu", "menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".link"));
			tMenuEntry.setLinktype(tPropManager.getProperty("menus/menu", "menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".linktype"));
			tMenuEntry.setState(tPropManager.getProperty("menus/menu", "menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".state"));
			tMenuEntry.setTitle(tPropManager.getProperty("menus/menu", "menuentry."
					+ tMenuSiteIndicator + "." + tEntryCounter + ".title"));
			tMenuEntry.setVisible(Boolean.parseBoolean(tPropManager.getProperty("menus/menu", "menuentry." + tMenuSiteIndicator + "."
							+ tEntryCounter + ".visible")));

			if (tMenuSiteIndicator.equals("left")) {
				iLeftMenu.add(tMenuEntry);
			} else {
				iRightMenu.add(tMenuEntry);
			}

			tEntryCounter++;
		}
	}

	/**
	 * Returns the cached vector itself, not a copy; any site other than left or right gives null.
	 */
	public Vector<MenuEntry> getMenu(String aSite) {
		if (aSite.equals("left")) {
			return iLeftMenu;
		} else if (aSite.equals("right")) {
			return iRightMenu;
		}

		return null;
	}
}
