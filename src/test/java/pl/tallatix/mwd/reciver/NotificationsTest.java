/*
 * Robolectric tests of prayer alarms and the home screen's storage checks: fired alarms post a
 * notification that opens DayActivity, a boot broadcast rearms both stored alarms, and starting
 * HomeActivity warns of missing audio files and deletes old ones when due. setUp writes a fresh
 * SharedPreferences into MWDApplication's static prefs field, so the app's settings and the test's
 * direct edits use the same instance, and it empties the shared data table. Each test reads alarms
 * and notifications through the shadows kept in fields.
 */
package pl.tallatix.mwd.reciver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;

import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.activity.DayActivity;
import pl.tallatix.mwd.activity.HomeActivity;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The test edits this instance directly, so it must be the one MWDApplication reads.
        prefs = app.getSharedPreferences("pl.tallatix.mwd_prefs", 0);
        Field f = MWDApplication.class.getDeclaredField("prefs");
        f.setAccessible(true);
        // The field is static, so the target object is null.
        f.set(null, prefs);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The table is a singleton, so rows left by another test are cleared here.
        MWDDataTable.getInstance().deleteAll();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    @Test
    public void firedAlarmsPostThePrayerNotificationThatOpensTheDay() {
        // Sets one daily alarm and one single alarm, both for now.
        for (boolean daily : new boolean[]{true, false}) {
            Alarm alarm = new Alarm();
            alarm.setNotificationType(daily);
            alarm.SetAlarm(app, new Date());
        }
        // Iterates over a copy, because firing can change the scheduled list.
        for (ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        // Each fired alarm posts its own notification, so there are two.
        assertEquals(2, notifications.size());
        for (Notification n : notifications.getAllNotifications()) {
            assertEquals(app.getString(R.string.notification_for_pray), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(DayActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.notification_for_pray), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootRearmsBothStoredAlarms() {
        // The daily alarm is an hour ahead, and the single one a day later than that.
        long daily = System.currentTimeMillis() + 3600_000, once = daily + 86400_000;
        MWDApplication.setValuesPrayerNotification(app, daily);
        MWDApplication.setValuesPrayerDayNotification(app, once);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            assertEquals(a.interval == AlarmManager.INTERVAL_DAY ? daily : once, a.triggerAtTime);
    }

    @Test
    public void homeOnStartWarnsOfMissingFilesAndClearsWhenDue() throws Exception {
        LocalDate today = LocalDate.now();
        // Stores days -5 to 3 from today, with files for -5 to 2 only, so day 3's file is missing.
        for (int i = -5; i <= 3; i++) {
            MWDData d = new MWDData();
            String date = today.plusDays(i).toString();
            d.setValue(MWDData.UDID, "" + i);
            d.setValue(MWDData.DATE_START_NT, date);
            d.setValue(MWDData.AUDIO_FILE, TestServer.audioFile(date));
            d.replace();
            if (i < 3) assertTrue(d.getAudioFile(app).createNewFile());
        }
        MWDApplication.setDownloadNotificationDayCount(app, 3);
        MWDApplication.setClearAutoData(app, 1, 0, 2, 0, false);

        Robolectric.buildActivity(HomeActivity.class).setup();
        // With a look-ahead of 3 days and day 3's file missing, the home screen posts notification
        // 12345.
        assertEquals(app.getString(R.string.no_files_for_next, 3),
                notifications.getNotification(12345).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first start deletes no file.
        assertFilesFrom(today, -5);

        // With day 3's file present, the next start has nothing to warn about.
        assertTrue(StorageUtil.getFileForFileName(app, TestServer.audioFile(today.plusDays(3).toString())).createNewFile());
        app.getSystemService(NotificationManager.class).cancelAll();
        // Moving start_date two days back makes clearing due: files of days -5 to -2 are then
        // deleted and -1 onward kept.
        prefs.edit().putLong("start_date", System.currentTimeMillis() - 2 * 86400_000L).commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(notifications.getNotification(12345));
        assertFilesFrom(today, -1);
        File old = StorageUtil.getFileForFileName(app, TestServer.audioFile(today.minusDays(3).toString()));
        assertTrue(old.createNewFile());
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A file recreated straight after clearing survives the next start.
        assertTrue(old.exists());
    }

    /**
     * Checks days -5 to 2: day i's file must exist exactly when i >= first.
     */
    private void assertFilesFrom(LocalDate today, int first) {
        for (int i = -5; i < 3; i++)
            assertEquals("day " + i, i >= first, StorageUtil.getFileForFileName(app, TestServer.audioFile(today.plusDays(i).toString())).exists());
    }
}
