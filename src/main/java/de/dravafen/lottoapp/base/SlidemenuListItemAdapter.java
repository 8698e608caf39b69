package de.dravafen.lottoapp.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.dravafen.lottoapp.MainActivity;
import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.HashMap;

public class SlidemenuListItemAdapter extends ArrayAdapter<SlidemenuListItem> implements View.OnClickListener {
	//Tag
	private static String TAG = "SlidemenuListItemAdapter";
	
	//Context
	private Context iContext;
	
	//Constructor
	public SlidemenuListItemAdapter (Context aContext) {
		super(aContext, 0);
		
		iContext = aContext;
	}
	
	//Interceptor for getView. This is invoked everytime a new row is added to the ListView
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		//Get the item information
		SlidemenuListItem tItem = getItem(aPosition);
	
		//Inflate the layout according to the current row
		View tView = LayoutInflater.from(getContext()).inflate(tItem.getLayoutResource(), null);
		
		//Set some information
		TextView tTitle = (TextView) tView.findViewById(R.id.row_title);
		if (tItem.getMenuEntry().getLevel() == 0) {
			tTitle.setText(tItem.getMenuEntry().getTitle().toUpperCase());
			tView.setOnClickListener(null);
		} else {
			tTitle.setText(tItem.getMenuEntry().getTitle());
			tView.setTag(tItem);
			tView.setOnClickListener(this);
		}
		Log.d(TAG, "returning inflated view");
		return tView;
	}

	public void onClick(View aView) {
		SlidemenuListItem tItem = (SlidemenuListItem) aView.getTag();
		BaseActivity tBaseActivity = (BaseActivity) iContext; 
		
		//If there's a link to go to, check the linktype and act accordingly
		if (tItem.getMenuEntry().getLinktype().equals("internal")) {
			if (iContext.getClass() == MainActivity.class) {
				Log.d(TAG, "Menuitem clicked (internal link) on MainActivity. loading url: "+ tItem.getMenuEntry().getLink());
				
				MainActivity tMainActivity = (MainActivity) tBaseActivity;
				tMainActivity.switchToUrl(tItem.getMenuEntry().getLink());
			} else {
				Log.d(TAG, "Menuitem clicked (internal link) in some context differing from MainActivity. Switching to MainActivity and load url: "+ tItem.getMenuEntry().getLink());
				
				HashMap<String, String> tExtras = new HashMap<String, String>();
				
				//Prepend the domain stored in app settings to the link
				String tDomain = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.domain");
				String tUrl = tDomain + tItem.getMenuEntry().getLink();
				
				//Build complete url and pass it to the MainActivity
				tExtras.put("siteurl", tUrl);
				tBaseActivity.switchToActivity("Main", tExtras);
			}
		} else if (tItem.getMenuEntry().getLinktype().equals("external")) {
				Log.d(TAG, "Menuitem clicked (external link). loading url: "+ tItem.getMenuEntry().getLink());
				tBaseActivity.switchToExternalUrl(tItem.getMenuEntry().getLink());
		} else if (tItem.getMenuEntry().getLinktype().equals("native")) {
				Log.d(TAG, "Menuitem clicked (native call). loading Activity: "+ tItem.getMenuEntry().getLink() + "Activity");
				tBaseActivity.switchToActivity(tItem.getMenuEntry().getLink());
		}
	}
}
