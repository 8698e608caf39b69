/*
 * Sends the user's push-notification product selection to a web service and, if the call succeeds,
 * stores that selection as properties. The constructor reads the registration id from
 * PropertyManager. doInBackground adds the device id, device type and a product list built from
 * both maps to the given URL, fetches it with getDataAsString and checks the body with
 * GCMManager.checkResponse, recording the outcome in the task's single DownloadResult.
 * onPostExecute, on the UI thread, then shows a toast on error or writes the selection to the
 * "notification/pushnotification" properties.
 */
package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

public class GCMSetProductListTask extends AsyncTask<String, Void, DownloadResult> {

    private static final String TAG = "GCMSetProductListTask";

    /**
     * The application context is kept rather than the caller's, so a running task holds no
     * Activity; it is used only for the error toast.
     */
    private Context iContext = null;
    private String iUrl;

    /**
     * Both maps are keyed by product id, and a subscription value counts as subscribed only if it
     * equals "true". The additional-data map needs an entry for every key in the subscription map,
     * because its value is read and isEmpty() is called on it without a null check.
     */
    HashMap<Integer, String> iProductSubscriptions;
    HashMap<Integer, String> iProductAdditionalData;

    /**
     * Filled in by getDataAsString and doInBackground, then handed to onPostExecute as the task
     * result.
     */
    private DownloadResult iResult;

    private String iDeviceId;

    public GCMSetProductListTask( Context aContext, String aUrl, HashMap<Integer, String> aProductSubscriptions, HashMap<Integer, String> aProductAdditionalData ) {
        iContext = aContext.getApplicationContext();
        this.iUrl = aUrl;

        this.iProductSubscriptions = aProductSubscriptions;
        this.iProductAdditionalData = aProductAdditionalData;

        this.iResult = new DownloadResult();

        // Read once at construction, so a registration id changed later is not seen by this task.
        // This call with a real context also comes before the getInstance(null) calls below.
        iDeviceId = PropertyManager.getInstance( aContext ).getProperty( "internal/appdata", "gcm.registrationid" );

    }

    protected DownloadResult doInBackground( String... aParams ) {
        // The URL in aParams[0] must already carry a query string, since parameters are added with
        // "&".
        String tUrl = aParams[ 0 ] + "&did=" + iDeviceId + "&dtp=" + GCMManager.cDEVICE_TYPE;

        String tData = "";
        String tTempString = "";
        // Each subscribed product adds "key;" or "key,data;", and any other value adds nothing.
        // For example, {101:"true", 202:"false", 303:"true"} with data {101:"", 303:"x"} gives
        // "101;303,x;", in HashMap iteration order. No subscriptions gives an empty pl value.
        for( HashMap.Entry<Integer, String> tMapEntry : iProductSubscriptions.entrySet() ) {
            if( tMapEntry.getValue().equals( "true" ) ) {
                tTempString = String.valueOf( tMapEntry.getKey() );

                if( !iProductAdditionalData.get( tMapEntry.getKey() ).isEmpty() )
                    tTempString += "," + iProductAdditionalData.get( tMapEntry.getKey() ) + ";";
                else
                    tTempString += ";";
            }

            tData += tTempString;
            // The reset makes an unsubscribed entry append "" rather than the previous product's
            // text.
            tTempString = "";
        }

        tUrl = tUrl + "&pl=" + tData;

        // The full URL is written back into the array because getDataAsString reads url[0].
        aParams[ 0 ] = tUrl;
        // Returns null after any connection failure, and in that case the status has already been
        // set to cSTATUS_ERROR_DOWNLOAD.
        String tResponse = getDataAsString( iResult, aParams );

        // Validate response-data:
        if( iResult.getStatusCode() == DownloadResult.cSTATUS_ERROR_DOWNLOAD ) {
            // don't bother we already have an error-code and -message
        } else if( tResponse == null || !GCMManager.checkResponse( tResponse, iResult ) ) {
            // A null body or a response rejected by checkResponse, which receives iResult, is
            // marked as a processing error.
            iResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA );
        }

        return iResult;
    }

    protected void onPostExecute( DownloadResult result ) {
        // Both error statuses show the result's message as a long toast.
        if( result.getStatusCode() == DownloadResult.cSTATUS_ERROR_DOWNLOAD || result.getStatusCode() == DownloadResult.cSTATUS_ERROR_PROCESSING_DATA ) {
            Toast.makeText( iContext, result.getMessage(), Toast.LENGTH_LONG ).show();
        }

        if( result.getStatusCode() == DownloadResult.cSTATUS_OK ) {

            // Passing null works because the constructor has already called getInstance with a
            // context.
            PropertyManager tPropManager = PropertyManager.getInstance( null );

            // Save the selected data if the webservice-call was successful:
            for( HashMap.Entry<Integer, String> tMapEntry : iProductSubscriptions.entrySet() ) {
                int tProductKey = tMapEntry.getKey();
                // The category is the first decimal digit of the product key, so key 303 gives
                // category "3" and the property "pn.3.303.subscribed".
                String tCategoryId = String.valueOf( tProductKey ).substring( 0, 1 );

                // Every product in the map is saved, including "false" values, so unsubscribing is
                // persisted too.
                tPropManager.setProperty( "notification/pushnotification", "pn." + tCategoryId + "." + tProductKey + ".subscribed",  tMapEntry.getValue() );

                String tAddData = iProductAdditionalData.get( tProductKey );
                // Empty additional data leaves any stored value untouched.
                if( !tAddData.isEmpty() )
                    tPropManager.setProperty( "notification/pushnotification", "pn." + tCategoryId + "." + tMapEntry.getKey() + ".additionaldata", tAddData );
            }
        }
    }

    /**
     * Starts the task with the URL given to the constructor; like any AsyncTask, an instance runs
     * only once.
     */
    public void execute() {
        execute( iUrl );
    }

    /**
     * Issues a GET and returns the whole body, decoded with the platform default charset. On any
     * I/O error it returns null after storing a download error and message in aResult.
     */
    private String getDataAsString( DownloadResult aResult, final String... url ) {
        HttpURLConnection urlConnection = null;
        byte[] buffer = new byte[ 1024 ];
        // decoded once read whole, so no character is split between two reads
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            String tUrl = url[ 0 ];
            // A URL with no scheme is sent over https.
            if( !tUrl.startsWith( "http://" ) && !tUrl.startsWith( "https://" ) )
                tUrl = "https://" + tUrl;

            URL serverAddress = new URL( tUrl );
            urlConnection = (HttpURLConnection) serverAddress.openConnection();
            urlConnection.setRequestMethod( "GET" );

            urlConnection.setDoOutput( false );
            // Reads and the connect attempt each give up after 10 seconds.
            urlConnection.setReadTimeout( 10000 );
            urlConnection.setConnectTimeout( 10000 );

            PropertyManager tProp = PropertyManager.getInstance( null );

            String tAuthentication = tProp.getProperty( "internal/appdata", "pn.service.authentication" );
            // Basic authentication is added only when this property is "true". The username and
            // password are looked up under the user's federal-state id in "base/connectionpool".
            if( tAuthentication.equals( "true" ) ) {
                String tGbn = tProp.getProperty( "internal/appdata", "user.federalstate.id" );
                String tAuthUsername = tProp.getProperty( "base/connectionpool", "GBN." + tGbn + ".pn.pushusername" );
                String tAuthPassword = tProp.getProperty( "base/connectionpool", "GBN." + tGbn + ".pn.pushpassword" );
                // NO_WRAP keeps the encoded credentials on one line, as an HTTP header value
                // requires.
                urlConnection.setRequestProperty( "Authorization", "Basic " + Base64.encodeToString( (tAuthUsername + ":" + tAuthPassword).getBytes(), Base64.NO_WRAP ) );
            }

            urlConnection.connect();
            // For HTTP error statuses, getInputStream throws, which leads to the
            // FileNotFoundException or IOException branch.
            BufferedInputStream bis = new BufferedInputStream( urlConnection.getInputStream() );
            int in;
            while( ( in = bis.read( buffer ) ) != -1 ) {
                bytes.write( buffer, 0, in );
            }

        } catch( MalformedURLException urlEx ) {
            // The more specific IOException subclasses are caught first; all four branches differ
            // only in the log text.
            Log.e( TAG, "invalid url-format", urlEx );
            String tErrorMessage = PropertyManager.getInstance( null ).getProperty( "strings/errors", "error.gcm.connection.failed" );
            aResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_DOWNLOAD, tErrorMessage );
            return null;
        } catch( ProtocolException protEx ) {
            Log.e( TAG, "invalid protocol", protEx );
            String tErrorMessage = PropertyManager.getInstance( null ).getProperty( "strings/errors", "error.gcm.connection.failed" );
            aResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_DOWNLOAD, tErrorMessage );
            return null;
        } catch( FileNotFoundException fnfEx ) {
            Log.e( TAG, "File NOT found. ", fnfEx );
            String tErrorMessage = PropertyManager.getInstance( null ).getProperty( "strings/errors", "error.gcm.connection.failed" );
            aResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_DOWNLOAD, tErrorMessage );
            return null;
        } catch( IOException e ) {
            Log.e( TAG, "Exception raised", e );
            String tErrorMessage = PropertyManager.getInstance( null ).getProperty( "strings/errors", "error.gcm.connection.failed" );
            aResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_DOWNLOAD, tErrorMessage );
            return null;
        } finally {
            // The connection is released on success and also when a catch branch returns.
            if( urlConnection != null )
                urlConnection.disconnect();
        }

        return bytes.toString();
    }

}
