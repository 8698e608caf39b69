package de.dravafen.lottoapp.utils;

import android.os.AsyncTask;
import android.util.Base64;

import de.dravafen.lottoapp.utils.interfaces.DownloadUIHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParserException;

/**
 * provides the functionality to download a file
 */
public class DownloadTask extends AsyncTask<String, Integer, DownloadResult> {
    private String iDownloadType;
    private String iSourceUrl;
    private String iSourcePropertySet;
    private String iSourcePropertyKey;
    private String iDestPath;
    private DownloadResult iResult;
    private long iCurrentFileModification;
    private ArrayList<DownloadUIHandler> iDownloadHandler;

    private static final String TAG = "DownloadTask";
    /**
     * Sentinel stored in iSourceUrl by the property-based constructors; execute() replaces it with
     * the URL read from iSourcePropertySet/iSourcePropertyKey.
     */
    private static final String cGET_PATH_ON_DEMAND = "GET_PATH_ON_DEMAND";

    public static final String cDOWNLOAD_TYPE_PROPERTIES = "TYPE_PROPERTIES";
    public static final String cDOWNLOAD_TYPE_MENU = "TYPE_MENU";
    public static final String cTYPE_GCM_CONFIG_DOWNLOAD = "TYPE_GCM_CONFIG_DOWNLOAD";

    /**
     * Returned by getDataAsString in place of the body when the server's Last-Modified equals the
     * stored date; callers detect it with equals, not identity.
     */
    public static final String cFILE_NOT_MODIFIED = "FILE_NOT_MODIFIED";

    /**
     * 
     * Initialize properties
     * 
     * @param aDownloadType
     *            Type of the download
     * @param aSourceUrl
     *            URL to download file from
     * @param aTargetFilePath
     *            Target of the downloaded data
     */
    public DownloadTask(final String aDownloadType, String aSourceUrl, String aTargetFilePath) {

        this.iDownloadType = aDownloadType;
        this.iSourceUrl = aSourceUrl;
        this.iDestPath = aTargetFilePath;

        this.iResult = new DownloadResult();
        this.iDownloadHandler = new ArrayList<DownloadUIHandler>();

        // Null set and key mean the URL was given directly, so execute() never looks it up.
        this.iSourcePropertySet = null;
        this.iSourcePropertyKey = null;
    }

    /**
     * 
     * Initialize properties; the source url is read from the given property on execution
     * 
     */
    public DownloadTask(final String aDownloadType, final String aSourcePropertySet, final String aSourcePropertyKey, String aTargetFilePath) {

        this.iDownloadType = aDownloadType;

        this.iSourceUrl = cGET_PATH_ON_DEMAND;
        this.iSourcePropertySet = aSourcePropertySet;
        this.iSourcePropertyKey = aSourcePropertyKey;
        this.iDestPath = aTargetFilePath;

        this.iResult = new DownloadResult();
        this.iDownloadHandler = new ArrayList<DownloadUIHandler>();
    }

    /**
     * 
     * Initialize properties
     * 
     * @param aIsCriticalDownload
     *            determines if the downloaded file is crucial in any way
     */
    public DownloadTask(final String aDownloadType, final String aSourcePropertySet, final String aSourcePropertyKey, final String aTargetFilePath,
            final boolean aIsCriticalDownload) {

        // call the other constructor
        this(aDownloadType, aSourcePropertySet, aSourcePropertyKey, aTargetFilePath);

        /*
         * Set the critical state for this download and do not let execute() overwrite it later
         */
        iResult.isCriticalDownload(aIsCriticalDownload);
        // Keeps execute() from marking the download critical when no modification date is stored
        // for the URL.
        iResult.setOverwriteCriticalState(false);
    }

    public void addDownloadUIHandler(DownloadUIHandler aHandler) {
        iDownloadHandler.add(aHandler);
    }

    public void addFirstDownloadUIHandler(DownloadUIHandler aHandler) {
        // Index 0 makes this handler receive every callback before handlers added earlier.
        iDownloadHandler.add(0, aHandler);
    }

    public void addDownloadUIHandler(DownloadUIHandler[] aHandler) {

        for (DownloadUIHandler tCurrentHandler : aHandler) {
            iDownloadHandler.add(tCurrentHandler);
        }

    }

    /**
     * aParams is {type, url, destPath}. Returns the body, cFILE_NOT_MODIFIED (status 3, no error),
     * or null with error status 1 on any network failure.
     */
    private String getDataAsString(DownloadResult aResult, boolean aValidate, final String... aParams) {

        URL url = null;
        HttpURLConnection connection = null;
        int totalBytesRead = 0;
        byte[] buffer = new byte[1024];
        // the bytes are decoded once read whole, so no character is split between two chunks
        ByteArrayOutputStream tBytes = new ByteArrayOutputStream();

        try {

            String tUrl = aParams[1];

            if (!tUrl.startsWith("http://") && !tUrl.startsWith("https://")) {
                tUrl = "https://" + tUrl;
            }

            // Computing the correct push-url.
            if (cTYPE_GCM_CONFIG_DOWNLOAD.equals(iDownloadType)) {

                String tRegId = GCMManager.getInstance(null).getRegistrationId();

                // Appended with "&", so the configured URL must already carry a query string, e.g.
                // "...?a=1" becomes "...?a=1&did=<id>&dtp=2".
                tUrl += "&did=" + tRegId + "&dtp=" + GCMManager.cDEVICE_TYPE;
            }

            url = new URL(tUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            /*
             * Authentication for the GCM config download, if authentication is required
             */
            PropertyManager tProp = PropertyManager.getInstance(null);
            // Read for every download type but only used for the GCM config request.
            String tAuthenticationRequired = tProp.getProperty("internal/appdata", "pn.service.authentication");

            if (cTYPE_GCM_CONFIG_DOWNLOAD.equals(iDownloadType) && "true".equals(tAuthenticationRequired)) {

                String tGbn = tProp.getProperty("internal/appdata",
                        "user.federalstate.id");

                String tAuthUsername = tProp.getProperty(
                        "base/connectionpool",
                        "GBN." + tGbn + ".pn.pushusername");

                String tAuthPassword = tProp.getProperty(
                        "base/connectionpool",
                        "GBN." + tGbn + ".pn.pushpassword");

                // NO_WRAP keeps the Base64 value on one line; a line break would split the header.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((tAuthUsername + ":" + tAuthPassword).getBytes(), Base64.NO_WRAP));
            }

            connection.connect();

            /*
             * if true, the modification date of the new file will be compared to the stored date in the properties.
             */
            if (aValidate) {
                // MIN_VALUE cannot equal a value from getLastModified, so a missing or non-numeric
                // stored date always forces the download.
                long tLastFileModification = Long.MIN_VALUE;

                // The key uses the raw aParams[1], before the scheme prefix and query suffix,
                // matching the key written in doInBackground.
                try {
                    // get the last modification date for the file, on which a new download was started.
                    tLastFileModification = Long.parseLong(PropertyManager.getInstance(null).getProperty(
                            "internal/modifiedFiles", aParams[1] + ".modified"));
                } catch (NumberFormatException ex) {
                    // do nothing
                }

                // remember the server's modification date of the current file
                iCurrentFileModification = connection.getLastModified();

                // Without a Last-Modified header the date is 0 and the file is always downloaded.
                if (iCurrentFileModification != 0 && tLastFileModification == iCurrentFileModification) {

                    // Status 3 tells doInBackground not to rewrite the stored date.
                    aResult.setErrorOccurred(false, DownloadResult.cSTATUS_FILE_NOT_MODIFIED);
                    return cFILE_NOT_MODIFIED;
                }
            }

            // Store total file size and initialize total bytes read.
            int totalBytes = connection.getContentLength();
            // getContentLength is -1 when the server sends no length; handlers receive it
            // unchanged as the second progress value.
            BufferedInputStream tInputStream = new BufferedInputStream(connection.getInputStream());

            // Read file data.
            int bytesRead;
            while ((bytesRead = tInputStream.read(buffer)) != -1) {

                // Increment total number of bytes read
                totalBytesRead += bytesRead;

                // append buffer to the result and display progress
                tBytes.write(buffer, 0, bytesRead);

                // Progress is reported after every chunk of at most 1024 bytes as (bytes read so
                // far, total bytes).
                publishProgress(totalBytesRead, totalBytes);
            }
        } catch (MalformedURLException ex) {
            Log.e(TAG, "Invalid url format.", ex);
            aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_DOWNLOAD);
            return null;
        } catch (ProtocolException ex) {
            Log.e(TAG, "Invalid protocol.", ex);
            aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_DOWNLOAD);
            return null;
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "File NOT found: ", ex);
            aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_DOWNLOAD);
            return null;
        } catch (IOException ex) {
            Log.e(TAG, "IOException occured: " + ex, ex);
            aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_DOWNLOAD);
            return null;
        } finally {
            // Runs on every exit, including the early not-modified return.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return tBytes.toString();
    }

    private void getPropertiesFromServer(DownloadResult aResult, final String... aParams) {

        String tResultString = getDataAsString(aResult, true, aParams);

        // If download was successful and the file changed, load the properties.
        if (aResult.isSuccessfull() && !tResultString.equals(cFILE_NOT_MODIFIED)) {

            // if a cancel is triggered, do not apply the downloaded data.
            if (isCancelled()) {

                // Called from doInBackground, iResult and aResult are the same object.
                iResult.setErrorOccurred(true, DownloadResult.cSTATUS_DOWNLOAD_CANCELLED);

            } else {

                Properties tProperties = new Properties();
                try {
                    // load properties form given string
                    tProperties.load(new StringReader(tResultString));
                    // write properties to PropertyManager
                    PropertyManager.getInstance(null).writePropertiesToSharedPreferences(tProperties, aParams[2]);

                } catch (IOException ex) {
                    Log.e(TAG, "Properties could not be loaded.", ex);
                    aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA);
                }
            }

        }
    }

    private void getMenuFromServer(DownloadResult aResult, final String... aParams) {

        // get the wanted result from server
        String tResultString = getDataAsString(aResult, true, aParams);

        // If download was successful and the file changed, build the menu.
        if (aResult.isSuccessfull() && !tResultString.equals(cFILE_NOT_MODIFIED)) {

            if (isCancelled()) {

                iResult.setErrorOccurred(true, DownloadResult.cSTATUS_DOWNLOAD_CANCELLED);

            } else {
                try {
                    // build the menu from the given XML string
                    MenuManager.getInstance().buildPropertiesFromXML(tResultString);

                } catch (IOException ex) {
                    Log.d(TAG, "Menu could not be loaded.", ex);
                    aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA);
                } catch (XmlPullParserException e) {

                    Log.e(TAG, "Menufile could not be processed.", e);
                    aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA);
                }
            }
        }
    }

    private void getGCMConfigFromServer(DownloadResult aResult, final String... aParams) {

        // get the wanted result from server, without a validation of modification date
        String tResultString = getDataAsString(aResult, false, aParams);

        // If download was successful and the response is valid, build the config.
        if (tResultString != null && GCMManager.checkResponse(tResultString, aResult)) {

            if (isCancelled()) {

                aResult.setErrorOccurred(true, DownloadResult.cSTATUS_DOWNLOAD_CANCELLED);

            } else {

                try {

                    // Build the properties out of the given XML-structure
                    GCMManager.getInstance(null).buildPropertiesFromXML(tResultString);

                } catch (IOException ex) {
                    Log.e(TAG, "GCMConfig could not be loaded.", ex);
                    aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA);
                    return;

                } catch (XmlPullParserException ex) {
                    Log.e(TAG, "GCMConfig could not be processed.", ex);
                    aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA);
                    return;

                } catch (Exception ex) {

                    Log.d(TAG, "Exception raised...", ex);
                    aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA);
                    return;
                }

                // Mark push notifications as initialized.
                PropertyManager.getInstance(null).setProperty("internal/appdata", "pn.initialized",
                        "true");
            }
        } else {
            // Covers both a failed download and a response rejected by checkResponse.
            aResult.setErrorOccurred(true, DownloadResult.cSTATUS_ERROR_DOWNLOAD);
        }
    }

    @Override
    protected DownloadResult doInBackground(final String... aParams) {
        
        // The type from the parameters overrides the constructor's; an unknown type downloads
        // nothing and returns the untouched result.
        iDownloadType = aParams[0];

        if (iDownloadType.equals(cDOWNLOAD_TYPE_PROPERTIES)) {

            getPropertiesFromServer(iResult, aParams);

        } else	if (iDownloadType.equals(cDOWNLOAD_TYPE_MENU)){
            
            getMenuFromServer(iResult, aParams);
            
        } else	if (iDownloadType.equals(cTYPE_GCM_CONFIG_DOWNLOAD)){
            
            getGCMConfigFromServer(iResult, aParams);
        }

        // if a cancel is triggered, do not store the modification date.
        if (this.isCancelled()) {
            iResult.setErrorOccurred(true, DownloadResult.cSTATUS_DOWNLOAD_CANCELLED);
            return iResult;
        }

        // if the result has no errors, save the current last-modified date
        if (iResult.isSuccessfull() && iResult.getStatusCode() != DownloadResult.cSTATUS_FILE_NOT_MODIFIED) {

            // Set the modify date of the current file to the new time.
            PropertyManager.getInstance(null).setProperty("internal/modifiedFiles",
                    aParams[1] + ".modified", String.valueOf(iCurrentFileModification));
        }

        return iResult;
    }

    @Override
    protected void onPreExecute() {
        if (iDownloadHandler != null) {
            for (DownloadUIHandler tHandler : iDownloadHandler) {
                tHandler.onPreExecute();
            }
        }
    }

    @Override
    protected void onPostExecute(final DownloadResult aResult) {

        // Runs on the UI thread; every handler gets either the error or the success callback,
        // never both.
        if (iDownloadHandler != null) {

            // If download failed, update UI accordingly.
            if (!aResult.isSuccessfull()) {

                for (DownloadUIHandler tHandler : iDownloadHandler) {

                    tHandler.onPostExecuteError(aResult);
                }
            } else {

                for (DownloadUIHandler tHandler : iDownloadHandler) {

                    tHandler.onPostExecuteSuccess(aResult);
                }
            }

        }
    }

    @Override
    protected void onProgressUpdate(Integer... aValues) {

        if (iDownloadHandler != null) {

            for (DownloadUIHandler tHandler : iDownloadHandler) {
                tHandler.onProgressUpdate(aValues);
            }
        }
    }

    /**
     * Must be called on the UI thread like AsyncTask.execute; the URL is resolved here, at start
     * time, not at construction.
     */
    public void execute() {

        if (iSourceUrl.equals(cGET_PATH_ON_DEMAND)) {
            iSourceUrl = PropertyManager.getInstance(null).getProperty(iSourcePropertySet, iSourcePropertyKey);
        }

        // When allowed, a URL with no stored modification date has never been downloaded, so this
        // download is marked critical.
        if (iResult.getOverwriteCriticalState()) {
            if (PropertyManager.getInstance(null).getProperty("internal/modifiedFiles", iSourceUrl + ".modified")
                    .equals(PropertyManager.cKEY_NOT_EXIST)) {

                iResult.isCriticalDownload(true);
            }
        }

        // The parameter order {type, url, destPath} is what doInBackground and the helpers index
        // into.
        execute(new String[] { iDownloadType, iSourceUrl, iDestPath });

    }

}
