/*
 * Turns incoming Firebase messages into one of two actions. A data message with a non-empty "text"
 * entry becomes a system notification that opens LoadingActivity when tapped. Any other message,
 * including a null one or one without data, starts DataService instead.
 */
package at.rma.digital.Bezirkszeitung.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import at.rma.digital.Bezirkszeitung.LoadingActivity;
import at.rma.digital.Bezirkszeitung.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class BezirkszeitungFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MessagingService", "Push Received");
        // The "text" value must be present and non-empty; a message that carries only other keys
        // falls through to the DataService branch.
        if (remoteMessage != null && remoteMessage.getData() != null && remoteMessage.getData().containsKey("text")
                && remoteMessage.getData().get("text").length() > 0) {

            String message = remoteMessage.getData().get("text");

            Log.d("MessagingService", "Displaying Push with message: "+message);

            Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
            // FLAG_ONE_SHOT lets this PendingIntent fire only once, so each notification gets its
            // own request code. Tapping always opens LoadingActivity.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

            //Show Notification
            NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(getApplicationContext())
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getBaseContext().getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.bzGreen));

            // The builder above uses default sound and vibration and auto-cancels on tap. It uses
            // the app name as title and sets BigTextStyle, so a message longer than one line can
            // be expanded and read in full.
            Notification notification = builder.build();

            // The id comes from the current time, so notifications posted at different moments
            // usually get different ids and stay side by side instead of replacing one another.
            NotificationManagerCompat.from(getApplicationContext()).notify((int) System.currentTimeMillis() / 1000, notification);

        } else {
            Log.d("MessagingService", "Starting Service...");
            // Messages without usable text show nothing and start a background refresh through
            // DataService instead.
            Intent intent = new Intent(getApplicationContext(), DataService.class);
            getApplicationContext().startService(intent);
        }
    }
}
