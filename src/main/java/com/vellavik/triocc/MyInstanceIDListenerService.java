package com.vellavik.triocc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging token updates and data messages, and turns data payloads into
 * local notifications.
 */
public class MyInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called when a new push token is generated; stores it in the user status.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        SrvLog.i("NEW_TOKEN", s);

        // Called again each time FCM rotates the token, so UserStatus gets the latest value.
        UserStatus.setPushToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e(TAG, "Received Firebase Message");

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map data = remoteMessage.getData();
        // Messages with no data fields are only logged, and no notification is shown for them.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);

            handleDataPayload("--", data);
        }
    }


    /**
     * Builds the notification text from the payload. Missing message, messageId, messageArgs and
     * sound become empty strings. The action argument is not read.
     */
    public void handleDataPayload(String action, Map data)
    {
        String message = (String)data.get("message");
        if (message == null) message = "";

        String messageId = (String)data.get("messageId");
        if (messageId == null) messageId = "";

        String messageArgs = (String)data.get("messageArgs");
        if (messageArgs == null) messageArgs = "";

        String sound = (String)data.get("sound");
        if (sound == null) sound = "";

        SrvLog.i(TAG, "Message: " + message + ", Sound: " + sound + ", Args: " + messageArgs);

        // messageId was already defaulted to "", so this block always runs. An empty ID matches no
        // string resource, so the raw message is kept.
        if (messageId != null)
        {
            // A detach that the user asked for gets no push alert.
            if (messageId.equals("PUSH_DETACHED")  &&  HostCommHandler.detachByUser)
            {
                SrvLog.i(TAG, "Ignore detach when detached by user");
                return;
            }
            // New-case pushes are dropped while MainActivity has focus.
            if (messageId.equals("PUSH_CASE_IN_QUEUE") && MainActivity.activityInFocus())
            {
                SrvLog.i(TAG, "Ignore new case when activity shown");
                return;
            }

            /* Use a localized string named by the message ID, filling in '|' separated args */
            String pack = getPackageName();
            // getIdentifier returns 0 when no string resource has this name, so unknown IDs keep
            // the payload's own message text.
            int resIdentifier = getResources().getIdentifier(messageId, "string", pack);
            if (resIdentifier > 0)
            {
                message = getResources().getString(resIdentifier);
                if (messageArgs.length() > 0)
                {
                    // '|' is regex alternation, so it must be escaped. For example, "Queue A|5"
                    // puts "Queue A" in place of "%1$" and "5" in place of "%2$". Only the first
                    // three args are used.
                    String [] args = messageArgs.split("\\|");
                    if (args.length > 0)
                        message = message.replace("%1$", args[0]);
                    if (args.length > 1)
                        message = message.replace("%2$", args[1]);
                    if (args.length > 2)
                        message = message.replace("%3$", args[2]);
                }
            }
            Log.i(TAG, "Resid: " + resIdentifier + " - " + message);
        }

        sendNotification(message, sound, messageId);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String messageSound, String messageId) {
        Intent intent = new Intent(this, MainActivity.class);
        String channelId;
        String channelName;

        // Read once here, so the channel choice, the play bookkeeping and the channel sound below
        // all use the same value.
        Boolean okToPlay = MainActivity.okToPlaySound();

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag on every PendingIntent. FLAG_IMMUTABLE
        // fills that need.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = null;
        SrvLog.i(TAG, "sendNotification: activityInFocus = " + MainActivity.activityInFocus() + " okToPlay = " + MainActivity.okToPlaySound());
        // The payload's sound name picks one of two raw alert sounds for the background case.
        if (!UserStatus.actVisible)
        {
            /* App is running in background, notify user using real alert to attract attention */
            if (messageSound.indexOf("hird") >= 0)
                defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_third);
            else
                defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sound_alert);

            // Android keeps the sound and importance a channel had when it was first created, so
            // each sound behaviour needs its own channel ID. Changing the sound under an existing
            // ID has no effect.
            channelId = "ALERT";
            channelName = "TrioCC Alert";
        }
        else if (messageId.contains("CALL_DETAILS"))
        {
            /* No extra notification for call details while the app is visible */
            return;
        }
        else if (okToPlay)
        {
            /* App is running foreground, notify using short standard info sound */
            MainActivity.didPlaySound();
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            channelId = "INFO";
            channelName = "TrioCC Info";
        }
        else
        {
            /* App is running foreground, notify without any sound */
            channelId = "QUIET";
            channelName = "TrioCC Quiet Alert";
        }

        SrvLog.i(TAG, "Notification channel used: " + channelName);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle("TrioCC")
                        .setContentText(messageBody)
                        .setTicker(messageBody)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(pendingIntent);

        // Only logs and records the play. The sound itself comes from the channel.
        if (okToPlay)
        {
            SrvLog.i(TAG,"Trying to play " + defaultSoundUri);
            MainActivity.didPlaySound();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        {
            NotificationManager notificationManager2 =
                    (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            /* Create the notification channel */
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            //Configure Notification Channel
            notificationChannel.setLightColor(Color.GRAY);
            notificationChannel.enableLights(true);
            notificationChannel.setDescription(channelName);
            // The ALERT channel always gets its alert sound, since a channel keeps the sound it
            // was created with.
            if (okToPlay  ||  channelId.equals("ALERT"))
                notificationChannel.setSound(defaultSoundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            else
            {
                /* Clear sound completely for channel (Android 8+) */
                Log.i(TAG, "Using empty audio");
                notificationChannel.setSound(null, null);
            }
            // Calling createNotificationChannel for an ID that already exists only updates its
            // name and description. The sound set above takes effect only on first creation.
            if (notificationManager2 != null)
                notificationManager2.createNotificationChannel(notificationChannel);
        }

        /* Paused notifications get their own ID, all others share ID 0 */
        int nID = 0;
        // Notifications with the same ID replace each other. A pause notice stays beside the
        // latest other message, while all other messages overwrite one another.
        if (messageId.equals("PUSH_PAUSED_AT")) nID = 4017;

        notificationManager.notify(nID /* ID of notification */, notificationBuilder.build());
    }

}
