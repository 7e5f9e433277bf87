/*
 * Schedules exact-time broadcasts to itself through AlarmManager. When one arrives, it shows a
 * toast and posts a notification that opens DayActivity. setNotificationType chooses between a
 * daily repeating alarm and a one-off alarm by fixing the request code and the PendingIntent flag;
 * SetAlarm and CancelAlarm both read those fields, so it must be called on the instance first. The
 * mode travels inside the broadcast as a boolean extra, because onReceive runs on an instance the
 * system creates, whose fields are unset.
 */
package pl.tallatix.mwd.reciver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Date;

import pl.tallatix.mwd.R;
import pl.tallatix.mwd.activity.DayActivity;
import pl.tallatix.mwd.util.NotificationUtil;

public class Alarm extends BroadcastReceiver {

    private static final int ALARM_NOTIFICATION_DAY_ID = 334;
    private static final int ALARM_NOTIFICATION_ID = 335;
    private String key = "every_day_key";
    private boolean everyDay;
    /**
     * Request code 1 is used for daily alarms and 2 for one-off alarms, so the two kinds get
     * separate PendingIntents and can be scheduled or cancelled independently. It stays 0 until
     * setNotificationType runs.
     */
    private int requestCode;
    private int pendingIntentFlag;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    public void setNotificationType(boolean everyDay) {
        this.everyDay = everyDay;
        if (this.everyDay) {
            this.requestCode = 1;
            this.pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            this.requestCode = 2;
            this.pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to false, which selects the one-off mode.
        boolean everyDay = intent.getBooleanExtra(key, false);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running from acquire to release while the toast and
        // notification are built.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        Toast.makeText(context, context.getString(R.string.notification_for_pray), Toast.LENGTH_LONG).show();
        initNotification(context, everyDay);
        wl.release();
    }

    public void SetAlarm(Context context, Date dateTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Alarm.class);
        intent.putExtra(key, this.everyDay);
        if (this.everyDay) {
            PendingIntent pi = PendingIntent.getBroadcast(context, this.requestCode, intent, this.pendingIntentFlag);
            // Fires first at dateTime and then every INTERVAL_DAY. RTC_WAKEUP wakes the device if
            // it is asleep.
            am.setRepeating(AlarmManager.RTC_WAKEUP, dateTime.getTime(), AlarmManager.INTERVAL_DAY, pi);
        } else {
            PendingIntent pi = PendingIntent.getBroadcast(context, this.requestCode, intent, this.pendingIntentFlag);
            am.set(AlarmManager.RTC_WAKEUP, dateTime.getTime(), pi);
        }
    }

    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        // Rebuilds a PendingIntent with the same component and request code that SetAlarm used.
        // AlarmManager matches alarms on these and ignores extras, which is why the extra can be
        // left out here.
        PendingIntent sender = PendingIntent.getBroadcast(context, this.requestCode, intent, this.pendingIntentFlag);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void initNotification(Context context, boolean forPrayer) {
        this.setNotificationType(forPrayer);
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context, NotificationUtil.CHANNEL_ID);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(context.getResources().getString(R.string.notifications));
        mBuilder.setTicker(context.getResources().getString(R.string.notifications));
        mBuilder.setContentText(context.getString(R.string.notification_for_pray));
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        Intent intent = new Intent(context, DayActivity.class);
        PendingIntent contIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contIntent);
        // True (the daily alarm) posts under id 335 and false under 334, so one of each kind can
        // be visible together, and a repeat of the same kind replaces the earlier notification.
        if (forPrayer) {
            NotificationUtil.notifyNotification(context, ALARM_NOTIFICATION_ID, mBuilder);
        } else {
            NotificationUtil.notifyNotification(context, ALARM_NOTIFICATION_DAY_ID, mBuilder);
        }
    }
}
