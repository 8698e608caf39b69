package de.dravafen.lottoapp.base;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.MenuEntry;
import de.dravafen.lottoapp.utils.MenuManager;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.Vector;

/**
 * Shows one sliding menu's entries, filtered by the user's authentication state.
 */
public class SlidemenuListFragment extends ListFragment {
	private static String TAG = "SlidemenuListFragment";

	String iMenuLocation;
	SlidemenuListItemAdapter iAdapter;

	private boolean iActivityIsCreated;

	/**
	 * Without an argument the fragment shows the left menu.
	 */
	public SlidemenuListFragment() {
		iMenuLocation = "left";
		iActivityIsCreated = false;
	}

	/**
	 * Creates an Object of this fragment. Fragment has to have the information
	 * it is the left or the right slidemenu.
	 * 
	 * @param aMenuLocation
	 *            Either 'left' or 'right'
	 */
	public SlidemenuListFragment(String aMenuLocation) {
		// Any other location fails at construction rather than later in MenuManager.
		if (aMenuLocation.equals("left") || aMenuLocation.equals("right")) {
			iMenuLocation = aMenuLocation;
		} else {
			Log.e(TAG, "only valid stringcontent is 'left' or 'right'");
			throw new RuntimeException("only valid stringcontent is 'left' or 'right'");
		}
		// kept in the arguments, which a fragment the system recreates gets back
		Bundle tArguments = new Bundle();
		tArguments.putString("menulocation", aMenuLocation);
		setArguments(tArguments);

		iActivityIsCreated = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			iMenuLocation = getArguments().getString("menulocation");
		}
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setSelector(R.drawable.selected_list_item);

		// The adapter needs the activity, so it is created here. update() before this point would
		// find no adapter, which is why isMenuCreated exists.
		iAdapter = new SlidemenuListItemAdapter(getActivity());

		String tCachedState = PropertyManager.getInstance(null).getProperty("internal/appdata",
				"user.authentication.state");
		if (tCachedState.equals(PropertyManager.cKEY_NOT_EXIST))
			tCachedState = "!AUTHENTICATED";

		putMenuEntriesInAdapter(tCachedState);

		setListAdapter(iAdapter);

		// Set last, so isMenuCreated is only true once the adapter is filled and attached.
		iActivityIsCreated = true;
	}

	private void putMenuEntriesInAdapter(String aState) {
		// put relevant menu entries in the adapter based on the state of the
		// user
		iAdapter.clear();

		Vector<MenuEntry> tMenuEntries = MenuManager.getInstance().getMenu(iMenuLocation);
		if (tMenuEntries != null) {
			for (MenuEntry tEntry : tMenuEntries) {
				if (tEntry.isVisible()) {
					// An entry is shown if its state matches exactly or is "ANY". An
					// "AUTHENTICATED" entry is hidden for "!AUTHENTICATED".
					if (tEntry.getState().equals(aState) || tEntry.getState().equals("ANY")) {
						iAdapter.add(new SlidemenuListItem(tEntry));
					}
				}
			}
		}
	}

	/**
	 * Refills the menu with the entries for the given user state.
	 */
	public void update(String aState) {
		putMenuEntriesInAdapter(aState);
		iAdapter.notifyDataSetChanged();
	}

	/**
	 * Return if the menu is created properly, because not all manipulations
	 * in the menu can be made bevore it is created.
	 * 
	 * @return true, if properly created, otherwise false.
	 */
	public boolean isMenuCreated() {
		return iActivityIsCreated;
	}
}
