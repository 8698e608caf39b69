package de.dravafen.lottoapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import de.dravafen.lottoapp.base.BaseActivity;
import de.dravafen.lottoapp.base.ShakeManager;
import de.dravafen.lottoapp.customviews.CustomWebView;
import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.AndroidBridge;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;
import de.dravafen.lottoapp.utils.QuickshakeListener;

/**
 * Main-activity that setsup the WebView and loads the website.
 */
public class MainActivity extends BaseActivity{
	
	private static String TAG = "MainActivity";
	
	private CustomWebView iWebView = null;
	private Context iContext = null;

	private Boolean iDoubleClickToExit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "creating activity and initializing webview");

		setContentView(R.layout.activity_main);
		iContext = this;

		iWebView = (CustomWebView)findViewById(R.id.main_webview);

		// instantiate shake manager and register webview as quickshakelistener
		ShakeManager tShakeManager = new ShakeManager(iContext.getApplicationContext());
		tShakeManager.addShakeListener(new QuickshakeListener(iContext, iWebView));

		// instantiate bridge and provide the instance in the webview
		AndroidBridge tAndroidBridge = new AndroidBridge(this);
		tAndroidBridge.setShakeManager(tShakeManager);

		iWebView.setSlidingMenu(iSlidemenu);
		iWebView.setShakeManager(tShakeManager);

		tAndroidBridge.setWebView(iWebView);
		iWebView.addJavascriptInterface(tAndroidBridge, "AndroidBridge");
		Log.d(TAG, "added Javascript-object 'AndroidBridge' to webview");

		iActionbar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// load default site url
				String tUrl = BaseUtils.getUrl(iContext, "internal/appdata", "user.federalstate.siteurl");
				iWebView.loadUrl(tUrl);
			}
		});

		// setup default url
		Intent tIntent = getIntent();
		String tUrl = null;
		if (tIntent.getExtras() != null && (tIntent.getExtras().containsKey("siteurl") || tIntent.getExtras().containsKey("pagekey"))){
			Log.d(TAG, "Activity was called with extra data in intent");
			String tPagekey = tIntent.getStringExtra("pagekey");
			if  (tPagekey != null){
				Log.d(TAG, "extracting pagekey");
				tUrl = BaseUtils.getUrl(this, "notification/pushnotificationpagekeys", "pn.pagekey."+tPagekey);
				if (tUrl.contains(PropertyManager.cKEY_NOT_EXIST)){
					// if an invalid pagekey is provided fall back to the default site url
					Log.d(TAG, "mappging pagekey("+tPagekey+") <--> url not present. refer to siteurl");
					tUrl = BaseUtils.getUrl(this, "internal/appdata", "user.federalstate.siteurl");
				}
			} else {
				Log.d(TAG, "extracting parameter siteurl from intent and call referenced url");
				tUrl = tIntent.getStringExtra("siteurl");
			}
		} else {
			Log.d(TAG, "no extra data in intent. loading default siteurl");
			tUrl = BaseUtils.getUrl(this, "internal/appdata", "user.federalstate.siteurl");	
		}
		iWebView.loadUrl(tUrl);
	}


	@Override
	public void onResume() {
		super.onResume();
		iWebView.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();
		iWebView.onPause();
	}

	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent){
		boolean tConsumed = false;

		switch (aKeyCode) {
			// back key closes the sliding menu or exits the app on a second press
			case KeyEvent.KEYCODE_BACK:
				if (!closeSlidingMenu()){
					if (iDoubleClickToExit){
						iWebView.clearCache(true);
						finish();
					} else {
						iDoubleClickToExit = true;

						String tLeaveMessage = PropertyManager.getInstance(this).getProperty("strings/strings", "message.leave.app");
						Toast tToast = Toast.makeText(this, tLeaveMessage, Toast.LENGTH_SHORT);
						tToast.show();

						// reset leave state after three seconds
						Handler tHandler = new Handler();
						tHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								iDoubleClickToExit = false;
							}
						}, 3000);
					}
				}
				tConsumed = true;
				break;
			default:
				tConsumed = super.onKeyDown(aKeyCode, aEvent);
				break;
		}
		return tConsumed;
	}

	/**
	 * Load a new url in the webview.
	 *
	 * @param aUrl the url-suffix to be appended
	 */
	public void switchToUrl(String aUrl){
		// switch to url from same domain
		closeSlidingMenu();
		String tDomain = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.domain");
		if (tDomain.equals(PropertyManager.cKEY_NOT_EXIST)){
			String tGbn = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.id");
			tDomain = PropertyManager.getInstance(null).getProperty("base/connectionpool", "GBN."+tGbn+".domain");
			PropertyManager.getInstance(null).setProperty("internal/appdata", "user.federalstate.domain", tDomain);
		}
		String tNewUrl = tDomain + aUrl;
		if (!tNewUrl.startsWith("http://") && !tNewUrl.startsWith("https://")){
			// prepend protocol if not present
			tNewUrl = "http://"+tNewUrl;
		}

		Log.d(TAG, "switching to url "+tNewUrl+". (propbably called from class 'SlideMenuListItemAdapter')");
		iWebView.loadUrl(tNewUrl);
	}

	@Override
	public void onNewIntent(Intent aIntent){
		// when app is brought to front from background, refresh view when activitys intent is renewed
		Log.d(TAG, "received new intent with data");
		String tUrl= PropertyManager.cKEY_NOT_EXIST;

		if (aIntent.getExtras() != null && (aIntent.getExtras().containsKey("siteurl") || aIntent.getExtras().containsKey("pagekey"))){
			String tPagekey = aIntent.getStringExtra("pagekey");
			if (tPagekey != null){
				Log.d(TAG, "extracting pagekey pn.pagekey."+tPagekey);
				tUrl = BaseUtils.getUrl(this, "notification/pushnotificationpagekeys", "pn.pagekey."+tPagekey);
				if (tUrl.contains(PropertyManager.cKEY_NOT_EXIST)){
					// if an invalid pagekey is provided we don't load anything
					Log.d(TAG, "no url present for pagekey pn.pagekey."+tPagekey);
					return;
				}
			} else {
				Log.d(TAG, "extracting url from parameter 'siteurl'");
				tUrl = aIntent.getStringExtra("siteurl");
			}
		} else {
			// without a page to show the current page stays
			return;
		}

		Log.d(TAG, "switching to url "+tUrl);
		iWebView.loadUrl(tUrl);
	}
}
