/*
 * Tests SettingsActivity: downloading a range of audio files, the Wi-Fi only, SD card and download
 * folder settings, prayer notification alarms, start-up options, and clearing stored files. setUp
 * points MWDApplication's private static prefs at the current application's preferences, grants
 * storage permission, mounts external storage and empties the day tables. Each setting is changed
 * by clicking views, and a fresh activity from open then shows that the value was kept. until and
 * awaitService poll in real time while idling the main looper, for work that finishes after a
 * click.
 */
package pl.tallatix.mwd.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.media.FileDownloadService;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.model.MWDWeekUpdateDateTable;
import pl.tallatix.mwd.util.StorageUtil;
import pl.tallatix.mwd.util.directory.DirectoryChooserActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    /**
     * The directory chooser's request intent, kept so the chooser's result can be handed back to
     * the activity under it.
     */
    private Intent pick;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field prefs = MWDApplication.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, app.getSharedPreferences("pl.tallatix.mwd_prefs", 0));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MWDDataTable.getInstance().deleteAll();
        MWDWeekUpdateDateTable.getInstance().deleteAll();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void downloadsARangeByDayCountOrByPickedDates() throws Exception {
        TestServer.start();
        SettingsActivity s = open().get();
        LocalDate today = LocalDate.now();
        ((EditText) s.findViewById(R.id.day_count_et)).setText("");
        // With the day count field empty, the request covers today and the seven following days,
        // eight files in all.
        s.findViewById(R.id.download_button).performClick();
        Intent service = awaitService();
        String[] files = service.getStringArrayExtra("files");
        assertArrayEquals(audioFiles(today, 7), files);

        // The service is started by hand; each file must reach 844 bytes, the 44-byte header plus
        // 800 samples of TestServer's WAV.
        Robolectric.buildService(FileDownloadService.class, service).create().startCommand(0, 1);
        File dir = StorageUtil.getMusicFilesStorageDirectory(app);
        for (String f : files) until(() -> new File(dir, f).length() == 844);

        // With from today-3 to today-1 picked, the request lists three files, today-3 through
        // today-1.
        s.findViewById(R.id.from_to_radio_button).performClick();
        pickDate(s, R.id.from_et, today.minusDays(3));
        pickDate(s, R.id.to_et, today.minusDays(1));
        s.findViewById(R.id.download_button).performClick();
        assertArrayEquals(audioFiles(today.minusDays(3), 2), awaitService().getStringArrayExtra("files"));
    }

    @Test
    public void wifiOnlySdCardAndChosenFolderAreKept() throws Exception {
        TestServer.start();
        // Reports the Wi-Fi network as disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SettingsActivity s = open().get();
        // With Wi-Fi only checked and no Wi-Fi, the download shows a dialog that closes without
        // starting a service or storing days.
        s.findViewById(R.id.network_wifi_checkbox).performClick();
        s.findViewById(R.id.download_button).performClick();
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, MWDDataTable.getInstance().getCount());
        s.findViewById(R.id.save_to_sd_checkbox).performClick();

        // The chooser opens in the music storage directory, and "mine" is created under it.
        File start = StorageUtil.getMusicFilesStorageDirectory(app), mine = new File(start, "mine");
        DirectoryChooserActivity c = chooser(s);
        TextView path = c.findViewById(R.id.directory_chooser_path);
        assertEquals(start.getPath(), path.getText().toString());
        c.findViewById(R.id.directory_chooser_new_folder).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("mine");
        // Confirming the name creates the folder and moves the chooser into it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mine.getPath(), path.getText().toString());
        // Up returns to the start folder, where item 0 of the list is mine, as the result below
        // shows.
        c.findViewById(R.id.directory_chooser_up).performClick();
        assertEquals(start.getPath(), path.getText().toString());
        shadowOf((ListView) c.findViewById(R.id.directory_chooser_list)).performItemClick(0);
        c.findViewById(R.id.directory_chooser_confirm).performClick();
        EditText folder = s.findViewById(R.id.download_path_edittext);
        // Robolectric does not pass results between activities by itself, so the chooser's result
        // code and intent are delivered under the saved pick intent.
        shadowOf(s).receiveResult(pick, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(mine.getPath(), folder.getText().toString());

        c = chooser(s);
        // Cancel finishes the chooser, and delivering its result leaves the folder field
        // unchanged.
        c.findViewById(R.id.directory_chooser_cancel).performClick();
        assertTrue(c.isFinishing());
        shadowOf(s).receiveResult(pick, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(mine.getPath(), folder.getText().toString());

        // A new activity must read all three settings back.
        s = open().get();
        assertTrue(((CheckBox) s.findViewById(R.id.network_wifi_checkbox)).isChecked());
        assertTrue(((CheckBox) s.findViewById(R.id.save_to_sd_checkbox)).isChecked());
        assertEquals(mine.getPath(), ((EditText) s.findViewById(R.id.download_path_edittext)).getText().toString());
    }

    @Test
    public void notificationBoxesArmForTheirFieldsAndAreKept() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        SettingsActivity s = open().get();
        // Checking the daily box stores a time, shown in the field as H:mm, and arms an alarm that
        // repeats daily.
        s.findViewById(R.id.pray_notification_checkbox).performClick();
        long daily = MWDApplication.checkPrayerNotification(app);
        assertEquals(text(s, R.id.pray_notification_et), new SimpleDateFormat("H:mm").format(new Date(daily)));
        // The repeating alarm fires at the stored time plus one day, within 1000 ms.
        assertEquals(daily + AlarmManager.INTERVAL_DAY, alarm(alarms, true).triggerAtTime, 1000);
        // The time field opens its picker on touch down, not on click.
        touch(s, R.id.pray_notification_et);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 7:05 and confirms the way the OK button would.
        t.updateTime(7, 5);
        t.onClick(t, DialogInterface.BUTTON_POSITIVE);
        assertEquals("7:05", text(s, R.id.pray_notification_et));

        // The one-day box arms a non-repeating alarm matching the day and time fields, and picking
        // a date two days ahead moves it.
        s.findViewById(R.id.pray_notification_day_checkbox).performClick();
        assertOneDayAlarm(s, alarms);
        pickDate(s, R.id.pray_notification_day_et, LocalDate.now().plusDays(2));
        assertOneDayAlarm(s, alarms);

        ((EditText) s.findViewById(R.id.day_count_et)).setText("9");
        // Checking the before-end box makes the stored count 5 while the day count field holds 9;
        // the 4 typed next is read back by a new activity.
        s.findViewById(R.id.pray_notification_before_end_of_file).performClick();
        assertEquals(5, MWDApplication.getDownloadNotificationDayCount(app));
        ((EditText) s.findViewById(R.id.pray_notification_before_end_et)).setText("4");

        // Saves the shown day fields to compare with those of a new activity.
        String day = text(s, R.id.pray_notification_day_et), dayTime = text(s, R.id.pray_notification_day_time_et);
        s = open().get();
        assertEquals("7:05", text(s, R.id.pray_notification_et));
        assertEquals(day, text(s, R.id.pray_notification_day_et));
        assertEquals(dayTime, text(s, R.id.pray_notification_day_time_et));
        assertEquals("4", text(s, R.id.pray_notification_before_end_et));
        assertEquals(4, MWDApplication.getDownloadNotificationDayCount(app));
        assertTrue(((CheckBox) s.findViewById(R.id.pray_notification_day_checkbox)).isChecked());

        // Unchecking both boxes cancels every alarm and resets both stored times to 0.
        s.findViewById(R.id.pray_notification_checkbox).performClick();
        s.findViewById(R.id.pray_notification_day_checkbox).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, MWDApplication.checkPrayerNotification(app));
        assertEquals(0, MWDApplication.checkPrayerDayNotifcation(app));
    }

    @Test
    public void startUpOptionsAndVersion() {
        SettingsActivity s = open().get();
        assertEquals(s.getString(R.string.app_version, "1.9.6"), text(s, R.id.app_version_tv));
        // Showing the splash is the default; choosing day-first clears it, and choosing splash
        // again clears day-first.
        assertTrue(((RadioButton) s.findViewById(R.id.show_splash_checkbox)).isChecked());
        s.findViewById(R.id.start_day_activity_first).performClick();
        assertFalse(MWDApplication.checkIfShowSplash(app));
        assertTrue(MWDApplication.checkIfStartDayActivityFirst(app));
        s = open().get();
        assertTrue(((RadioButton) s.findViewById(R.id.start_day_activity_first)).isChecked());
        s.findViewById(R.id.show_splash_checkbox).performClick();
        assertTrue(MWDApplication.checkIfShowSplash(app));
        assertFalse(MWDApplication.checkIfStartDayActivityFirst(app));
    }

    @Test
    public void clearsNowByModeAndKeepsAutomaticClearOnPause() throws Exception {
        LocalDate today = LocalDate.now();
        // Eight days from today-7 to today, with uid equal to the offset and only today-6 a
        // favourite, each given an empty audio file.
        for (int i = -7; i <= 0; i++) {
            MWDData d = new MWDData();
            String date = today.plusDays(i).toString();
            d.setValue(MWDData.UDID, "" + i);
            d.setValue(MWDData.DATE_START_NT, date);
            d.setValue(MWDData.AUDIO_FILE, TestServer.audioFile(date));
            d.setValue(MWDData.FAVORITES, i == -6 ? "1" : "0");
            d.replace();
            assertTrue(d.getAudioFile(app).createNewFile());
        }
        ActivityController<SettingsActivity> ctl = open();
        SettingsActivity s = ctl.get();
        // With the default count, the older-than mode removes only offsets -7 and -5, leaving the
        // favourite -6.
        s.findViewById(R.id.clear_older_then_data_radio).performClick();
        s.findViewById(R.id.clear_button).performClick();
        assertEquals(s.getString(R.string.files_deleted), ShadowToast.getTextOfLatestToast());
        assertFiles(today, "-7", "-5");
        // The last-data mode then removes -2, -1 and 0.
        s.findViewById(R.id.clear_last_data_radio).performClick();
        s.findViewById(R.id.clear_button).performClick();
        assertFiles(today, "-7", "-5", "-2", "-1", "0");
        // Clear all with the favourites box removes -6 and every remaining file.
        s.findViewById(R.id.clear_all_radio).performClick();
        s.findViewById(R.id.clear_favourites).performClick();
        s.findViewById(R.id.clear_button).performClick();
        assertFiles(today, "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0");

        // Typing 4, then ticking automatic and typing 2, shows that pause stores the value typed
        // last.
        s.findViewById(R.id.clear_last_data_radio).performClick();
        ((EditText) s.findViewById(R.id.clear_last_data_et)).setText("4");
        ((EditText) s.findViewById(R.id.clear_automatic_et)).setText("6");
        s.findViewById(R.id.clear_automatic_cheackbox).performClick();
        ((EditText) s.findViewById(R.id.clear_last_data_et)).setText("2");
        ctl.pause();
        assertArrayEquals(new int[]{2, 2}, MWDApplication.getSelectedClearOption(app));
        // The automatic clear count is the 6 typed before the box was ticked.
        assertEquals(6, MWDApplication.getDayAutoRefreshDayCount(app));
        s = open().get();
        assertTrue(((RadioButton) s.findViewById(R.id.clear_last_data_radio)).isChecked());
        assertEquals("2", text(s, R.id.clear_last_data_et));
        assertTrue(((CheckBox) s.findViewById(R.id.clear_automatic_cheackbox)).isChecked());
        // The favourites box ticked earlier is kept too.
        assertTrue(((CheckBox) s.findViewById(R.id.clear_favourites)).isChecked());
    }

    private ActivityController<SettingsActivity> open() {
        // setup runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private DirectoryChooserActivity chooser(SettingsActivity s) {
        s.findViewById(R.id.change_download_path_button).performClick();
        // Keeps the request intent so the chooser's result can be delivered later.
        pick = shadowOf(s).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DirectoryChooserActivity.class, pick).setup().get();
    }

    /** Days whose file is deleted are named by offset from today; the others must still have theirs. */
    private void assertFiles(LocalDate today, String... deleted) {
        // Checks each offset from -7 to 0: a file must exist exactly when its offset is not
        // listed, so with "-7" and "-5" the file for -6 must remain.
        for (int i = -7; i <= 0; i++) {
            File f = StorageUtil.getFileForFileName(app, TestServer.audioFile(today.plusDays(i).toString()));
            assertEquals("day " + i, !Arrays.asList(deleted).contains("" + i), f.exists());
        }
    }

    private void assertOneDayAlarm(SettingsActivity s, ShadowAlarmManager alarms) {
        long at = MWDApplication.checkPrayerDayNotifcation(app);
        // The two fields' texts, joined with nothing between them, must equal the stored time
        // formatted as d-M-yyyy H:mm.
        assertEquals(text(s, R.id.pray_notification_day_et) + text(s, R.id.pray_notification_day_time_et),
                new SimpleDateFormat("d-M-yyyy H:mm").format(new Date(at)));
        assertEquals(at, alarm(alarms, false).triggerAtTime, 1000);
    }

    private static ScheduledAlarm alarm(ShadowAlarmManager alarms, boolean daily) {
        // Returns the first alarm whose repeat interval is one day when daily is true, or is not
        // when it is false.
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if ((a.interval == AlarmManager.INTERVAL_DAY) == daily) return a;
        throw new AssertionError("no alarm");
    }

    private static String[] audioFiles(LocalDate from, int days) {
        // Both ends are included, so from today with 7 gives eight names.
        String[] names = new String[days + 1];
        for (int i = 0; i <= days; i++) names[i] = TestServer.audioFile(from.plusDays(i).toString());
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void touch(Activity a, int id) {
        // A bare ACTION_DOWN at 0,0, since the date and time fields open their pickers on touch.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void pickDate(Activity a, int id, LocalDate date) {
        touch(a, id);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based while LocalDate's are 1-based.
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // onClick with BUTTON_POSITIVE runs the dialog's date callback as the OK button would.
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
    }

    private Intent awaitService() throws InterruptedException {
        // peek leaves the intent queued, so getNextStartedService can still take it.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, about 20 s of real sleep; idle runs only tasks already due and does
        // not move the looper clock.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
