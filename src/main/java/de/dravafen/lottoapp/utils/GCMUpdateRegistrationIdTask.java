/*
 * Tells the web service that the device's registration id changed, by sending the old id, the new
 * id and the device type as query parameters on a GET. doInBackground builds the URL, fetches it
 * with getDataAsString and validates the body with GCMManager.checkResponse, recording the outcome
 * in the task's DownloadResult. onPostExecute shows a toast only on error and stores nothing. The
 * request sets a read timeout but no connect timeout and no Authorization header.
 */
package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class GCMUpdateRegistrationIdTask extends AsyncTask<String, Void, DownloadResult> {

    private static final String TAG = "GCMUpdateRegistrationIdTask";

    /**
     * The application context avoids holding an Activity while the task runs and is used only for
     * the error toast.
     */
    private Context iContext = null;
    private String iUrl;

    private String iOldDeviceId;
    private String iNewDeviceId;

    /**
     * Shared by getDataAsString and doInBackground and returned to onPostExecute.
     */
    private DownloadResult iResult;

    public GCMUpdateRegistrationIdTask( Context aContext, String aUrl, String aOldDeviceId, String aNewDeviceId ) {
        iContext = aContext.getApplicationContext();
        this.iUrl = aUrl;

        this.iOldDeviceId = aOldDeviceId;
        this.iNewDeviceId = aNewDeviceId;

        iResult = new DownloadResult();
    }

    protected DownloadResult doInBackground( String... aParams ) {
        // The URL in aParams[0] must already contain a query string, since parameters are added
        // with "&".
        String tUrl = aParams[ 0 ] + "&did=" + iOldDeviceId + "&nid=" + iNewDeviceId + "&dtp=" + GCMManager.cDEVICE_TYPE;

        // Written back because getDataAsString reads the URL from url[0].
        aParams[ 0 ] = tUrl;
        // Returns null after a connection failure, by which point cSTATUS_ERROR_DOWNLOAD and its
        // message are already set.
        String tResponse = getDataAsString( iResult, aParams );

        // Validate response-data:
        if( iResult.getStatusCode() == DownloadResult.cSTATUS_ERROR_DOWNLOAD ) {
            // don't bother we already have an error-code and -message
        } else if( tResponse == null || !GCMManager.checkResponse( tResponse, iResult ) ) {
            // A null body or one rejected by checkResponse, which is passed iResult, becomes a
            // processing error.
            iResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_PROCESSING_DATA );
        }

        return iResult;
    }

    protected void onPostExecute( DownloadResult result ) {
        // A successful result needs no follow-up here, so only the two error statuses are handled.
        if( result.getStatusCode() == DownloadResult.cSTATUS_ERROR_DOWNLOAD || result.getStatusCode() == DownloadResult.cSTATUS_ERROR_PROCESSING_DATA ) {
            Toast.makeText( iContext, result.getMessage(), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Runs the task with the URL from the constructor; an AsyncTask instance can be executed only
     * once.
     */
    public void execute() {
        execute( iUrl );
    }

    /**
     * Returns the full response body decoded with the platform default charset, or null after
     * recording a download error in aResult.
     */
    private String getDataAsString( DownloadResult aResult, final String... url ) {
        HttpURLConnection urlConnection = null;
        byte[] buffer = new byte[ 1024 ];
        // decoded once read whole, so no character is split between two reads
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            String tUrl = url[ 0 ];
            // A URL with no scheme defaults to https.
            if( !tUrl.startsWith( "http://" ) && !tUrl.startsWith( "https://" ) )
                tUrl = "https://" + tUrl;

            URL serverAddress = new URL( tUrl );
            urlConnection = (HttpURLConnection) serverAddress.openConnection();
            urlConnection.setRequestMethod( "GET" );

            urlConnection.setDoOutput( false );
            // Only reads are limited to 10 seconds; the connect attempt uses the platform default.
            urlConnection.setReadTimeout( 10000 );
            urlConnection.connect();
            // For HTTP error statuses, getInputStream throws, which sends control to the catch
            // branches below.
            BufferedInputStream bis = new BufferedInputStream( urlConnection.getInputStream() );
            int in;
            while( ( in = bis.read( buffer ) ) != -1 ) {
                bytes.write( buffer, 0, in );
            }

        } catch( MalformedURLException urlEx ) {
            // Subclasses are caught before IOException; each branch logs its own text and records
            // the same connection-failed message.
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
            Log.e( TAG, "File NOT found: ", fnfEx );
            String tErrorMessage = PropertyManager.getInstance( null ).getProperty( "strings/errors", "error.gcm.connection.failed" );
            aResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_DOWNLOAD, tErrorMessage );
            return null;
        } catch( IOException e ) {
            Log.e( TAG, "Exception raised", e );
            String tErrorMessage = PropertyManager.getInstance( null ).getProperty( "strings/errors", "error.gcm.connection.failed" );
            aResult.setErrorOccurred( true, DownloadResult.cSTATUS_ERROR_DOWNLOAD, tErrorMessage );
            return null;
        } finally {
            // Disconnects on every path, including the early returns in the catch branches.
            if( urlConnection != null )
                urlConnection.disconnect();
        }

        return bytes.toString();
    }

}
