/*
 * Stand-in for the SlidingMenu library's activity (not served by any package registry): only
 * the members the app calls. The SlidingMenu is the activity's view from onCreate on, so the
 * menu containers are in the view tree before any fragment transaction runs.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu iSlidingMenu;

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		iSlidingMenu = new SlidingMenu(this);
		super.setContentView(iSlidingMenu);
	}

	@Override
	public void setContentView(int aLayoutResource) {
		setContentView(LayoutInflater.from(this).inflate(aLayoutResource, iSlidingMenu, false));
	}

	@Override
	public void setContentView(View aView) {
		iSlidingMenu.setContent(aView);
	}

	public void setBehindContentView(int aLayoutResource) {
		iSlidingMenu.setMenu(aLayoutResource);
	}

	public SlidingMenu getSlidingMenu() {
		return iSlidingMenu;
	}

	public void toggle() {
		iSlidingMenu.toggle();
	}

	public void showSecondaryMenu() {
		iSlidingMenu.showSecondaryMenu();
	}
}
