/*
 * After the device boots, this receiver recreates the alarms from stored dates, because
 * AlarmManager alarms do not survive a reboot. The daily alarm is restored with
 * setNotificationType(true) and the one-off alarm with false, and each is skipped when its stored
 * date is null.
 */
package pl.tallatix.mwd.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import pl.tallatix.mwd.MWDApplication;

public class AutoStart extends BroadcastReceiver {
    Alarm alarm;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            Date dateForPrayerNot = MWDApplication.getDateForPrayerNotification(context);
            if (dateForPrayerNot != null) {
                alarm = new Alarm();
                alarm.setNotificationType(true);
                alarm.SetAlarm(context, dateForPrayerNot);
            }

            Date dateForPrayerDayNot = MWDApplication.getDateForPrayerDayNotification(context);
            if (dateForPrayerDayNot != null) {
                alarm = new Alarm();
                alarm.setNotificationType(false);
                alarm.SetAlarm(context, dateForPrayerDayNot);
            }
        }

    }
}
