package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

/**
 * Basis Utility Methoden.
 * 
 * 
 */
public class BaseUtils {
	
	/**
	 * Tag used for debugging
	 */
	private static final String TAG = "BaseUtils"; //$NON-NLS-1$

	/**
	 * liefert die ID einer Resource per Reflection, oder -1.
	 * 
	 * @param aResName - der Name der Resource
	 * @param aClass - die Resource-Klasse
	 * @return die ID oder -1
	 */
	
	public static int getResourceId(String aResName, Class<?> aClass) {
		int tResourceId = -1;
		
	    try {
	        Field idField = aClass.getDeclaredField(aResName);
	        
	        tResourceId =  idField.getInt(idField);
	    	return tResourceId;
	    } catch (Exception e) {
	       Log.d(TAG, "No resource ID found for: " + aResName + " / " + aClass); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    }
	    
	    return tResourceId;
		
	}
	
	/**
	 *  liefert die ID eines Views, mit Hilfe des Restype und dem Namen
	 * @param aString - der Name des Resources
	 * @param aContext - ein Context
	 * @return die ID
	 */
	public static int getViewId(String aString, Context aContext) {
		return aContext.getResources().getIdentifier(aString, "id", aContext.getPackageName()); //$NON-NLS-1$
	}
	
	/**
	 * converts dp to pixel
	 * @param aDPValue - dp value as float
	 * @param aContext - a context
	 * @return pixel value as float
	 */
	public static float convertDpToPixel(float aDPValue, Context aContext) {
    		Resources resources = aContext.getResources();
    		DisplayMetrics metrics = resources.getDisplayMetrics();
    		float px = aDPValue * (metrics.densityDpi / 160f);
    		return px;
    	}
	
	/**
	 * converts pixel to dp
	 * @param aPXValue - pixel value as float
	 * @param aContext - a context
	 * @return dp value as float
	 */
	public static float convertPixelsToDp(float aPXValue, Context aContext) {
    		Resources resources = aContext.getResources();
    		DisplayMetrics metrics = resources.getDisplayMetrics();
    		float dp = aPXValue / (metrics.densityDpi / 160f);
    		return dp;
    	}
	
	/**
	 * returns the density of the display
	 * 
	 * @param aContext
	 * @return
	 */
	public static float getDisplayDensity(Context aContext) {
	    return aContext.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * laesst die app testen, ob eine netzwerkverbindung verfuegbar ist oder nicht.
	 * 
	 * @param aActivity
	 * @return true wenn eine internetverbindung vorhanden ist, sonst false
	 */
	public static boolean isNetworkAvailable(Activity aActivity) {
	    ConnectivityManager tConnectivityManager 
	          = (ConnectivityManager) aActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo tActiveNetworkInfo = tConnectivityManager.getActiveNetworkInfo();
	    return tActiveNetworkInfo != null && tActiveNetworkInfo.isConnectedOrConnecting();
	}
	
	
	
	/**
	 * liest eine url aus der Config
	 * 
	 * @return eine url als string
	 */
	public static String getUrl(Context aContext, String aKeySet, String aKey) {
		PropertyManager tPropManager = PropertyManager.getInstance(aContext.getApplicationContext());
		
		String tDomain = tPropManager.getProperty(
				"internal/appdata",
				"user.federalstate.domain");
		
		if (tDomain.equals(PropertyManager.cKEY_NOT_EXIST)) {
			Log.d(TAG, "could not get Domain. rebuild from scratch."); //$NON-NLS-1$
			String tGbn = PropertyManager.getInstance(aContext.getApplicationContext())
					.getProperty(
							"internal/appdata",
							"user.federalstate.id");
			tDomain = PropertyManager.getInstance(aContext.getApplicationContext())
					.getProperty(
							"base/connectionpool",
							"GBN." + tGbn
									+ ".domain");
			tPropManager.setProperty(
					"internal/appdata",
					"user.federalstate.domain", tDomain);
		}
		
		String tUrl = tDomain + tPropManager.getProperty(aKeySet, aKey);
		Log.d(TAG, "build url: " + tUrl); //$NON-NLS-1$
		return tUrl;
	}
	
	/**
	 * beschaft sich auf root basis den Versions Code der App
	 * 
	 * @param aContext
	 * @return String mit version
	 */
	public static String getAppVersionCode(Context aContext) {
		try {
		    PackageInfo packageInfo = 
		            aContext.getPackageManager().getPackageInfo(
		                    aContext.getPackageName(), 0);
		    
		    return String.valueOf(packageInfo.versionCode);
		    
		} catch (PackageManager.NameNotFoundException e) {
		    // this isnt a desired case.
		    throw new RuntimeException("Could not get package name: " + e); //$NON-NLS-1$
		}
	}
	
	
    /**
     * beschaft sich auf root basis die versionbezeichung der app.
     * 
     * @param aContext
     * @return string mit version
     * 
     */
    public static String getAppVersionName(Context aContext) {
            try {
                PackageInfo packageInfo = 
                        aContext.getPackageManager().getPackageInfo(
                                aContext.getPackageName(), 0);
                
                return String.valueOf(packageInfo.versionName);
                
            } catch (PackageManager.NameNotFoundException e) {
                // this isnt a desired case.
                throw new RuntimeException("Could not get package name: " + e); //$NON-NLS-1$
            }
    }
    
    /**
     * beschaft sich die version des os (zB 4.2.0)
     * 
     * @return os versionsstring
     */
    public static String getOsVersion () {
        return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * liefert die bezeichnung die version des android os.
     * 
     * @return android os versionsname
     */
    public static String getOsVersionName() {
        Field[] fields = android.os.Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == android.os.Build.VERSION.SDK_INT) {
                return fieldName;
            } 
        }

        return ""; //$NON-NLS-1$
    };
    
    /**
     * beschaft sich die version des os (zB 17)
     * 
     * @return os api lvl
     */
    public static int getOsApiLvl() {
        Field[] fields = android.os.Build.VERSION_CODES.class.getFields();
        
        for (Field field : fields) {
            int fieldValue = -1;

            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "IllegalArgumentException raised: " + e.getMessage());  //$NON-NLS-1$
            } catch (IllegalAccessException e) {
                Log.d(TAG, "IllegalAccessException raised: " + e.getMessage());  //$NON-NLS-1$
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException raised: " + e.getMessage());    //$NON-NLS-1$
            }
            if (fieldValue == android.os.Build.VERSION.SDK_INT) {
                return fieldValue;
            } 
        }

        return -1;
    }
}
