/*
 * Stand-in for the SlidingMenu library (not served by any package registry): only the members
 * the app calls. A plain container holding the content, a left menu and a right (secondary)
 * menu; it shows and hides the menus without animation or gestures.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout iContent;
	private final FrameLayout iMenu;
	private final FrameLayout iSecondaryMenu;
	private int iMode = LEFT;
	private int iTouchModeAbove = TOUCHMODE_MARGIN;

	public SlidingMenu(Context aContext) {
		super(aContext);
		iContent = addFrame(aContext);
		iMenu = addFrame(aContext);
		iSecondaryMenu = addFrame(aContext);
		iMenu.setVisibility(View.GONE);
		iSecondaryMenu.setVisibility(View.GONE);
	}

	private FrameLayout addFrame(Context aContext) {
		FrameLayout tFrame = new FrameLayout(aContext);
		addView(tFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return tFrame;
	}

	private static void setFrame(FrameLayout aFrame, View aView) {
		aFrame.removeAllViews();
		aFrame.addView(aView);
	}

	public void setContent(View aView) {
		setFrame(iContent, aView);
	}

	public void setMenu(View aView) {
		setFrame(iMenu, aView);
	}

	public void setMenu(int aLayoutResource) {
		setMenu(LayoutInflater.from(getContext()).inflate(aLayoutResource, iMenu, false));
	}

	public void setSecondaryMenu(int aLayoutResource) {
		setFrame(iSecondaryMenu, LayoutInflater.from(getContext()).inflate(aLayoutResource, iSecondaryMenu, false));
	}

	public void setMode(int aMode) {
		iMode = aMode;
	}

	public void setTouchModeAbove(int aTouchMode) {
		iTouchModeAbove = aTouchMode;
	}

	public int getTouchModeAbove() {
		return iTouchModeAbove;
	}

	public void setFadeDegree(float aDegree) {
	}

	public void setBehindOffsetRes(int aResource) {
	}

	public void setShadowWidthRes(int aResource) {
	}

	public void setShadowDrawable(int aResource) {
	}

	public void setSecondaryShadowDrawable(int aResource) {
	}

	public boolean isMenuShowing() {
		return iMenu.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return iSecondaryMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * Closes an open menu, else opens the left one.
	 */
	public void toggle() {
		if (isMenuShowing() || isSecondaryMenuShowing()) {
			showContent();
		} else {
			iMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the right menu; it stays open when it is showing already.
	 */
	public void showSecondaryMenu() {
		if (iMode != LEFT) {
			iMenu.setVisibility(View.GONE);
			iSecondaryMenu.setVisibility(View.VISIBLE);
		}
	}

	public void showContent() {
		iMenu.setVisibility(View.GONE);
		iSecondaryMenu.setVisibility(View.GONE);
	}
}
