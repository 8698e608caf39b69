/*
 * Holds one menu item as read by MenuManager: id, nesting level, visibility, state, title, link
 * and link type, each with a plain getter and setter.
 */
package de.dravafen.lottoapp.utils;

public class MenuEntry {
	private String iId = "";
	/**
	 * Defaults last until a setter runs; MenuManager sets every field of each entry it builds.
	 */
	private int iLevel = -1;
	private boolean iVisibility = false;
	private String iState = "ANY";
	private String iTitle = "";
	private String iLink = "";
	private String iLinktype = "";

	public String getId() {
		return iId;
	}
	public void setId(String id) {
		this.iId = id;
	}
	public int getLevel() {
		return iLevel;
	}
	public void setLevel(int level) {
		this.iLevel = level;
	}
	public boolean isVisible() {
		return iVisibility;
	}
	public void setVisible(boolean visible) {
		this.iVisibility = visible;
	}
	public String getState() {
		return iState;
	}
	public void setState(String state) {
		this.iState = state;
	}
	public String getTitle() {
		return iTitle;
	}
	public void setTitle(String title) {
		this.iTitle = title;
	}
	public String getLink() {
		return iLink;
	}
	public void setLink(String link) {
		this.iLink = link;
	}
	public String getLinktype() {
		return iLinktype;
	}
	public void setLinktype(String linktype) {
		this.iLinktype = linktype;
	}
}
