/*
 * Handles push-messaging registration with Google Cloud Messaging and keeps its state in the
 * PropertyManager store, mostly under "internal/appdata". A lazily created singleton holds the
 * application context and a PropertyManager. Callers first check Play Services with
 * checkPlayServices and turn a failing code into a dialog with getErrorDialog. getRegistrationId
 * reports whether a stored ID exists and still matches the app version. registerInBackground gets
 * a new ID off the main thread and stores it with the version. It then either reports the old and
 * new IDs to the backend or, after a first registration, starts downloads of the push
 * configuration. The static helpers parse server XML replies into properties and give out device
 * numbers.
 */
package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GCMManager
{
    
    private static final String TAG = "GCMManager";

    /**
     * Made by the first getInstance call and then kept for the life of the process, so every later
     * caller gets this same object.
     */
    private static GCMManager cInstance = null;

    /**
     * Always an application context, so the long-lived singleton keeps no reference to an
     * Activity.
     */
    private Context iContext = null;

    private PropertyManager iPropManager = null;

    /**
     * Returned by getRegistrationId in place of an ID when no ID has been stored yet.
     */
    public static final String cNO_REGISTRATION_ID = "NO_REGISTRATION_ID";

    public static final String cDEVICE_TYPE = "2";
    
    /**
     * Returned by getRegistrationId when the stored ID was saved under another app version code;
     * registerInBackground compares against this exact object.
     */
    public static final String cREGISTRATION_ID_EXPIRED =  "REGISTRATION_ID_EXPIRED";
    
    /**
     * Constructor.
     */
    private GCMManager(Context aContext)
    {

        this.iContext = aContext.getApplicationContext();
        //PASS NULL, because we already have applicationcontext here
        this.iPropManager = PropertyManager.getInstance(null);
    }

    public static GCMManager getInstance(Context aContext)
    {

        // Only the first caller's context is used; the contexts passed in later calls are ignored
        // once the instance exists.
        if (cInstance == null)
        {

            cInstance = new GCMManager(aContext.getApplicationContext());
            Log.d(TAG, "created PropertyManager");
        }
        Log.d(TAG, "returned PropertyManager");

        return cInstance;
    }

    /**
     * Request code for the Google Play Services error dialog.
     */
    private static final int cPLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Checks whether the Google Play Services APK is available on the device.
     * 
     * @return the result code of the availability check
     */
    public int checkPlayServices()
    {

        // The code is only logged in each branch and then returned, so the caller must pass it to
        // getErrorDialog to show anything to the user.
        int tResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(iContext);
        if (tResultCode == ConnectionResult.SUCCESS)
        {
            Log.i(TAG, "Correct Google Play Services APK installed");
        } else if (GooglePlayServicesUtil.isUserRecoverableError(tResultCode))
        {
            Log.i(TAG, "Google Play Services APK is not installed, too old or deactivated");
        } else
        {
            Log.i(TAG, "Google Play Services APK failure. GCM wont work on this device");
        }

        return tResultCode;
    }

    /**
     * Returns null for SUCCESS. A user-recoverable code gets the Play Services dialog, and any
     * other code gets a plain alert whose text comes from "strings/errors". The caller must check
     * for null before calling show().
     */
    public Dialog getErrorDialog(int aResultCode, Activity aActivity)
    {
        Dialog tErrorDialog = null;

        if (aResultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(aResultCode))
            {
                // Play Services uses the request code when it starts its resolution activity, so
                // the result comes back to aActivity under 9000.
                tErrorDialog = GooglePlayServicesUtil.getErrorDialog(aResultCode, aActivity,
                        cPLAY_SERVICES_RESOLUTION_REQUEST);
                Log.d(TAG, "device is currently not applicable for gcm. its a user recoverable error.");
            } else
            {
                String tMessage = PropertyManager.getInstance(null).getProperty("strings/errors",
                        "error.gcm.nosupport");
                AlertDialog.Builder tBuilder = new AlertDialog.Builder(aActivity);
                tBuilder.setTitle("Fehler");
                tBuilder.setMessage(tMessage);
                tBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                        // The only button just closes the dialog; nothing else follows the error.
                        dialog.cancel();
                    }
                });
                tErrorDialog = tBuilder.create();
            }
        }

        return tErrorDialog;
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * 
     * @return registration ID, {@link #cNO_REGISTRATION_ID} if there is no
     *         stored registration ID, or {@link #cREGISTRATION_ID_EXPIRED} if
     *         the app version changed since registration.
     */
    public String getRegistrationId()
    {
        String tRegistrationID = this.iPropManager.getProperty("internal/appdata",
                "gcm.registrationid");

        // PropertyManager returns its cKEY_NOT_EXIST value for a missing key, so that case means
        // nothing was stored yet.
        if (tRegistrationID.equals(PropertyManager.cKEY_NOT_EXIST))
        {
            Log.i(TAG, "RegistrationID not found.");
            return cNO_REGISTRATION_ID;
        }
        //Check if app was updated; if so, it must clear the registration ID
        //since the existing regID is not guaranteed to work with the new
        //app version.
        String tRegisteredVersion = this.iPropManager.getProperty("internal/appdata",
        "gcm.registrationid.appversion");
        String tCurrentVersion = getAppVersion();
        // Both values are version codes held as strings, for example stored "12" against current
        // "13", which gives expired. A missing version key gives the not-exist value, which also
        // differs and counts as expired.
        if(!tRegisteredVersion.equals(tCurrentVersion))
        {
            Log.i(TAG, "App version changed.");
            return cREGISTRATION_ID_EXPIRED;
        }
        
        return tRegistrationID;        
        
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private String getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = this.iContext.getPackageManager().getPackageInfo(
                    this.iContext.getPackageName(), 0);
            // Converted to a string because the stored copy written by storeRegistrationID is a
            // string property and is compared with equals.
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e)
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application on the GCM service in the background and
     * stores the new registration ID.
     */
    public void registerInBackground()
    {
        // The register call blocks on the network, so it runs in doInBackground. onPostExecute
        // does nothing, and the task always returns an empty string.
        final AsyncTask<String, Integer, String> tRegistrationTask = new AsyncTask<String, Integer, String>()
        {

            private GoogleCloudMessaging tGCM = null;

            private PropertyManager tPropManager;

            @Override
            protected String doInBackground(String... params)
            {

                try
                {
                    this.tGCM = GoogleCloudMessaging.getInstance(iContext);
                    this.tPropManager = PropertyManager.getInstance(null);
                    String tSenderId = this.tPropManager.getProperty("internal/appdata", "gcm.senderid");
                    // The old ID must be read before register and storeRegistrationID, which
                    // overwrite it; it is needed later to tell the backend which ID to replace.
                    String tOldRegistrationId = iPropManager.getProperty("internal/appdata",
                            "gcm.registrationid");
                    // Taken before the new ID is stored. It yields cNO_REGISTRATION_ID on a fresh
                    // install, cREGISTRATION_ID_EXPIRED after an app update, or the ID itself when
                    // it is still valid, and the last case also takes the download branch below.
                    String tOldRegIdState = getRegistrationId();
                    // If this throws IOException, nothing is stored, and the catch marks the
                    // device as unsupported.
                    String tNewRegistrationId = this.tGCM.register(tSenderId);

                    storeRegistrationID(tNewRegistrationId);

                    //the registrationid has changed. need to update in backend
                    if(tOldRegIdState == cREGISTRATION_ID_EXPIRED)
                    {
                        //only update the registrationid online
                        updateRegistrationIdInBackend(tOldRegistrationId, tNewRegistrationId);
                    }
                    else
                    {
                        //this app was just registered
                        //download the preconfigured categories now directly from the backend
                        //its indicated, that the registationid is already stored locally but not in the backend 
                        Thread tDownloadThread = new Thread(){
                            // Runs on its own thread, not the task's, so the polling loop below
                            // does not hold the AsyncTask worker.
                            public void run() {
                                
                                //read federalstate from properties
                                String tGbn = iPropManager.getProperty("internal/appdata", "user.federalstate.id");
                               
                                //read url from properties
                                String tUrl = iPropManager.getProperty("base/connectionpool", "GBN." + tGbn + ".pn.getproductsurl");
                                
                                //wait until url is not empty (registration of gcm could have been faster than the first startup of the application
                                int tDelayCounter = 0;
                                //wait max. 20 seconds for url download, otherwise kill this thread
                                while(tUrl.equals(PropertyManager.cKEY_NOT_EXIST))
                                {
                                    tUrl = iPropManager.getProperty("base/connectionpool", "GBN." + tGbn + ".pn.getproductsurl");
                                    Log.d(TAG, "still waiting for url to be set");
                                    //wait some more 
                                    try
                                    {
                                        // Each round adds 100 ms, so the limit of 20000 is reached
                                        // after 200 rounds. If the sleep is interrupted, the
                                        // counter is not increased and that round does not count
                                        // toward the limit.
                                        Thread.sleep(100);
                                        tDelayCounter  = tDelayCounter + 100;
                                    }
                                    catch(InterruptedException ex)
                                    {
                                    }
                                    // On timeout the thread just returns, so neither download is
                                    // started and nothing is logged.
                                    if(tDelayCounter >= 20000)
                                    {
                                        //200 * 100 ms ~ 20 sec. => kill this thread
                                        return;
                                    }
                                }
                                
                                //execute the download
                                DownloadTask tPnList = new DownloadTask(DownloadTask.cTYPE_GCM_CONFIG_DOWNLOAD, "base/connectionpool", "GBN." + tGbn + ".pn.getproductsurl",
                                        "notification/pushnotification");
                                tPnList.execute();
                                
                                //start mapping download here
                                DownloadTask tPagekeyMapping = new DownloadTask(DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool", "GBN." + tGbn + ".pn.pagekeymappingurl", "notification/pushnotificationpagekeys", false);
                                tPagekeyMapping.execute();
                                
                                Log.d(TAG, "started Download after registration");                                                                    
                            }
                        };
                        tDownloadThread.start();
                    }


                } catch (IOException ex)
                {
                    Log.e(TAG, "Something went wrong while registration.", ex);
                    // Marks the device unsupported after a failed registration;
                    // storeRegistrationID sets the flag back to "true" after a later success.
                    PropertyManager.getInstance(null).setProperty("internal/appdata", "gcm.supported", "false");
                }

                return "";
            }

            @Override
            protected void onPostExecute(String aValue)
            {

            }
        };
        // The parameters are never read by doInBackground.
        tRegistrationTask.execute(null, null);

    }

    /**
     * Stores the received RegistrationId and the current app version in the
     * properties.
     * 
     * @param aRegistrationID the received registration ID
     */
    private void storeRegistrationID(String aRegistrationID)
    {
        //store the registration id
        String tAppVersion = getAppVersion();

        this.iPropManager.setProperty("internal/appdata", "gcm.registrationid", aRegistrationID);

        Log.d(TAG, "stored RegistrationID [ " + aRegistrationID + " ]");
        //store also appversion
        this.iPropManager.setProperty("internal/appdata", "gcm.registrationid.appversion", tAppVersion);

        // Only a successful store sets this flag to "true"; a failed registration sets it to
        // "false".
        PropertyManager.getInstance(null).setProperty("internal/appdata", "gcm.supported", "true");
    }

    public Properties buildPropertiesFromXML(String aXml) throws XmlPullParserException, IOException, Exception
    {
    
        // A plain substring test on the raw text, not a parsed attribute; any text holding
        // status="ok" anywhere is parsed, and anything else ends in the exception below.
        if (aXml.contains("status=\"ok\""))
        {

            XmlPullParserFactory tFactory = XmlPullParserFactory.newInstance();
            tFactory.setNamespaceAware(true);
            XmlPullParser tXpp = tFactory.newPullParser();

            // start processing at beginning of xml content
            tXpp.setInput(new StringReader(aXml)); // pass input whatever xml
                                                   // string you have
            int eventType = tXpp.getEventType();
            // The variables below carry values between pull events, because categories and
            // products come as sequences of start tags, text and end tags. The matching end tag
            // resets them.
            String name = "";

            // building structure: categories --> products

            boolean tIsActiveCategory = false;
            // Stays 0 until a categoryId tag is read, so a product that comes before its
            // category's ID is stored under category 0.
            int tCategoryID = 0;
            String tCategoryLabel = "";
            boolean tIsProduct = false;
            String tProductSubscribed = "false";
            String tProductLabel = "";
            String tProductID = "";
            String tProductAdditionalData = "";

            Properties tProperties = new Properties();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {

                if (eventType == XmlPullParser.START_TAG)
                {
                    name = tXpp.getName();
                    if (name.equals("productCategory"))
                    {

                        Map<String, String> tAttributes = getAttributes(tXpp);
                        if (tAttributes.size() > 0)
                        {

                            String tStatus = tAttributes.get("status");
                            // A missing status attribute makes tStatus null; any value other than
                            // "enabled" marks the category inactive.
                            if (tStatus.equals("enabled"))
                            {

                                tIsActiveCategory = true;
                            } else
                            {
                                tIsActiveCategory = false;

                            }
                        }
                    } else if (name.equals("categoryId"))
                    {
                        // A non-numeric ID throws NumberFormatException, which leaves the method
                        // before anything is cleared or written.
                        tCategoryID = Integer.parseInt(tXpp.nextText());
                    } else if (name.equals("categoryLabel"))
                    {
                        tCategoryLabel = tXpp.nextText();
                    } else if (name.equals("product"))
                    {
                        tIsProduct = true;
                        Map<String, String> tAttributes = getAttributes(tXpp);
                        if (tAttributes.size() > 0)
                        {

                            tProductSubscribed = tAttributes.get("isSubscribed");
                        }
                    } else if (name.equals("labelText") && tIsProduct == true)
                    {
                        tProductLabel = tXpp.nextText();
                    } else if (name.equals("productId") && tIsProduct == true)
                    {
                        tProductID = tXpp.nextText();
                    } else if (name.equals("additionalData") && tIsProduct == true)
                    {
                        tProductAdditionalData = tXpp.nextText();
                    }

                } else if (eventType == XmlPullParser.END_TAG)
                {
                    name = tXpp.getName();
                    if (name.equals("productCategory"))
                    {
                        // category parsed
                        tProperties.setProperty("pn." + tCategoryID + ".enabled", String.valueOf(tIsActiveCategory));
                        tProperties.setProperty("pn." + tCategoryID + ".label", tCategoryLabel);
                        tIsActiveCategory = false;
                        tCategoryID = 0;
                        tCategoryLabel = "";
                    }
                    // end of product
                    else if (name.equals("product"))
                    {

                        // Keys nest the product under the current category, for example product A7
                        // in category 3 gives pn.3.A7.subscribed and pn.3.A7.label. A product
                        // without an isSubscribed attribute keeps the default "false".
                        tProperties.setProperty("pn." + tCategoryID + "." + tProductID + ".subscribed",
                                tProductSubscribed);
                        tProperties.setProperty("pn." + tCategoryID + "." + tProductID + ".label", tProductLabel);
                        // The additionaldata key is written only when the text is non-empty, so
                        // readers must allow for it to be missing.
                        if (tProductAdditionalData.equals("") == false)
                        {

                            tProperties.setProperty("pn." + tCategoryID + "." + tProductID + ".additionaldata",
                                    tProductAdditionalData);
                        }
                        // Reset so the next product does not inherit this product's label, ID or
                        // extra data.
                        tIsProduct = false;
                        tProductSubscribed = "false";
                        tProductLabel = "";
                        tProductID = "";
                        tProductAdditionalData = "";
                    }
                }
                eventType = tXpp.next();
            }

            Log.d(TAG, "writing properties: " + tProperties.toString());

            PropertyManager tPropManager = PropertyManager.getInstance(null);
            // The section is cleared before writing, so categories or products missing from this
            // reply do not survive from an earlier download.
            tPropManager.clearProperties("notification/pushnotification");
            tPropManager.writePropertiesToSharedPreferences(tProperties,
                    "notification/pushnotification");
            return tProperties;
        }
        // Reached for every reply without the ok marker; callers must catch the generic Exception.
        throw new Exception("Failure-xml returned");
    }

    /**
     * Copies the current tag's attributes into a map keyed by name. The parser reports -1 when it
     * is not on a start tag, which gives null here; both callers call it only on a start tag.
     */
    private Map<String, String> getAttributes(XmlPullParser aParser)
    {

        Map<String, String> tAttributes = null;
        int tAttCount = aParser.getAttributeCount();
        if (tAttCount != -1)
        {
            tAttributes = new HashMap<String, String>(tAttCount);
            for (int x = 0; x < tAttCount; x++)
            {

                tAttributes.put(aParser.getAttributeName(x), aParser.getAttributeValue(x));
            }
        }
        return tAttributes;
    }

    private void updateRegistrationIdInBackend(String aOldId, String aNewId)
    {
        //only contact server if oldId != newId
        if(aOldId.equals(aNewId)==false)
        {
            
            PropertyManager tPropManager = PropertyManager.getInstance(null);
            String tGbnString = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.id");
    
            String tUrl = tPropManager.getProperty("base/connectionpool", "GBN."
                    + tGbnString + ".pn.updatedeviceidurl");
            // The backend request runs asynchronously, and its result is not seen here.
            new GCMUpdateRegistrationIdTask(iContext, tUrl, aOldId, aNewId).execute();
        }
    }

    //checks the response from the server
    public static boolean checkResponse(String aResponse, DownloadResult aResult)
    {
        // Returns true only for a reply holding status="ok". Replies with errors, unknown replies
        // and parse failures all return false, and error details go into aResult.
        boolean tResult = true;
        try
        {
            XmlPullParserFactory tFactory = XmlPullParserFactory.newInstance();
            tFactory.setNamespaceAware(true);
            XmlPullParser tXpp = tFactory.newPullParser();

            // The parser is set up before the status test because both the ok and the error branch
            // walk the same parser from the start.
            tXpp.setInput(new StringReader(aResponse)); // pass
                                                        // input
                                                        // whatever
                                                        // xml
                                                        // string
                                                        // you
                                                        // have
            
            if (aResponse.contains("status=\"ok\""))
            {
                
                Log.i(TAG, "server returns status 'ok'");
                //get AND store deviceNo 
                int eventType = tXpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if(eventType == XmlPullParser.START_TAG)
                    {
                        if(tXpp.getName().equals("deviceNo"))
                        {
                            String tDeviceNo = tXpp.nextText();
                            //publish deviceNo
                            PropertyManager.getInstance(null).setProperty("internal/appdata", "gcm.deviceno",  tDeviceNo);
                        }
                        
                    }                    
                    eventType = tXpp.next();
                }
                return tResult;
            }
     
            if (aResponse.contains("status=\"error\""))
            {
                int eventType = tXpp.getEventType();
            
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if(eventType == XmlPullParser.START_TAG)
                    {
                        if(tXpp.getName().equals("errorMessage"))
                        {
                            String tErrorMessage = tXpp.nextText();
                            Log.i(TAG, "server returns status 'error' with message: " + tErrorMessage);
                            // Each errorMessage tag overwrites the error in aResult, so the last
                            // message is the one kept.
                            aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA, tErrorMessage);
                        }
                    }                    
                    eventType = tXpp.next();
                }
                
            }
            //no 'ok' and no 'error' -> unknown
            else
            {
                //server returned an unknown response
                Log.i(TAG,"server returns unknown error. Complete response: " + aResponse);
                String tErrorMessage = PropertyManager.getInstance(null).getProperty("strings/errors", "error.gcm.connection.failed");
                // The raw reply is only logged; the user sees the prepared connection-failed text
                // from "strings/errors".
                aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA, tErrorMessage);            
            }
            
                    
        }
        catch(Exception ex)
        {
            // A parse failure is only logged, and aResult is not marked as an error in this path.
            Log.e(TAG, "Error Parsing downloadresult: " + aResponse, ex);
        }
        return false;
    }

    public static String getDeviceNo(Context aContext)
    {
       // Returns PropertyManager's not-exist value until a successful checkResponse has stored a
       // deviceNo.
       return PropertyManager.getInstance(aContext).getProperty("internal/appdata",  "gcm.deviceno");
    }

    /**
     * Calculates an additional device not from the Registration ID. 
     * The registrationId is fixed for one device, but could be changed through an update of the app.
     * Additional device no and registration id are just two different attempts to get an unique device id.
     * 
     * @param aContext {@link Context}
     * @return {@link String}
     */
    public static String getAdditionalDeviceNo(Context aContext)
    {
        // Keeps at most the last 10 characters of the stored registration ID. For example, a
        // 15-character ID gives substring(5, 15), while a 6-character ID is returned whole.
        int tMaxLength = 10;
        String tAddDeviceNo = PropertyManager.getInstance(aContext).getProperty("internal/appdata",  "gcm.registrationid");
        // When no ID is stored, the not-exist value itself is returned unchanged, not shortened.
        if(tAddDeviceNo.equals(PropertyManager.cKEY_NOT_EXIST)==false)
        {
            //remove the first characters from the String, so only the last tMaxLength characters exists
            int tSuffixLength = (tAddDeviceNo.length() <= tMaxLength) ? tAddDeviceNo.length() : tMaxLength ;
            tAddDeviceNo = tAddDeviceNo.substring(tAddDeviceNo.length()- tSuffixLength, tAddDeviceNo.length());
        }
        return tAddDeviceNo;
    }
    
    
    
}
