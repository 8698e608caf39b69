package de.dravafen.lottoapp.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.dravafen.lottoapp.MainActivity;
import de.dravafen.lottoapp.nlsh.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * <p>
 * GCMIntentService handles the incoming pushnotifications. Once a message is received, onHandleIntent is called. Inside this method we build the notification into the Android notification center
 * </p>
 * <ul>
 * <li>{@link NotificationManager}</li>
 * <li>{@link NotificationCompat.Builder}</li>
 * <li>{@link GoogleCloudMessaging}</li>
 * </ul>
 */

public class GCMIntentService extends IntentService {

    /* Tag name indicates the content of the message. */
    private static final String cMESSAGE_TITLE = "title";
    /**
     * Extras keys of an incoming push message; each value is URL-encoded UTF-8.
     */
    private static final String cMESSAGE_CONTENT = "message";
    private static final String cMESSAGE_PAGEKEY = "pagekey";
    private static final String TAG = "GCMIntentService";

    /* Notification ID */
    public final static int cNOTIFICATION_ID = 1;

    NotificationCompat.Builder iBuilder;

    private NotificationManager iNotificationManager;

    /**
     * Creates an IntentService with the worker thread name "GcmIntentService".
     */
    public GCMIntentService() {
        // Names the worker thread onHandleIntent runs on.
        super("GcmIntentService");
    }

    /**
     * Called whenever an intent is received from the GCM service. I construct a notification from the given pushcontent.
     */
    @Override
    protected void onHandleIntent(Intent aIntent) {

        Log.d(TAG, "handling intent from GCM");

        Bundle tExtras = aIntent.getExtras();

        // Empty defaults remain for every field not decoded before an encoding failure.
        String tTitle = "";
        String tMessage = "";
        String tPagekey = "";

        try {

            /* Decode and store the content from the push in local variables. */
            tTitle = URLDecoder.decode(tExtras.getString(cMESSAGE_TITLE, "Benachrichtigung"), "UTF-8");
            tMessage = URLDecoder.decode(tExtras.getString(cMESSAGE_CONTENT, ""), "UTF-8");
            tPagekey = URLDecoder.decode(tExtras.getString(cMESSAGE_PAGEKEY, ""), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding not supported. Exception is " + e, e);
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(aIntent);

        /*
         * Only regular GCM messages are shown; other message types are ignored.
         */
        if (!tExtras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

            sendNotification(tTitle, tMessage, tPagekey);
            Log.d(TAG, "Received: " + tExtras.toString());
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(aIntent);
    }

    private void sendNotification(String aTitle, String aContent, String aKey) {

        Log.d(TAG, "creating notification with title: '" + aTitle + "', content: '" + aContent + "' and pagekey: '" + aKey + "'.");

        iNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder tBuilder =
                new NotificationCompat.Builder(this);

        tBuilder.setSmallIcon(R.drawable.ic_launcher);
        tBuilder.setContentTitle(aTitle);
        tBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(aContent));
        tBuilder.setContentText(aContent);
        // Tapping the notification removes it.
        tBuilder.setAutoCancel(true);

        // Pattern alternates off and on: 0 ms delay, 100 ms vibrate, 100 ms pause, 100 ms vibrate.
        tBuilder.setVibrate(new long[] { 0, 100, 100, 100 });

        // Prepare an intent which is triggered if the
        // notification is selected
        Intent tIntent = new Intent(this, MainActivity.class);
        // If MainActivity is already running, activities above it are cleared and it receives the
        // intent in onNewIntent instead of starting again.
        tIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tIntent.putExtra("pagekey", aKey);

        // Numeric page keys give each page its own notification and PendingIntent, e.g. "42" gives
        // id 42; a non-numeric or empty key makes all such pushes share id 0 and replace each
        // other.
        int tNotificationID = 0;
        try {

            tNotificationID = Integer.valueOf(aKey);
        } catch (NumberFormatException ex) {
            // do nothing
        }

        // use the pagekey as requestcode for the intent. If the pagekey is not a number, 0 is used as requestcode
        PendingIntent pIntent = PendingIntent.getActivity(this, tNotificationID, tIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification with an intent which should be called once the notification is selected
        tBuilder.setContentIntent(pIntent);

        Log.d(TAG, "added intent to notification. With request-code: " + tNotificationID);
        Log.d(TAG, "sending notification to notificationbar.");

        // A notification with the same id replaces the one already shown.
        iNotificationManager.notify(tNotificationID, tBuilder.build());
    }

}
