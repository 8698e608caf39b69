package de.dravafen.lottoapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.AndroidBridge;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * Activity for displaying use-login dialog.
 */
public class LoginActivity extends Activity{
	
	private static String TAG = "LoginActivity";

	private PropertyManager iPropManager = null;

	private EditText iEMailInput = null;
	private EditText iPwInput = null;
	private CheckBox iCheckBox = null;
	
	@Override
	public void onCreate(Bundle aSavedInstanceState){
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_login);
		
		// hide action bar on login screen
		this.getActionBar().hide();
		
		ImageView tLogo = (ImageView)findViewById(R.id.lottoLogo);
		String tGbn = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.id");
		try {
			Integer tGbnInt = Integer.parseInt(tGbn);
			if (tGbnInt > 0 && tGbnInt <= 16){
				// try to get resource id for the desired lotto logo
				tLogo.setImageResource(BaseUtils.getResourceId("lotto_logo_gbn_"+tGbn, R.drawable.class));
			}
		} catch (NumberFormatException ex){
			Log.e(TAG, "No valid gbn id.", ex);
		}
		
		iCheckBox = (CheckBox)findViewById(R.id.saveData);
		iEMailInput = (EditText)findViewById(R.id.emailInput);
		iPwInput = (EditText)findViewById(R.id.pwInput);
		
		// prefill inputs when keeping user data is selected
		iPropManager = PropertyManager.getInstance(this);
		if (!iPropManager.getProperty("internal/appdata", "user.login.remember").equals(PropertyManager.cKEY_NOT_EXIST)){
			Log.d(TAG, "User wants logindata to be remembered by app. fill inputs.");
			String tMailString = iPropManager.getProperty("internal/appdata", "user.email");
			String tPwString = iPropManager.getProperty("internal/appdata", "user.pw");
			if (!tMailString.equals(PropertyManager.cKEY_NOT_EXIST)){
				iEMailInput.setText(tMailString);
			}
			if (!tPwString.equals(PropertyManager.cKEY_NOT_EXIST)){
				iPwInput.setText(tPwString);
			}
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// save user data when option is selected.
		if (iPropManager.getProperty("internal/appdata", "user.login.remember").equals("true")){
			Log.d(TAG, "User wants logindata to be remembered by app. save input.");
			String tMailString = iEMailInput.getText().toString();
			String tPwString = iPwInput.getText().toString();
			
			iPropManager.setProperty("internal/appdata", "user.email", tMailString);
			iPropManager.setProperty("internal/appdata", "user.pw", tPwString);
		}
	}
	
	/**
	 * Called by on-click-event of button
	 * @param aView
	 */
	public void registerUser(View aView){
		Intent tIntent = new Intent(this, MainActivity.class);
		tIntent.putExtra("siteurl", BaseUtils.getUrl(this, "internal/appdata", "user.federalstate.registrationurl"));
		tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(tIntent);
	}

	/**
	 * Called by onclick-event of button
	 * @param aView
	 */
	public void loginUser(View aView){
		// saved as the login that is filled into the site's login form
		new AndroidBridge(this).saveLogin(iEMailInput.getText().toString(), iPwInput.getText().toString());
		skipLogin(aView);
	}
	
	/**
	 * Called by onClick-event of button
	 * @param aView the pressed button
	 */
	public void skipLogin(View aView){
		Intent tIntent = new Intent(this, MainActivity.class);
		tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(tIntent);
	}
	
	/**
	 * Called by on-click-event of checkbox.
	 * 
	 * @param aView the pressed checkbox.
	 */
	public void checkBoxClicked(View aView){
		if (iCheckBox.isChecked()){
			iPropManager.setProperty("internal/appdata", "user.login.remember", "true");
		} else {
			iPropManager.setProperty("internal/appdata", "user.login.remember", PropertyManager.cKEY_NOT_EXIST);
		}
	}
}
