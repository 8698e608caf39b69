package de.dravafen.lottoapp.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.Map;

/**
 * Base for activities with left and right sliding menus and the custom action bar. Subclasses rely
 * on the fields being set in onCreate.
 */
public class BaseActivity extends SlidingFragmentActivity {
	private static String TAG = "BaseActivity";

	protected SlidingMenu iSlidemenu;
	protected ActionBarManager iActionbar;

	/**
	 * Sets up the sliding menus and the action bar.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// SlidingMenu
		Log.d(TAG, "setting up the Slidingmenu");
		iSlidemenu = getSlidingMenu();
		// LEFT_RIGHT is required for the secondary (right) menu set below.
		iSlidemenu.setMode(SlidingMenu.LEFT_RIGHT);
		iSlidemenu.setFadeDegree(0.20f);
		iSlidemenu.setBehindOffsetRes(R.dimen.slidemenu_offset);
		iSlidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		setBehindContentView(R.layout.slidemenu_basecontainer);
		iSlidemenu.setShadowWidthRes(R.dimen.slidemenu_shadow_width);
		iSlidemenu.setMenu(R.layout.slidemenu_leftcontainer);
		iSlidemenu.setShadowDrawable(R.drawable.slidemenu_leftshadow);
		iSlidemenu.setSecondaryMenu(R.layout.slidemenu_rightcontainer);
		iSlidemenu.setSecondaryShadowDrawable(R.drawable.slidemenu_rightshadow);

		// Both fragments must exist before onResume, which reads them unconditionally.
		iLeftMenu = new SlidemenuListFragment("left");
		iRightMenu = new SlidemenuListFragment("right");

		// The commit runs later, so the fragments are not yet created when onCreate returns.
		// onResume therefore checks isMenuCreated.
		getSupportFragmentManager().beginTransaction().replace(R.id.slidemenu_leftcontainer, iLeftMenu)
				.replace(R.id.slidecontainer_rightcontainer, iRightMenu).commit();
		Log.d(TAG, "setting up the Slidingmenu done.");

		// Action bar
		iActionbar = new ActionBarManager(this);
		iActionbar.setup(R.layout.actionbar_custom_view_home);
	}

	/**
	 * Updates the menus with the cached authentication state.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// update menu if it is already created
		if (iLeftMenu.isMenuCreated() && iRightMenu.isMenuCreated()) {
			String tCachedState = PropertyManager.getInstance(null).getProperty("internal/appdata",
					"user.authentication.state");
			// A missing stored state is treated as not authenticated.
			if (tCachedState.equals(PropertyManager.cKEY_NOT_EXIST))
				tCachedState = "!AUTHENTICATED";

			updateMenu(tCachedState);
		}
	}

	private SlidemenuListFragment iLeftMenu;
	private SlidemenuListFragment iRightMenu;

	/**
	 * Resolves the menu ID to the appropriate menu. ID is either left or right,
	 * all other return null. Return the menu of the specified ID
	 * 
	 * 
	 * @param aMenuSite
	 *            Either 'left' or 'right'
	 * @return Returns 'left' or 'right' menu, null otherwise.
	 */
	protected SlidemenuListFragment getMenu(String aMenuSite) {
		// A null argument throws. Any string other than "left" or "right" gives null.
		return aMenuSite.equals("left") ? iLeftMenu : aMenuSite.equals("right") ? iRightMenu : null;
	}

	/**
	 * Updates the Appearence of the menuentries depending on the state of the
	 * current user.
	 * 
	 * @param aState
	 *            Current state of the user [Default: !AUTHENTICATED].
	 */
	public void updateMenu(String aState) {
		iLeftMenu.update(aState);
		iRightMenu.update(aState);

		// Enable or disable the profile icon
		ImageButton tRightMenuButton = (ImageButton) findViewById(R.id.rightMenuButton);
		// The button only exists if the current action bar layout contains it.
		if (tRightMenuButton != null) {
			// Any state starting with "!" counts as logged out, e.g. "!AUTHENTICATED".
			if (aState.startsWith("!")) {
				tRightMenuButton.setImageResource(R.drawable.actionbar_slidemenuicon_right);
			} else {
				tRightMenuButton.setImageResource(R.drawable.actionbar_slidemenuicon_right_logged_in);
			}
		}
	}

	/**
	 * Switches the active activity. Warning: Correct spelling of the
	 * aActivityID is the duty of the caller of this method. In fact, the name
	 * of the given activity is: de.dravafen.lottoapp.{@code aActivityID}Activity
	 * 
	 * @param aActivityID
	 *            Class identifier of the wanted activity. In fact specify
	 *            [Mainfragment] for [de.dravafen.lottoapp.MainfragmentActivity]
	 */
	@SuppressWarnings("rawtypes")
	public void switchToActivity(String aActivityID) {
		String tPackageIdentifier = "de.dravafen.lottoapp.";
		// Example: "Mainfragment" becomes de.dravafen.lottoapp.MainfragmentActivity.
		String tFullyQualifiedName = tPackageIdentifier + aActivityID + "Activity";

		Class rClass;
		try {
			rClass = Class.forName(tFullyQualifiedName);
		} catch (ClassNotFoundException ex) {
			Log.e(TAG, "switchToActivity failed: Class '" + tFullyQualifiedName + "' NOT found", ex);
			// An unknown class is only logged. No navigation happens and an open menu stays open.
			return;
		}

		// The menu is closed only once the target class is known to exist.
		closeSlidingMenu();
		Intent tIntent = new Intent(this, rClass);
		// If the target is already in the back stack, the activities above it are finished instead
		// of stacking a new instance.
		tIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(tIntent);
	}

	/**
	 * Switches the active activity. Warning: Correct spelling of the
	 * aActivity is the duty of the caller of this method. In fact, the name
	 * of the given activity is: de.dravafen.lottoapp.{@code aActivity}Activity.
	 * 
	 * @param aActivity
	 *            Class identifier of the wanted activity. In fact specify
	 *            [Mainfragment] for [de.dravafen.lottoapp.MainfragmentActivity]
	 * @param aExtras
	 *            Specify the extra-parameters for the Activity as KeyValuePairs.
	 */
	@SuppressWarnings("rawtypes")
	public void switchToActivity(String aActivity, Map<String, String> aExtras) {
		String tPackageIdentifier = "de.dravafen.lottoapp.";
		String tFullyQualifiedName = tPackageIdentifier + aActivity + "Activity";

		Class rClass;
		try {
			rClass = Class.forName(tFullyQualifiedName);
		} catch (ClassNotFoundException ex) {
			Log.e("MainActivity", "switchToActivity failed: Class '" + tFullyQualifiedName + "' NOT found", ex);
			return;
		}

		closeSlidingMenu();
		Intent tIntent = new Intent(this, rClass);
		tIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Every extra is put as a String value. aExtras must not be null.
		for (Map.Entry<String, String> tEntry : aExtras.entrySet()) {
			tIntent.putExtra(tEntry.getKey(), tEntry.getValue());
		}

		startActivity(tIntent);
	}

	/**
	 * Switches to an external URL and opens a web browser.
	 * 
	 * @param aUrl
	 *            The external URL to switch to
	 */
	public void switchToExternalUrl(String aUrl) {
		Log.d(TAG, "switching to url " + aUrl + " in new browser");

		Intent tExternalBrowserCall = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(aUrl));

		try {
			startActivity(tExternalBrowserCall);
		} catch (ActivityNotFoundException aException) {
			Log.e(TAG, "No suitable Activity found to display data[ " + aUrl + " ]", aException);
			String tErrorMsg = PropertyManager.getInstance(getApplicationContext()).getProperty("strings/errors",
					"error.activity.unfound");
			Toast.makeText(this, tErrorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes the slidingMenu, doesn't matter what side. Does nothing if the
	 * Slidingmenu is already closed.
	 * 
	 * @return true if slidingmenu was shown and was closed now, false if no
	 *         slidingmenu was shown when calling this function.
	 */
	public boolean closeSlidingMenu() {
		// The left menu is checked first. The result only reports whether either menu was showing
		// on entry.
		if (iSlidemenu.isMenuShowing()) {
			iActionbar.getSlidingFragmentActivity().getSlidingMenu().toggle();
		} else if (iSlidemenu.isSecondaryMenuShowing()) {
			iSlidemenu.showContent();
		} else {
			// No menu is displayed, so we must not close it
			return false;
		}

		// A menu has been closed
		return true;
	}
}
