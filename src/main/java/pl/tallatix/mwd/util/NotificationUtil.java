/*
 * Posts notifications built elsewhere under a caller-chosen id. On Android 8.0 (API 26) and later
 * it first makes sure the app's single notification channel is registered, since without a channel
 * those versions do not show the notification.
 */
package pl.tallatix.mwd.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import pl.tallatix.mwd.R;

public class NotificationUtil {

    /**
     * Builders passed to notifyNotification must be created with this id, as Alarm does, so that
     * their notifications land in the channel registered here.
     */
    public static final String CHANNEL_ID = "MWD_NOTIFICATION_CHANNEL";

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context){
        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public static void notifyNotification(Context context, int notificationId, NotificationCompat.Builder notificationBuilder){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This runs on every call. Registering an existing channel id again keeps that channel
            // and its current importance, so repeated calls leave it unchanged.
            createNotificationChannel(context);
        }

        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
