/*
 * Builds a checkbox list of push products from the notification settings, grouped under their
 * category labels. On save it posts every box's state, with each product's extra data, to the
 * state's backend url. onCreate fills iProductBoxes, which saveProducts later reads, so the list
 * must be built before the save button is used.
 */
package de.dravafen.lottoapp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.dravafen.lottoapp.base.BaseActivity;
import de.dravafen.lottoapp.customviews.RobotoBoldCheckBox;
import de.dravafen.lottoapp.customviews.RobotoCondensedBoldTextView;
import de.dravafen.lottoapp.nlsh.R;
import de.dravafen.lottoapp.utils.GCMSetProductListTask;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lets the user choose the push notification products of the enabled categories and sends the
 * choice to the backend.
 */
public class PushnotificationActivity extends BaseActivity {

	private static String TAG = "PushnotificationActivity";

	/**
	 * Keyed by product id alone; filled in onCreate and read by saveProducts.
	 */
	private Map<Integer, CheckBox> iProductBoxes = new HashMap<Integer, CheckBox>();

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_pushnotification);

		// pn.<category>.enabled|label and pn.<category>.<product>.subscribed|label
		Map<?, ?> tProperties = PropertyManager.getInstance(this).getAllProperties("notification/pushnotification");
		// TreeMaps keep categories and products in ascending numeric order, so category 2 is shown
		// before 10, where string order would put 10 first.
		TreeMap<Integer, TreeMap<Integer, String>> tCategories = new TreeMap<Integer, TreeMap<Integer, String>>();
		for (Object tKey : tProperties.keySet()) {
			String[] tParts = tKey.toString().split("\\.");
			// Only keys of four parts that end in subscribed count, and only for enabled
			// categories: for pn.2.21.subscribed the check reads pn.2.enabled.
			if (tParts.length == 4 && tParts[3].equals("subscribed")
					&& "true".equals(tProperties.get("pn." + tParts[1] + ".enabled"))) {
				// A category or product id that is not numeric throws NumberFormatException here.
				Integer tCategoryId = Integer.valueOf(tParts[1]);
				if (!tCategories.containsKey(tCategoryId)) {
					tCategories.put(tCategoryId, new TreeMap<Integer, String>());
				}
				tCategories.get(tCategoryId).put(Integer.valueOf(tParts[2]), tProperties.get(tKey).toString());
			}
		}

		LinearLayout tList = (LinearLayout) findViewById(R.id.pushProductList);
		for (Map.Entry<Integer, TreeMap<Integer, String>> tCategory : tCategories.entrySet()) {
			RobotoCondensedBoldTextView tLabel = new RobotoCondensedBoldTextView(this);
			tLabel.setText(String.valueOf(tProperties.get("pn." + tCategory.getKey() + ".label")));
			tList.addView(tLabel);
			for (Map.Entry<Integer, String> tProduct : tCategory.getValue().entrySet()) {
				RobotoBoldCheckBox tBox = new RobotoBoldCheckBox(this);
				tBox.setText(String.valueOf(tProperties.get("pn." + tCategory.getKey() + "." + tProduct.getKey() + ".label")));
				tBox.setTextColor(getResources().getColor(R.color.textGray));
				// Only the exact value "true" pre-checks the box.
				if (tProduct.getValue().equals("true")) {
					tBox.toggle();
				}
				tList.addView(tBox);
				iProductBoxes.put(tProduct.getKey(), tBox);
			}
		}
	}

	/**
	 * Sends the chosen products (called by onClick-event of the save button).
	 */
	public void saveProducts(View aView) {
		PropertyManager tPropManager = PropertyManager.getInstance(this);
		HashMap<Integer, String> tSubscriptions = new HashMap<Integer, String>();
		HashMap<Integer, String> tAdditionalData = new HashMap<Integer, String>();
		for (Map.Entry<Integer, CheckBox> tEntry : iProductBoxes.entrySet()) {
			// The category is the first digit of the product id, so product 21 looks up
			// pn.2.21.additionaldata.
			String tCategoryId = String.valueOf(tEntry.getKey()).substring(0, 1);
			String tData = tPropManager.getProperty("notification/pushnotification", "pn." + tCategoryId + "."
					+ tEntry.getKey() + ".additionaldata");
			tSubscriptions.put(tEntry.getKey(), String.valueOf(tEntry.getValue().isChecked()));
			// Missing extra data is sent as an empty string instead of the not-exist marker.
			tAdditionalData.put(tEntry.getKey(), tData.equals(PropertyManager.cKEY_NOT_EXIST) ? "" : tData);
		}

		String tGbn = tPropManager.getProperty("internal/appdata", "user.federalstate.id");
		// For a state id of 3 this reads GBN.3.pn.setproductsurl.
		String tUrl = tPropManager.getProperty("base/connectionpool", "GBN." + tGbn + ".pn.setproductsurl");
		Log.d(TAG, "sending the chosen push products to " + tUrl);
		new GCMSetProductListTask(this, tUrl, tSubscriptions, tAdditionalData).execute();
	}
}
