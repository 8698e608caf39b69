package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * small util to make propertie file access more easier. Values and key are encrypted if 
 * manualy encrypted manager is used. For AES encryption see encrypt(), decrypt().<br>
 * Normal Files are only not readable by devices with root privilegs.
 */
public class PropertyManager {
	
	private static final String TAG = "PropertyManager";
	/**
	 * flag indicate the key does not exist
	 */
	public static String cKEY_NOT_EXIST = "KEY_NOT_EXIST";
	/**
	 * one char remaining describing the file structure /
	 */
	public static String cPATH_SEPERATOR = "/";
	/**
	 * this one is the replacement as we allow only file names and not more in android
	 */
	public static String cALT_PATH_SEPERATOR = "_";
	
	/**
	 * pocket singelton instance
	 */
	private static PropertyManager cInstance = null;
	/**
	 * application context
	 */
	private Context iContext;
	/**
	 * the in memmory key used for encryption and decryption
	 */
	private SecretKeySpec sKey = null;
	
	/**
	 * Private Constructor.<br>
	 * Context instane will be used for android context access
	 * @param aContext application context
	 */
	private PropertyManager(Context aContext) {
		// Keeps the application context so the singleton does not hold on to an Activity.
		iContext = aContext.getApplicationContext();
		initializeKey(iContext);
	}
	
	/**
	 * Singelton getInstance
	 * @param aContext application context
	 * @return PropertyManager 
	 */
	public static PropertyManager getInstance(Context aContext) {
		if(cInstance == null) {
			// Only the first caller's context is used. Later arguments are ignored.
			cInstance = new PropertyManager(aContext.getApplicationContext());
		}
		
		return cInstance;
	}
	
	/**
	 * will load the properties from assets and return then as loaded in java Properties
	 * @param aFileName filename without ending platform macht den rest
	 * @return filled Properties instance, null on error
	 */
	private Properties getPropertiesFromAssets(String aFileName) {
		Properties tProperties = new Properties();
		try {
			InputStream inputStream = iContext.getResources().getAssets().open("properties/" + aFileName + ".properties");
			tProperties.loadFromXML(inputStream);
			
		} catch (IOException e) {
			Log.d(TAG, "could not get " + aFileName + ".properties from assets");
			return null;
		}
		
		Log.d(TAG, "returning properties " + aFileName + ".properties from assets. properies are: " + tProperties);
		return tProperties;
	}
	
	/**
	 * this will write the values stored in the properties object to sharedprefs<br>
	 * key values can be get by using getProperty with correct filename as key value is stored as key
	 * @param aProperties the properties which should be stored
	 * @param aFileName the propertie filename e.g. internal/main
	 */
	synchronized public void writePropertiesToSharedPreferences(Properties aProperties, String aFileName) {
		Log.d(TAG,"ENTER: writePropertiesToSharedPreferences");
		aFileName = erasePathSeperators(aFileName);
		SharedPreferences tSharedPrefs = iContext.getSharedPreferences(aFileName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = tSharedPrefs.edit();
		for(String tKey : aProperties.stringPropertyNames()) {
			String tValue = aProperties.getProperty(tKey);
			editor.putString(tKey, tValue);
			Log.d(TAG,"Writing value["+tValue+"] for key["+tKey+"] to file["+aFileName+"]");
		}
		editor.commit();
		Log.d(TAG,"wrote all properties to sharedPrefs");
	}
	
	/**
	 * fetches the asked key
	 * @param aFileName propertie filename e.g. internal/main
	 * @return returns the asked value, if not available cKEY_NOT_EXIST is returned
	 */
	synchronized public String getProperty(String aFileName, String aKey) {
		aFileName = erasePathSeperators(aFileName);
		SharedPreferences sPrefs = iContext.getSharedPreferences(aFileName, Context.MODE_MULTI_PROCESS);
		String tPrefValue = sPrefs.getString(aKey, cKEY_NOT_EXIST);
		return tPrefValue;
	}
	
	/**
	 * returns all key value pairs as map
	 * @param aFileName propertie filename e.g. internal/main
	 * @return returns the key value pairs
	 */
	synchronized public Map getAllProperties(String aFileName) {
		aFileName = erasePathSeperators(aFileName);
		SharedPreferences sPrefs = iContext.getSharedPreferences(aFileName, Context.MODE_MULTI_PROCESS);
		Map<String,?> tPrefsValue = sPrefs.getAll();
		
		return tPrefsValue;
	}
	
	/**
	 * checks if a properties file exists and return information
	 * @param aFileName filename for properties file without ending
	 * @return true if file existe, false otherwise
	 */
	public boolean exists(String aFileName) {
		boolean tExists = false;
		aFileName = erasePathSeperators(aFileName);
		SharedPreferences tSharedPrefs = iContext.getSharedPreferences(aFileName, Context.MODE_MULTI_PROCESS);
		try {
			// A prefs file with no keys counts as not existing.
			if (tSharedPrefs.getAll().size() > 0) {
				tExists = true;
			} 
		} catch (NullPointerException e){
			Log.d(TAG,"something very strange happened, which should not happen, while checking existance");
		}
		return tExists;
	}
	
	 
	/**
	 * this will initialize (copy files to sharedprefs) all properties files wich are 
	 * traversable recursivly from base path properties/ of assets. On non existing property files no 
	 * activity happens.<br>
	 * THE METHOD DECIDES BY HIMSELF IF THE METHOD SHOULD INITIALIZE THE PROPERTIES. HE WILL WRITE THE FILES
	 * ONLY ON FIRST CALL. NOT FOR RERUNS.<br>
	 * Path to walk through: properties/ - this is static value inside the asset folder.<br>
	 * For every file in the folder there should be a propertie file where the content structure is in XML<br>
	 * file extension will be added automatically.<br>
	 * Keys in this file should be written in seperate XML Tags <entry key="yourkeyname">yourvalue</entry> in UTF-8 
	 *  
	 * @param aForceInitialisation if nearly set to true value initialisation will done (recursivly) for every folder and file
	 */
	public void initializeProperties(boolean aForceInitialisation) {
		// The flag lives in the "internal/appdata" prefs. Only this top-level call sets it, so
		// later calls copy nothing unless forced.
		initializeProperties("properties", false, aForceInitialisation);
	}
	
	/**
	 * Recursive calls pass aIsRecursive=true so a subfolder never sets the flag before its parent
	 * has finished.
	 */
	private synchronized void initializeProperties(String aPath, boolean aIsRecursive, boolean aForceInitialisation) {
		//first check if already initialized
		if (!getProperty("internal/appdata", "asset.properties.initialized").equals("true") || aForceInitialisation) {
		
			AssetManager      tManager = iContext.getResources().getAssets();
			
			try {
				String[]          tPropertiesStructure = tManager.list(aPath); //all file names (directorys, file names)
				for(String tCurrentEntry : tPropertiesStructure) {
					// Entries without ".properties" are treated as folders. For a plain file,
					// AssetManager.list returns an empty array, so recursing into it does nothing.
					if(tCurrentEntry.endsWith(".properties")) {
						String tCurrentEntryName = tCurrentEntry.replace(".properties","");
						// Example: aPath "properties/internal" with "main.properties" gives tPath
						// "internal/", reads assets "properties/internal/main.properties" and
						// writes prefs file "internal_main"; aPath "properties" gives tPath "".
						String tPath = (aPath + cPATH_SEPERATOR).replace("properties/", "");
						Properties tProperties = getPropertiesFromAssets(tPath+tCurrentEntryName);
						// a file that could not be loaded is skipped, the others are still copied
						if (tProperties != null) {
							writePropertiesToSharedPreferences(tProperties,tPath+tCurrentEntryName);
						}
					} else {
						initializeProperties(aPath + cPATH_SEPERATOR + tCurrentEntry,true, aForceInitialisation);
					} 
				}
			} catch (Exception e) {
				//no dir so we might got a file handle in function and will try automaticaly
				//so we can log nothing because it is fine for now.
			}
			if(!aIsRecursive) {
				setProperty("internal/appdata", "asset.properties.initialized", "true");
			}
		}
	}
		
	/**
	 * sets a key value pair for filename propertie
	 * @param aFileName propertie filename e.g. internal/main
	 * @param aKey key for the property
	 * @param aValue value for the property
	 */
	public void setProperty(String aFileName, String aKey, String aValue) {
		aFileName = erasePathSeperators(aFileName);
		SharedPreferences tSharedPrefs = iContext.getSharedPreferences(aFileName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor tEditor = tSharedPrefs.edit();
		tEditor.putString(aKey, aValue);
		tEditor.commit();
	}
	
	/**
	 * Android needs to know the correct filename. the filename can be build up using a folder structure.
	 * But its actualy a file.<br>
	 * This method will erase the "/" and change them against an settable value for replacement.
	 */
	private String erasePathSeperators(String aFileName) {
		// "internal/main" and "internal_main" both name the same prefs file.
		return aFileName.replace(cPATH_SEPERATOR, cALT_PATH_SEPERATOR);
	}
	
	public void clearProperties(String aFileName) {
		String tFileName = erasePathSeperators(aFileName);
		SharedPreferences tSharedPrefs = iContext.getSharedPreferences(tFileName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor tEditor = tSharedPrefs.edit();
		tEditor.clear();
		tEditor.commit();
		Log.d(TAG,"cleared propertyfile["+aFileName+"]");
	}
	
	//== ======= encrypt & decrypt		
	/**
	 * Base64 encoding
	 * @param aInput byte[] for base64 encoding
	 * @return base64'd version of input
	 */
    private String encode(byte[] aInput) {
        // decode() must use the same flags, or stored text will not round-trip.
        return Base64.encodeToString(aInput, Base64.NO_WRAP | Base64.NO_PADDING);
    }
    
    /**
     * Base64 decoding
     * @param aInput String to decode
     * @return byte[] 
     */
    private byte[] decode(String aInput) {
        return Base64.decode(aInput, Base64.NO_WRAP | Base64.NO_PADDING);
    }
    
    /**
     * initializes or reinits aes key 
     * @param aContext context to init
     */
    private void initializeKey(Context aContext) {
    	// If key derivation fails, sKey stays null. Every encrypt/decrypt then fails and returns
    	// null.
    	if(sKey == null) {
    		try {
    			sKey = generateAesKey(aContext);
    		} catch (Exception aException) {
    			Log.e(TAG,"Could not generate key",aException);
    		}
    	}
    }
    
    /**
     * This method will generate an AES key, based on some device specific data
     */
	private SecretKeySpec generateAesKey(Context aContext) throws InvalidKeySpecException, NoSuchAlgorithmException {
		// The key depends on the package name, ANDROID_ID and device id or serial. If any of these
		// changes, earlier encrypted entries no longer decrypt and read as cKEY_NOT_EXIST.
		final char[] PASSWORD = aContext.getPackageName().toCharArray();
		final byte[] SALT = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
	    // Try to get phone id, in case we do not have telephone capabilities we will craft this id ourselves
	    TelephonyManager tTelephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
	    String tDeviceId = tTelephonyManager.getDeviceId();
	    if (tDeviceId == null) {
	    	// Devices without telephony return a null device id, so the build serial is used
	    	// instead.
	    	tDeviceId = Build.SERIAL;
	    }
	    // Calc iterations based on device id, in order to be a bit more device specific
	    // Calc iterations on phone id, reduce range by modulo 800, an add 500 to make key generation slow enough
	    int ITERATIONS = ByteBuffer.wrap(tDeviceId.getBytes()).getInt() % 800 + 500;
		// Derive the key, given password and salt.
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		int keyLength;
		
		// The generator only probes which key size the provider accepts. The chosen length feeds
		// PBEKeySpec, and the generator itself never makes the key. If 192 also fails, 128 is used
		// without a probe.
		try {
			generator.init(256);
			keyLength = 256;
		} catch (Exception e) {
		    try {
				generator.init(192);
		        keyLength = 192;
		    } catch (Exception e1) {
		        keyLength = 128;
		    }
		}
		SecretKeyFactory tFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec tKeySpec = new PBEKeySpec(PASSWORD, SALT, ITERATIONS, keyLength);
		SecretKey tTmpKey = tFactory.generateSecret(tKeySpec);
		SecretKeySpec tKey = new SecretKeySpec(tTmpKey.getEncoded(), "AES");

		return tKey;
	}
	
	/**
	 * AES encryption on given string value, returns encrypted base64 encoded string<br>
	 * NO_WRAP + NO_PADDING are used for encoding
	 * @param aCleartext
	 * @return base64 encoded encrypted aCleartext
	 */
	private String encrypt(String aCleartext) {
		// Null or empty input is encrypted as cKEY_NOT_EXIST, so an empty stored value reads back
		// as "not existing".
		if(aCleartext == null || aCleartext.length() == 0) {
			aCleartext = cKEY_NOT_EXIST;
		}
		String tEncrypted;
		try {
		    // Lookups by encrypted key only work while encrypting the same text with the same key
		    // always gives the same output. Keep this transformation for both methods.
		    Cipher tCipher = Cipher.getInstance("AES");
		    tCipher.init(Cipher.ENCRYPT_MODE, sKey);
		    tEncrypted = encode(tCipher.doFinal(aCleartext.getBytes("UTF-8")));
		} catch (Exception ex) {
		    Log.w(TAG, "encryption failed", ex);
		    tEncrypted = null;
		}
		
		return tEncrypted;
	}
	
	/**
	 * AES decryption on given string value, returns plaintext
	 * @param aCiphertext
	 * @return plaintext decrypted aCiphertext
	 */
	private String decrypt(String aCiphertext) {
		// Null and empty input are returned unchanged. A failed decryption returns null.
		if (aCiphertext == null || aCiphertext.length() == 0) {
			return aCiphertext;
		}
	    
		try {
	    	Cipher tCipher = Cipher.getInstance("AES");
	    	tCipher.init(Cipher.DECRYPT_MODE, sKey);
	    	aCiphertext = new String(tCipher.doFinal(decode(aCiphertext)), "UTF-8");
	    } catch (Exception aException) {
	    	Log.w(TAG, "decryption failed", aException);
	    	aCiphertext = null;
	    }
	    return aCiphertext;
	}
	
    /**
     * fetches the value stored under the encrypted key and decrypts it
     * @param aFileName
     * @param aKey
     * @return the decrypted value, cKEY_NOT_EXIST if not found
     */
    synchronized public String getEncryptedProperty(String aFileName, String aKey) {
    	// The key is encrypted before lookup, so entries written by setProperty with plain keys
    	// are never found here.
    	String tEncryptedValue = getProperty(aFileName,encrypt(aKey));
    	// Stored values are always ciphertext, so a raw cKEY_NOT_EXIST can only mean a missing
    	// key.
    	if(!tEncryptedValue.equals(cKEY_NOT_EXIST)) {
    		tEncryptedValue = decrypt(tEncryptedValue);
    	}
    	
    	// Maps a failed decryption to the same result as a missing key.
    	if (tEncryptedValue == null) {
    		tEncryptedValue = cKEY_NOT_EXIST;
    	}
    	return tEncryptedValue;
    }
    
    /**
     * stores an key value pair for filename propertie as encrypted values
     * @param aFileName
     * @param aKey
     * @param aValue
     */
    public void setEncryptedProperty(String aFileName, String aKey, String aValue) {
    	String tEncryptedKey = encrypt(aKey);
    	String tEncryptedValue = encrypt(aValue);
    	setProperty(aFileName, tEncryptedKey, tEncryptedValue);
    }

}
