/*
 * Sets up logging, the SQLite schema and its upgrade path, connectivity and analytics at process
 * start, and offers static helpers over one shared SharedPreferences instance. The static getters
 * and setters read and write notification times, download options, the calendar range and
 * auto-clear settings. Setters compare with the stored value and write only on change, each write
 * being a synchronous commit. Some helpers use the static prefs or connManager without loading
 * them first, so they depend on onCreate, or an earlier helper call, having set those fields.
 */
package pl.tallatix.mwd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import pl.tallatix.mwd.db.DatabaseUpdaterImpl;
import pl.tallatix.mwd.model.ActionStepTable;
import pl.tallatix.mwd.model.ActionTable;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.model.MWDWeekUpdateDateTable;
import pl.tallatix.mwd.util.StorageUtil;
import pl.renvivo.android.model.DataUpdater;
import pl.renvivo.android.model.DatabaseManager;
import pl.renvivo.android.model.DatabaseTable;

public class MWDApplication extends Application {

    /**
     * Passed to DatabaseManager.init together with the upgrade callback below, whose newVersion ==
     * 3 branch is compared against these version numbers.
     */
    private static final int DATA_BASE_VERSION = 5;

    /**
     * The tables whose definition queries run on every start in onCreate and which the version 3
     * upgrade drops and recreates, in this order.
     */
    private DatabaseTable[] tables = {MWDDataTable.getInstance(), MWDWeekUpdateDateTable.getInstance(),
            ActionStepTable.getInstance(), ActionTable.getInstance()};

    private static final String PREF_NAME = "pl.tallatix.mwd_prefs";
    private static final String PRAYER_NOTIFICATION_KEY = "prayer_notification";
    private static final String PRAYER_DAY_NOTIFICATION = "prayer_notification_day";
    private static final String DOWNLOAD_NOTIFICATION_KEY = "download_notification";
    private static final String MIN_DATE_RANGE = "min_date_rage";
    private static final String MAX_DATE_RANGE = "max_date_rage";

    public static final String CLEAR_START_DATE = "start_date";
    private static final String CLEAR_DATA_AFTER_DAYS_AUTO = "clear_data_auto";
    private static final String CLEAR_ALL = "clear_all";
    private static final String CLEAR_OLDER_THEN = "clear_older_then";
    private static final String CLEAR_LAST = "clear_last";
    private static final String CLEAR_FAVOURITES = "clear_favourites";
    private static final String SHOW_SPLASH = "show_splash";
    private static final String ONLY_WIFI_ENABLE = "wifi_enable";
    private static final String DOWNLOAD_TO_SD_ENABLE = "download_to_sd";
    private static final String DOWNLOAD_MUSIC_PATH = "download_music_path";
    private static final String DOWNLOAD_MUSIC_EXTERNAL_PATH = "download_music_external_path";
    private static final String DAY_ACTIVITY_START_FIRST = "day_activity_start_first";

    public static String calendarDate;

    public static Date todayCalendar;

    /**
     * Null until getPrefIfNeeded runs; getBooleanFromPrefs and getStringFromPrefs read it without
     * loading it.
     */
    private static SharedPreferences prefs;
    /**
     * Set only in onCreate; checkIfCanDownload uses it without a null check.
     */
    private static ConnectivityManager connManager;
    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    /**
     * Returns 0 for an absent key, and callers such as the prayer date getters read 0 as "not
     * set".
     */
    public static long getValueFromPrefs(final Context context, String key) {
        getPrefIfNeeded(context);
        return prefs.getLong(key, 0);
    }

    public static void setValuesPrayerNotification(final Context context, long value) {
        getPrefIfNeeded(context);
        setValueToPrefs(context, PRAYER_NOTIFICATION_KEY, value);
    }

    public static void setValuesPrayerDayNotification(final Context context, long value) {
        getPrefIfNeeded(context);
        setValueToPrefs(context, PRAYER_DAY_NOTIFICATION, value);
    }

    public static void setStartingActivityForDayActivity(Context context, boolean isDay) {
        getPrefIfNeeded(context);
        setBooleanToPrefs(context, DAY_ACTIVITY_START_FIRST, isDay);
    }

    public static boolean checkIfStartDayActivityFirst(Context context) {
        getPrefIfNeeded(context);
        return getBooleanFromPrefs(context, DAY_ACTIVITY_START_FIRST);
    }

    /**
     * A stored 0 maps to null, so an unset notification gives null rather than a Date at the
     * epoch.
     */
    public static Date getDateForPrayerDayNotification(Context context) {
        getPrefIfNeeded(context);
        long settings_day_notification = checkPrayerDayNotifcation(context);
        Date settingsTime = null;
        if (settings_day_notification != 0) {
            settingsTime = new Date(settings_day_notification);
        }
        return settingsTime;
    }

    public static Date getDateForPrayerNotification(Context context) {
        getPrefIfNeeded(context);
        long settings_prayer_notification = checkPrayerNotification(context);
        Date settingsTime = null;
        if (settings_prayer_notification != 0) {
            settingsTime = new Date(settings_prayer_notification);
        }
        return settingsTime;
    }

    /**
     * Does not call getPrefIfNeeded, so prefs must already be loaded.
     */
    public static boolean getIfOnlyWifiEnable(final Context context) {
        return getBooleanFromPrefs(context, ONLY_WIFI_ENABLE);
    }

    public static void setIfOnlyWifiEnable(final Context context, final boolean value) {
        getPrefIfNeeded(context);
        setBooleanToPrefs(context, ONLY_WIFI_ENABLE, value);
    }

    public static boolean getDownloadToSDCardEnable(final Context context) {
        return getBooleanFromPrefs(context, DOWNLOAD_TO_SD_ENABLE);
    }

    public static void setDownloadToSDCardEnable(final Context context, final boolean value) {
        getPrefIfNeeded(context);
        setBooleanToPrefs(context, DOWNLOAD_TO_SD_ENABLE, value);
    }

    /**
     * The key depends on whether an external SD card is available, so each storage location keeps
     * its own path; when unset, the relative path "mwd_music" is used.
     */
    public static File getDownloadMusicDirectory(Context context) {
        String key = StorageUtil.availableExternalSDCard(context) ? DOWNLOAD_MUSIC_EXTERNAL_PATH : DOWNLOAD_MUSIC_PATH;
        String value = getStringFromPrefs(context, key, "mwd_music");
        return new File(value);
    }

    /**
     * Uses the same key choice as getDownloadMusicDirectory, so the path is saved for whichever
     * storage is available at call time.
     */
    public static void setDownloadMusicPath(final Context context, final String path) {
        getPrefIfNeeded(context);
        String key = StorageUtil.availableExternalSDCard(context) ? DOWNLOAD_MUSIC_EXTERNAL_PATH : DOWNLOAD_MUSIC_PATH;
        setStringToPrefs(context, key, path);
    }

    public static void setMinMaxDateRange(Context context, long start, long end) {
        getPrefIfNeeded(context);
        setValueToPrefs(context, MIN_DATE_RANGE, start);
        setValueToPrefs(context, MAX_DATE_RANGE, end);
    }

    /**
     * When the Wi-Fi-only option is off, returns true without checking any network.
     */
    public static boolean checkIfCanDownload(final Context context) {
        if (getIfOnlyWifiEnable(context)) {
            // getNetworkInfo can return null, for example on a device without Wi-Fi, which counts
            // as not connected.
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo != null && wifiInfo.isConnected();
        }
        return true;
    }

    /**
     * Only the day of year changes; year and time of day stay, so 15 March 14:30 becomes 1 January
     * 14:30 of the same year.
     */
    public static long getFirstDayOfYear(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);

        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    /**
     * getActualMaximum gives 366 in a leap year and 365 otherwise, so 15 March 2024 becomes 31
     * December 2024 with the same time of day.
     */
    public static long getLastDayOfYear(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);

        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        return cal.getTimeInMillis();
    }

    /**
     * With no stored minimum the value is 0 ms, which lands on 1 January 1970, or of 1969 in time
     * zones west of UTC.
     */
    public static long getMinCalendarRange(Context context) {
        getPrefIfNeeded(context);
        return getFirstDayOfYear(getValueFromPrefs(context, MIN_DATE_RANGE));
    }

    public static long getMaxCalendarRange(Context context) {
        getPrefIfNeeded(context);
        return getLastDayOfYear(getValueFromPrefs(context, MAX_DATE_RANGE));
    }

    /**
     * @return [the option id value, the selected value value]
     */
    public static int[] getSelectedClearOption(Context context) {
        // Options are checked in a fixed order: clear-all, then older-than, then last, and the
        // first positive one wins; for example CLEAR_ALL 0 and CLEAR_OLDER_THEN 7 give [1, 7], and
        // no positive option gives [-1, -1].
        int[] selectedValue = new int[2];

        int selectedClearAll = getIntFromPrefs(context, CLEAR_ALL);
        if (selectedClearAll > 0) {
            selectedValue[0] = 0;
            // Reads the same key again, giving the value already held in selectedClearAll.
            selectedValue[1] = getIntFromPrefs(context, CLEAR_ALL);
        } else {
            int selectedClearOlderThen = getIntFromPrefs(context, CLEAR_OLDER_THEN);
            if (selectedClearOlderThen > 0) {
                selectedValue[0] = 1;
                selectedValue[1] = selectedClearOlderThen;
            } else {
                int selectedClearLast = getIntFromPrefs(context, CLEAR_LAST);
                if (selectedClearLast > 0) {
                    selectedValue[0] = 2;
                    selectedValue[1] = selectedClearLast;
                } else {
                    selectedValue[0] = -1;
                    selectedValue[1] = -1;
                }
            }

        }
        return selectedValue;
    }

    public static boolean isClearFavouritesCheck(Context context) {
        return getBooleanFromPrefs(context, CLEAR_FAVOURITES);
    }

    public static int getDayAutoRefreshDayCount(Context context) {
        return getIntFromPrefs(context, CLEAR_DATA_AFTER_DAYS_AUTO);
    }

    /**
     * Works only when the interval changes, so saving the same interval again keeps the existing
     * start time.
     */
    private static void setIntAndTimeStampForAutoClear(Context context, int value) {
        int interval = getIntFromPrefs(context, CLEAR_DATA_AFTER_DAYS_AUTO);
        if (interval != value) {
            // An interval of 0 stores 0 as the start time; any other interval stores the current
            // time.
            long currentDate = value == 0 ? value : System.currentTimeMillis();
            // prefs is already loaded here because getIntFromPrefs called getPrefIfNeeded; the two
            // values are written in separate commits.
            prefs.edit().putLong(CLEAR_START_DATE, currentDate).commit();
            prefs.edit().putInt(CLEAR_DATA_AFTER_DAYS_AUTO, value).commit();
        }
    }

    public static long getTimeRefresh(Context context) {
        getPrefIfNeeded(context);
        return prefs.getLong(CLEAR_START_DATE, 0);
    }

    /**
     * The interval goes through setIntAndTimeStampForAutoClear so its start time resets only on
     * change; the three clear options are stored independently and getSelectedClearOption applies
     * their precedence.
     */
    public static void setClearAutoData(Context context, int interval, int clearAll, int clearBefore,
                                        int clearLast, boolean clearFavourites) {
        getPrefIfNeeded(context);
        setIntAndTimeStampForAutoClear(context, interval);
        setIntToPrefs(context, CLEAR_ALL, clearAll);
        setIntToPrefs(context, CLEAR_OLDER_THEN, clearBefore);
        setIntToPrefs(context, CLEAR_LAST, clearLast);
        setBooleanToPrefs(context, CLEAR_FAVOURITES, clearFavourites);
    }

    public static int getDownloadNotificationDayCount(final Context context) {
        getPrefIfNeeded(context);
        return getIntFromPrefs(context, DOWNLOAD_NOTIFICATION_KEY);
    }

    public static void setDownloadNotificationDayCount(final Context context, final int value) {
        getPrefIfNeeded(context);
        setIntToPrefs(context, DOWNLOAD_NOTIFICATION_KEY, value);
    }

    /**
     * Writes only when the value differs from the stored one, read with its default of true.
     */
    public static void setShowSplash(final Context context, final boolean value) {
        getPrefIfNeeded(context);
        if (checkIfShowSplash(context) != value) {
            prefs.edit().putBoolean(SHOW_SPLASH, value).commit();
        }
    }

    public static boolean checkIfShowSplash(final Context context) {
        getPrefIfNeeded(context);
        // Defaults to true, so the splash shows until it is set to false.
        return prefs.getBoolean(SHOW_SPLASH, true);
    }

    /**
     * Because absent keys read as 0, writing 0 to an absent key stores nothing, yet later reads
     * still return 0.
     */
    private static void setIntToPrefs(final Context context, final String key, final int value) {
        if (getIntFromPrefs(context, key) != value) {
            prefs.edit().putInt(key, value).commit();
        }
    }

    public static void setBooleanToPrefs(final Context context, final String key, final boolean value) {
        if (getBooleanFromPrefs(context, key) != value) {
            prefs.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * A null value is always written, and SharedPreferences treats putString with null as removing
     * the key.
     */
    public static void setStringToPrefs(final Context context, final String key, final String value) {
        String oldValue = getStringFromPrefs(context, key, null);
        if (value == null || !value.equals(oldValue)) {
            prefs.edit().putString(key, value).commit();
        }
    }

    public static boolean getBooleanFromPrefs(final Context context, final String key) {
        return prefs.getBoolean(key, false);
    }

    public static String getStringFromPrefs(Context context, String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static int getIntFromPrefs(Context context, String key) {
        getPrefIfNeeded(context);
        return prefs.getInt(key, 0);
    }

    public static long checkPrayerDayNotifcation(final Context context) {
        getPrefIfNeeded(context);
        return getValueFromPrefs(context, PRAYER_DAY_NOTIFICATION);
    }

    public static long checkPrayerNotification(final Context context) {
        getPrefIfNeeded(context);
        return getValueFromPrefs(context, PRAYER_NOTIFICATION_KEY);
    }

    public static void setValueToPrefs(final Context context, String key, long value) {
        getPrefIfNeeded(context);
        long oldValue = getValueFromPrefs(context, key);
        if (oldValue != value) {
            prefs.edit().putLong(key, value).commit();
        }
    }

    /**
     * The first context seen fixes the static instance for the life of the process.
     */
    protected static void getPrefIfNeeded(final Context context) {
        // The first call loads the private preferences file; later calls do nothing.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Gives every log line the "MWD" tag.
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .tag("MWD")
                .build();

        // isLoggable returns false for every priority and tag, so this adapter prints no messages.
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });

        // The anonymous DataUpdater carries the upgrade steps that DatabaseManager is given along
        // with the table list and version.
        DatabaseManager.init(this, tables, DATA_BASE_VERSION, new DataUpdater() {
            @Override
            protected void callOnUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Upgrading to version 3 drops and recreates every table and wipes all
                // preferences, so stored data and settings reset before the general updater runs.
                if (newVersion == 3) {
                    for (DatabaseTable table : tables) {
                        db.execSQL(table.getDropQuery());
                        db.execSQL(table.getDefinitionQuery());
                    }
                    // prefs may still be null while the database is being set up, so it is loaded
                    // from the application context before clearing.
                    getPrefIfNeeded(getApplicationContext());
                    prefs.edit().clear().commit();
                }
                // Every upgrade, including the version 3 case, then passes the database and both
                // versions to a DatabaseUpdaterImpl built from this table list.
                DatabaseUpdaterImpl.fromTableArray(new DatabaseTable[]{
                        ActionStepTable.getInstance(), MWDDataTable.getInstance(),
                        MWDWeekUpdateDateTable.getInstance(), ActionStepTable.getInstance(),
                        ActionTable.getInstance(), MWDDataTable.getInstance(),
                        ActionStepTable.getInstance(), ActionStepTable.getInstance(),
                        ActionTable.getInstance()}).callOnUpdate(db, oldVersion, newVersion);
            }
        });

        // Runs each table's definition query on every start; it must follow DatabaseManager.init
        // so getDatabase returns the set-up database.
        for (DatabaseTable table : tables) {
            DatabaseManager.getDatabase().execSQL(table.getDefinitionQuery());
        }

        // Loads prefs and the connectivity service before any activity uses the static helpers.
        getPrefIfNeeded(this);
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // sAnalytics must be set here before getDefaultTracker is called, because that method uses
        // it without a null check.
        sAnalytics = GoogleAnalytics.getInstance(this);
    }

    /**
     * synchronized so callers on different threads share one Tracker, created on the first call
     * from the R.xml.global_tracker configuration.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }
}
