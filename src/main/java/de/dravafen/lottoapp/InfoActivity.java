/*
 * Fills an info screen with the app version, the Android version and release name, and the device
 * numbers from GCMManager. The device rows are hidden when no device number is stored, and the
 * domain row is shown only when the debug.showinfo property is "true". Tapping the action bar logo
 * switches to Main with the federal state's site URL.
 */
package de.dravafen.lottoapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.dravafen.lottoapp.base.BaseActivity;
import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.GCMManager;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays information about the app.
 */
public class InfoActivity extends BaseActivity {

	private Context iContext = null;
	
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_info);
		
		// Kept so the logo's anonymous click listener can pass the activity to BaseUtils.getUrl,
		// since this inside the listener is the listener itself.
		iContext = this;
		
		iActionbar.getLogoView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View aView) {
				// return to main activity
				String tUrl = BaseUtils.getUrl(iContext, "internal/appdata", "user.federalstate.siteurl");
				Map<String, String> tExtras = new HashMap<String, String>();
				// MainActivity.onCreate reads a "siteurl" extra to choose the page it loads first.
				tExtras.put("siteurl", tUrl);
				switchToActivity("Main", tExtras);
			}
		});
		
		TextView tAppInfo = (TextView)findViewById(R.id.appContent);
		tAppInfo.setText(BaseUtils.getAppVersionName(this));
		TextView tOsInfo = (TextView)findViewById(R.id.osContent);
		tOsInfo.setText("Android v"+BaseUtils.getOsVersion()+ " ("+BaseUtils.getOsVersionName()+")");
		
		String tDeviceNo = GCMManager.getDeviceNo(this);
		String tAdditionalDeviceNo = GCMManager.getAdditionalDeviceNo(this);

		TextView tDeviceNoContent = (TextView)findViewById(R.id.deviceNoContent);
		TextView tAdditionalDeviceNoContent = (TextView)findViewById(R.id.additionalDeviceNoContent);

		// hide device no's when not registered to GCM
		if (tDeviceNo.equals(PropertyManager.cKEY_NOT_EXIST)){
			((TextView)findViewById(R.id.deviceNoLabel)).setVisibility(View.GONE);
			// Visibility depends only on the primary device number, so the additional number is
			// hidden along with it.
			tDeviceNoContent.setVisibility(View.GONE);
			tAdditionalDeviceNoContent.setVisibility(View.GONE);
		} else {
			tDeviceNoContent.setText(tDeviceNo);
			tAdditionalDeviceNoContent.setText(tAdditionalDeviceNo);
		}
		
		// find out whether to print domain info on screen
		if (PropertyManager.getInstance(this).getProperty("base/logging", "debug.showinfo").equals("true")){

			TextView tDomainLabel = (TextView)findViewById(R.id.domainLabel);
			TextView tDomainContent = (TextView)findViewById(R.id.domainContent);

			// Without debug.showinfo set to "true", these views keep the visibility the layout
			// gives them.
			tDomainLabel.setVisibility(View.VISIBLE);
			tDomainContent.setVisibility(View.VISIBLE);

			String tDomain = PropertyManager.getInstance(this).getProperty("internal/appdata", "user.federalstate.domain");
			tDomainContent.setText(tDomain);
		}
	}	
	
	@Override
	public void onStart(){
		super.onStart();
		
		// This runs in onStart, so the colour is set again each time the screen becomes visible.
		View tBackgroundView = findViewById(R.id.frame);
		
		// set base background color
		tBackgroundView.setBackgroundColor(getResources().getColor(R.color.lotto_yellow));
	}
	
	/**
	 * Close info screen (called by onClick-event of a view)
	 */
	public void closeInfo(View aView){
		finish();
	}
}
