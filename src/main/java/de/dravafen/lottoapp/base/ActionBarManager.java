package de.dravafen.lottoapp.base;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * Wraps the activity's ActionBar. The activity is kept so views of the custom layout can be looked
 * up and the sliding menus toggled from the buttons.
 */
public class ActionBarManager {
	private static String TAG = "ActionBarManager";

	private SlidingFragmentActivity iActivity;
	private ActionBar iActionBar;

	/**
	 * Object to manage the ActionBar. Sets up the layout with SlidingMenu buttons and Logo.
	 * Will work properly only when the BaseActivity is created, otherwise it will throw
	 * exceptions.
	 * 
	 * @param aActivity
	 *            The SlidingFragmentActivity to display the ActionBar and all stuff on
	 * 
	 */
	public ActionBarManager(SlidingFragmentActivity aActivity) {
		iActivity = aActivity;
		iActionBar = aActivity.getActionBar();

		Log.d(TAG, "ActionBarManager created");
	}

	/**
	 * Sets up the Actionbar and the layout according to the specified resourceID
	 * and sets all buttons and the logo to the correct settings.
	 * 
	 * @param aLayoutID
	 *            The resource of the prepared layout, usually located in [res/layout].
	 */
	public void setup(int aLayoutID) {
		Log.d(TAG, "setting up actionbar layout and config.");
		// The custom view must be set before the findViewById calls below, because both menu
		// buttons and the logo live in this layout.
		iActionBar.setCustomView(aLayoutID);
		iActionBar.setDisplayShowTitleEnabled(false);
		iActionBar.setDisplayShowCustomEnabled(true);

		ImageButton tButton = (ImageButton) iActivity.findViewById(R.id.leftMenuButton);
		tButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				iActivity.toggle();
			}
		});

		tButton = (ImageButton) iActivity.findViewById(R.id.rightMenuButton);
		tButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aView) {
				iActivity.showSecondaryMenu();

			}
		});

		// The logo is only replaced once configuration is done; until then the layout's default
		// logo stays.
		if (PropertyManager.getInstance(null).getProperty("internal/appdata", "user.configuration.done")
				.equals("true")) {
			ImageView tLogo = (ImageView) iActivity.findViewById(R.id.actionBarLogo);
			String tGbnString = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.id");
			try {
				Integer tGbnInt = Integer.parseInt(tGbnString);
				// Only ids 1 to 16 select a drawable. The resource name uses the raw string, so
				// "7" looks up actionbar_mainlogo_gbn_7.
				if (tGbnInt > 0 && tGbnInt <= 16) {
					tLogo.setImageResource(BaseUtils.getResourceId("actionbar_mainlogo_gbn_" + tGbnString, R.drawable.class));
				}
			} catch (NumberFormatException ex) {
				// A non-numeric id is logged and the default logo is kept.
				Log.e(TAG, "Cant parse gbn to integer to identify the logofile. string is: " + tGbnString, ex);
			}
		}

		iActionBar.setBackgroundDrawable(new ColorDrawable(iActivity.getResources().getColor(R.color.lotto_yellow)));
	}

	/**
	 * Get the View of the specified Logo of the ActionBar
	 * 
	 * @return the logo View
	 */
	public ImageView getLogoView() {
		// Returns null unless setup() has installed a layout containing actionBarLogo.
		return (ImageView) iActivity.findViewById(R.id.actionBarLogo);
	}

	/**
	 * Returns the activity, showing the ActionBar
	 * 
	 * @return the activity, showing ActionBar and Slidingmenu
	 */
	public SlidingFragmentActivity getSlidingFragmentActivity() {
		return iActivity;
	}
}
