/*
 * Base activity that builds a shared header bar, a slide-in menu of actions and fixed screens,
 * favourite tracking and week-based data loading for its subclasses. Subclasses call setMenu after
 * setting a layout with the header ids, and must supply getMwdData so pending favourites can be
 * written on pause. Day data flows from getDataFromApiForDay through a per-week in-memory cache,
 * the local database and, when a week is more than a day old, a background API refresh that
 * reports back through OnDataLoadedFinishListener. File downloads first pass a storage permission
 * check, then hand file names to FileDownloadService.
 */
package pl.tallatix.mwd.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.media.FileDownloadService;
import pl.tallatix.mwd.model.Action;
import pl.tallatix.mwd.model.ActionStepTable;
import pl.tallatix.mwd.model.ActionTable;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.model.MWDWeekUpdateDate;
import pl.tallatix.mwd.model.MWDWeekUpdateDateTable;
import pl.tallatix.mwd.util.Uf;
import pl.tallatix.mwd.util.permission.Permission;
import pl.tallatix.mwd.util.permission.PermissionRequest;
import pl.tallatix.mwd.util.permission.PermissionsUtil;
import pl.tallatix.mwd.util.permission.UnknownPermissionRequestException;
import pl.renvivo.android.model.DatabaseRow;

@SuppressLint("NewApi")
public abstract class BasePrimaryActivity extends FragmentActivity {
    /**
     * Intent extra key that startCalendarForPlayingElement sets to true and startSettingsActivity
     * sets to false.
     */
    public static final String START_ACTIVITY_FOR_PLAING_PRAY = "start_activity_for_plaing_pray";
    /**
     * Static, so favourite dates checked in any subclass instance stay pending across activities
     * until onPause writes them to the database.
     */
    protected static List<String> favChecked = new ArrayList<>();
    protected static List<String> favDeleted = new ArrayList<>();
    /**
     * Request code shared by both storage permission requests, downloadFile and downloadFiles.
     */
    private static final int RC_READ_FILES = 1045;
    protected Tracker tracker;
    protected Map<String, String> actionIdList = new HashMap<>();
    private boolean menuShown = false;
    private static final String TAG = "PrimaryActivity";
    /**
     * Week data keyed by the week's start date string; concurrent because getDataFromBase writes
     * it from AsyncTask background threads while getDataFromApiForDay reads it on the main thread.
     */
    private Map<String, MWDData[]> tempCache = new ConcurrentHashMap<>();
    /**
     * Week start dates whose download is in flight; only touched in onPreExecute, onPostExecute
     * and on the main thread, so a plain list suffices.
     */
    private List<String> startedDownloading = new ArrayList<>();
    protected PermissionsUtil permissionsUtil;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Super is called only below HONEYCOMB, so on newer API levels the framework's default
        // view and fragment state saving is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            super.onSaveInstanceState(outState);
    }

    /**
     * Needs a layout containing the header ids used below; each icon is made visible only when its
     * flag is true, and a false flag leaves the icon's layout visibility untouched.
     */
    public void setMenu(String heading, boolean show_menu,
                        boolean show_favourites_icon, boolean show_calendar_date_icon,
                        boolean show_calendar_icon) {
        TextView heading_Text = (TextView) findViewById(R.id.menu_title);
        heading_Text.setText(heading != null ? heading : "");
        heading_Text.setTypeface(Uf.getBasicFont(this));

        // The home icon always goes to HomeActivity with CLEAR_TOP and finishes this screen,
        // whatever the flags are.
        findViewById(R.id.menu_main_icon).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startHomeActivity();
                        finish();
                    }
                });

        if (show_menu) {
            final ImageView imageViewMenu = (ImageView) findViewById(R.id.menu_icon_menu_id);
            imageViewMenu.setVisibility(View.VISIBLE);
            imageViewMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the menu and mirrors the open state in the icon's selected state,
                    // which onBackPressed and onPause reset when they close it.
                    if (!menuShown) {
                        showMenu();
                        v.setSelected(true);
                    } else {
                        hideMenu();
                        v.setSelected(false);
                    }
                }
            });
        }

        if (show_favourites_icon) {
            final ImageView imageViewFav = (ImageView) findViewById(R.id.menu_icon_favourites_id);
            imageViewFav.setVisibility(View.VISIBLE);
            imageViewFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFavouriteActivity();
                }
            });
        }
        if (show_calendar_date_icon) {
            final ImageView imageViewDay = (ImageView) findViewById(R.id.menu_icon_day_id);
            imageViewDay.setVisibility(View.VISIBLE);
            imageViewDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDayActivity();
                }
            });
        }
        if (show_calendar_icon) {
            final ImageView imageViewCalendar = (ImageView) findViewById(R.id.menu_icon_calendar_id);
            imageViewCalendar.setVisibility(View.VISIBLE);
            imageViewCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes today's rounded date, though the intent built by
                    // startCalendarActivityForDate carries no date.
                    startCalendarActivityForDate(BasePrimaryActivity.this,
                            Common.roundDate(new Date()).getTime());
                }
            });
        }
    }

    /**
     * Wraps the download in a storage permission check; the actual start runs from the onGranted
     * callback, and a denial only shows a toast. permissionsUtil is created in onCreate, so this
     * must not run before it.
     */
    public void downloadFile(final Context context, final String filename, final boolean isAction) {
        PermissionRequest request = new PermissionRequest.Builder(RC_READ_FILES, Permission.READ_WRITE_FILE)
                .onGranted(() -> startDownloadingService(context, filename, isAction))
                .onDenied(() -> Toast.makeText(this, R.string.error_no_storage_permissions, Toast.LENGTH_SHORT).show())
                .build();
        permissionsUtil.checkPermission(this, request);
    }

    private void startDownloadingService(Context context, String filename, boolean isAction) {
        Toast.makeText(context, R.string.downloading_file, Toast.LENGTH_LONG)
                .show();
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(context, FileDownloadService.class);
        serviceIntent.putExtra(FileDownloadService.INTENT_EXTRA_FILES, new String[]{filename});
        // Only the extra's key differs between day and action files; its value is an empty string
        // in both cases.
        if (!isAction)
            serviceIntent.putExtra(FileDownloadService.DAY_URL, "");
        else
            serviceIntent.putExtra(FileDownloadService.ACTION_URL, "");
        context.startService(serviceIntent);
    }

    /**
     * Same permission gate as downloadFile, but for every file between two API date strings.
     */
    protected void downloadFiles(Context context, String dateFrom, String dateTo) {
        PermissionRequest request = new PermissionRequest.Builder(RC_READ_FILES, Permission.READ_WRITE_FILE)
                .onGranted(() -> downloadFilesFromTo(context, dateFrom, dateTo))
                .onDenied(() -> Toast.makeText(this, R.string.error_no_storage_permissions, Toast.LENGTH_SHORT).show())
                .build();
        permissionsUtil.checkPermission(this, request);
    }

    /**
     * Runs in three phases: a blocking, non-cancellable progress dialog on the main thread, week
     * refreshes and file name lookup in the background, then the dialog is closed and
     * FileDownloadService started back on the main thread.
     */
    private void downloadFilesFromTo(Context context, String dateFrom, String dateTo) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progres;
            private String[] fileNames;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progres = ProgressDialog.show(BasePrimaryActivity.this,
                        getString(R.string.downloading_days),
                        getString(R.string.downloading), false, false);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Dismiss can throw IllegalArgumentException when the activity's window is gone by
                // the time the task finishes, so the error is logged rather than allowed to crash.
                if (progres != null && progres.isShowing()) {
                    try {
                        progres.dismiss();
                    } catch (java.lang.IllegalArgumentException e) {
                        Logger.d("BasePrimaryActivity:downloadFiles: View not attached to window manager");
                    }
                }

                // fileNames is set only when checkIfCanDownload passed in doInBackground, so a
                // refused download starts no service.
                if (fileNames != null) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClass(BasePrimaryActivity.this, FileDownloadService.class);
                    serviceIntent.putExtra(FileDownloadService.INTENT_EXTRA_FILES, fileNames);
                    serviceIntent.putExtra(FileDownloadService.DAY_URL, "");
                    startService(serviceIntent);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (MWDApplication.checkIfCanDownload(BasePrimaryActivity.this)) {
                    Date from = Common.getDateFromApiString(dateFrom);
                    Date to = Common.getDateFromApiString(dateTo);

                    long currentDate = System.currentTimeMillis();
                    Calendar c = Calendar.getInstance();
                    c.setTime(from);
                    // Steps one day at a time while the day is strictly before to, so the end date
                    // itself is not visited; a ten-day range makes ten iterations, and days
                    // falling in the same week look up the same start_date row each time.
                    while (c.getTime().before(to)) {
                        String dateStart = Common.getStartOfWeekSevenDay(
                                Common.getApiStringFromDate(c));

                        String dateEnd = Common.getEndOfWeekSevenDay(
                                Common.getApiStringFromDate(c));

                        MWDWeekUpdateDate data = (MWDWeekUpdateDate) MWDWeekUpdateDateTable.getInstance()
                                .findOne("start_date=?",
                                        new String[]{dateStart}, null);

                        // Refreshes the week from the API only when checkUpdateData finds it
                        // missing or a day old, and always reloads it from the database into
                        // tempCache.
                        getDataForWeek(data, dateStart, dateEnd, currentDate);

                        c.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // The file names come from the database after all weeks are refreshed,
                    // covering the full dateFrom to dateTo range.
                    fileNames = MWDDataTable.getInstance().getFileNamesFromTo(dateFrom, dateTo);
                }
                return null;
            }
        }.execute();
    }

    public void sendShareMessage(String shareMessage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                .getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // The chooser title is a fixed string, not a resource.
        startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Queues a date as a favourite and cancels its first pending deletion; nothing is persisted
     * until saveFavoritesToDataBaseAndDelete runs.
     */
    public void setFavoritesDate(String date) {
        favChecked.add(date);

        if (favDeleted.contains(date)) {
            for (int i = 0; i < favDeleted.size(); i++) {
                if (favDeleted.get(i).equals(date)) {
                    favDeleted.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Mirror of setFavoritesDate: drops only the first matching pending check, then always queues
     * the deletion, so a date deleted twice appears twice in favDeleted.
     */
    public void deleteFavoritesDate(String date) {
        if (favChecked.contains(date)) {
            for (int i = 0; i < favChecked.size(); i++) {
                if (favChecked.get(i).equals(date)) {
                    favChecked.remove(i);
                    break;
                }
            }
        }
        favDeleted.add(date);
    }

    /**
     * Checked ids are written first and deleted ids second, so an id present in both lists ends
     * with FAVORITES set to null. Ids for which getMwdData returns null are skipped; the lists are
     * not cleared here.
     */
    public void saveFavoritesToDataBaseAndDelete() {
        for (String id : favChecked) {
            MWDData md = getMwdData(id);
            if (md != null) {
                md.setValue(MWDData.FAVORITES, "1");
                md.save();
            }
        }

        for (String id : favDeleted) {
            MWDData md = getMwdData(id);
            if (md != null) {
                md.setValue(MWDData.FAVORITES, null);
                md.save();
            }
        }
    }

    private void startDayActivity() {
        Intent i = new Intent(BasePrimaryActivity.this,
                DayActivity.class);
        // REORDER_TO_FRONT brings an existing DayActivity forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    private void startFavouriteActivity() {
        Intent i = new Intent(BasePrimaryActivity.this,
                FavouriteActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Skipped when this screen already is FavouriteActivity, so the icon does nothing there.
        if (getClass() != FavouriteActivity.class)
            startActivity(i);
    }

    /**
     * Returns the live static list, so changes by the caller affect every activity's pending
     * favourites.
     */
    public List<String> getSelectedFavorites() {
        return favChecked;
    }

    public List<String> getDeletedFavorites() {
        return favDeleted;
    }

    private void startCalendarActivityForDate(Context context, long date) {
        Intent calendarIntent = new Intent(context, WeekActivity.class);
        startActivity(calendarIntent);
    }

    /**
     * Subclasses resolve a favourite id to its row; returning null makes the save loop skip that
     * id.
     */
    protected abstract MWDData getMwdData(String id);

    /**
     * Items are routed by comparing their title with the three fixed menu strings in resource
     * order, and anything else opens ActionActivity with its uid; an action whose title equals one
     * of those strings therefore opens that fixed screen instead.
     */
    private AdapterView.OnItemClickListener createOnItemClickListenerForMenu(
            final List<MenuObject> menuContentData, final String[] menu_data_from_string_resources) {

        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View v, int position,
                                    long arg3) {

                if (menuContentData.get(position).titule.equals(menu_data_from_string_resources[0])) {
                    startContactActivity();
                } else if (menuContentData.get(position).titule.equals(menu_data_from_string_resources[1])) {
                    startTipsForPrayerActivity();
                } else if (menuContentData.get(position).titule.equals(menu_data_from_string_resources[2])) {
                    startSettingsActivity();
                } else if (menuContentData.get(position).uid != null) {
                    startActionActivity(menuContentData.get(position).uid);
                }
            }
        };

    }

    @Override
    public void onBackPressed() {
        // With the menu open, back closes the menu and clears the icon's selection instead of
        // leaving the screen.
        if (menuShown) {
            findViewById(R.id.menu_icon_menu_id).setSelected(false);
            hideMenu();
        } else {
            // super.onBackPressed can throw IllegalStateException once state has been saved; it is
            // logged and the press is ignored.
            try {
                super.onBackPressed();
            } catch (IllegalStateException ex) {
                Logger.i("BasePrimaryActivity:onBackPressed: Can not perform this action after onSaveInstanceState");
            }
        }
    }

    /**
     * Rebuilds the menu contents from the database on every opening, so newly loaded or archived
     * actions show up the next time the menu is opened.
     */
    private void showMenu() {
        Animation bottomUp = AnimationUtils.loadAnimation(this,
                R.anim.push_up_in);
        ListView lw = (ListView) findViewById(R.id.header_menu_list);
        lw.setVisibility(View.VISIBLE);
        List<MenuObject> menuContentData = createHeaderMenuContent();
        MenuAdapter adapter = new MenuAdapter(this,
                R.layout.menu_up_list_item, menuContentData);
        lw.setOnItemClickListener(createOnItemClickListenerForMenu(menuContentData,
                getMenuFromStringResources()));
        lw.setAdapter(adapter);
        findViewById(R.id.header_menu_list).startAnimation(bottomUp);
        menuShown = true;
    }

    /**
     * menuShown turns false at once so a quick second tap reopens the menu, while the list becomes
     * GONE only when the slide-out animation ends.
     */
    private void hideMenu() {
        Animation bottomDown = AnimationUtils.loadAnimation(this,
                R.anim.push_up_out);
        menuShown = false;
        bottomDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.header_menu_list).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.header_menu_list).startAnimation(bottomDown);
    }

    /**
     * Non-archived actions come first, then the three fixed entries from
     * getMenuFromStringResources with uid "0"; the click listener depends on those fixed titles
     * matching exactly.
     */
    private List<MenuObject> createHeaderMenuContent() {
        List<MenuObject> headerMenuItemList = new ArrayList<>();
        DatabaseRow[] actions = ActionTable.getInstance().getAllValidData();

        if (actions.length > 0) {
            for (DatabaseRow entry : actions) {
                // An action counts as archived only when ARCHIVE is the string "1"; a null or any
                // other value keeps it in the menu.
                if (!"1".equals(entry.getValue(Action.ARCHIVE)))
                    headerMenuItemList.add(new MenuObject("" + entry.getValue(Action.TITLE),
                            "" + entry.getValue(Action.UID)));
            }
        }

        String[] menuFromStringResources = getMenuFromStringResources();

        for (String aMenuFromStringResources : menuFromStringResources) {
            headerMenuItemList.add(new MenuObject(aMenuFromStringResources, "0"));
        }

        return headerMenuItemList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MWDApplication application = (MWDApplication) getApplication();
        // Must exist before any download call, since both download methods and
        // onRequestPermissionsResult use it.
        permissionsUtil = new PermissionsUtil(getApplicationContext());
        tracker = application.getDefaultTracker();

        startedDownloading.clear();
    }

    /**
     * The order here is the order the click listener relies on: index 0 opens contact, 1 opens
     * tips, 2 opens settings.
     */
    private String[] getMenuFromStringResources() {
        Resources resources = getResources();
        String[] menu_data_from_string_resources = new String[3];

        menu_data_from_string_resources[0] = resources.getString(R.string.go_deeper);
        menu_data_from_string_resources[1] = resources.getString(R.string.tips);
        menu_data_from_string_resources[2] = resources.getString(R.string.settings);
        return menu_data_from_string_resources;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending favourite changes are written on every pause, so leaving the screen persists
        // them.
        saveFavoritesToDataBaseAndDelete();
        // Closes an open menu instantly, without animation, and resets the icon so the screen
        // resumes with the menu closed.
        if (menuShown) {
            ListView lw = (ListView) findViewById(R.id.header_menu_list);
            lw.setVisibility(View.GONE);
            findViewById(R.id.menu_icon_menu_id).setSelected(false);
            menuShown = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * May call onActionDataLoaded twice: once at once from existing rows, and again after a
     * background refresh if the last one is over a day old.
     */
    public void getDataFromApiForAction() {
        long timeLast_update = MWDApplication.getValueFromPrefs(this, "action");
        final long current_time = System.currentTimeMillis();

        if (ActionTable.getInstance().getCount() > 0) {
            onActionDataLoaded(ActionTable.getInstance().getAllValidData());
        }

        // Strictly greater than 24 hours: with the last update 25 hours ago the gap is 90,000,000
        // ms, above 86,400,000, so a refresh runs; exactly 24 hours does not.
        if (checkIfNeedToUpdate(current_time, timeLast_update)) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (ActionTable.getInstance().getCount() > 0) {
                        onActionDataLoaded(ActionTable.getInstance().getAllValidData());
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        if (MWDApplication.checkIfCanDownload(BasePrimaryActivity.this)) {
                            // The timestamp is stored only after both tables refresh without a
                            // JSONException, so a failed refresh is retried on the next call.
                            ActionTable.getInstance().refreshDataFromAPI(BasePrimaryActivity.this);
                            ActionStepTable.getInstance().refreshDataFromAPI(BasePrimaryActivity.this);
                            MWDApplication.setValueToPrefs(BasePrimaryActivity.this,
                                    "action", current_time);
                            Common.setCalendarRange(BasePrimaryActivity.this);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    return null;
                }


            }.execute();
        }
    }

    /**
     * Empty hook for subclasses; receives valid action rows on the main thread.
     */
    public void onActionDataLoaded(DatabaseRow[] data) {

    }

    /**
     * Empty hook that getDataFromApiForDay calls on the main thread just before a background week
     * load starts.
     */
    public void onDataLoadingStart() {

    }

    /**
     * Every database read also refreshes the cache entry for that week start, including reads made
     * on background threads.
     */
    private MWDData[] getDataFromBase(String start, String end) {
        MWDData[] data = MWDDataTable.getInstance().getDateBetween(start, end);
        tempCache.put(start, data);
        return data;
    }

    private MWDData[] getDataForWeek(MWDWeekUpdateDate obj, String start,
                                     String end, long date) {
        // The API is contacted only when the week is stale and downloading is allowed; the
        // database result is returned either way, so offline callers still get stored data.
        if (checkUpdateData(obj, date)) {
            try {
                if (MWDApplication.checkIfCanDownload(this))
                    MWDDataTable.getInstance().refreshDataFromApiForWeek(obj, this, start, end, date);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        return getDataFromBase(start, end);
    }

    /**
     * Resolves the seven-day week around date and answers in up to two steps: stored data first,
     * then fresh data after a background refresh when the stored week is missing or stale.
     */
    public void getDataFromApiForDay(String date, final OnDataLoadedFinishListener listener, final boolean weekActivity) {
        final String startOfWeek = Common.getStartOfWeekSevenDay(date);
        final String endOfWeek = Common.getEndOfWeekSevenDay(date);

        // A cached week is returned at once with no staleness check, so once cached a week is not
        // refreshed again through this method while the activity lives.
        if (tempCache.containsKey(startOfWeek)) {
            listener.OnDataLoadedFinish(startOfWeek, endOfWeek,
                    tempCache.get(startOfWeek));
            return;
        }

        MWDWeekUpdateDate dataRow = (MWDWeekUpdateDate) MWDWeekUpdateDateTable.getInstance()
                .findOne("start_date = ?", new String[]{startOfWeek}, null);

        // A known week is delivered from the database immediately and only continues to a download
        // when its last update is at least a day old; a missing week gets no early delivery.
        if (dataRow != null) {
            listener.OnDataLoadedFinish(startOfWeek, endOfWeek, getDataFromBase(startOfWeek, endOfWeek));
            if (!checkUpdateData(dataRow, System.currentTimeMillis())) return;
        }

        // Prevents a second background load for a week already downloading; loads started with
        // weekActivity true are never recorded, so they are not deduplicated.
        if (startedDownloading.contains(startOfWeek)) return;

        AsyncTask<Void, Void, MWDData[]> task = new AsyncTask<Void, Void, MWDData[]>() {

            @Override
            protected void onPreExecute() {
                if (!weekActivity)
                    startedDownloading.add(startOfWeek);
                onDataLoadingStart();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(MWDData[] mwdEntry) {
                if (listener != null)
                    listener.OnDataLoadedFinish(startOfWeek, endOfWeek, mwdEntry);
                startedDownloading.remove(startOfWeek);
                super.onPostExecute(mwdEntry);
            }

            @Override
            protected MWDData[] doInBackground(Void... params) {
                // dataRow may be null here, which checkUpdateData treats as needing a refresh.
                return getDataForWeek(dataRow, startOfWeek, endOfWeek, System.currentTimeMillis());
            }
        };

        // THREAD_POOL_EXECUTOR lets several week loads run in parallel on HONEYCOMB and later,
        // where plain execute would run them one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * A missing row always counts as stale; otherwise a week is stale once 86,400,000 ms have
     * passed, e.g. last update 1,000 and now 86,401,000 gives exactly one day and returns true.
     */
    private boolean checkUpdateData(MWDWeekUpdateDate obj, long date) {
        if (obj == null) return true;

        final long day = 1000 * 60 * 60 * 24;

        // The stored value is turned into text before parsing, so it must hold digits only for
        // Long.parseLong to succeed.
        long timeSinceUpdate = date - Long.parseLong("" + obj.getValue(MWDWeekUpdateDate.LAST_UPDATE_DATE));

        return timeSinceUpdate >= day;
    }

    /**
     * Called on the main thread with the week's start and end strings and its rows;
     * getDataFromApiForDay may call it twice for one request.
     */
    public interface OnDataLoadedFinishListener {
        void OnDataLoadedFinish(String start, String end, MWDData[] data);
    }

    protected void startCalendarForToday() {
        Intent calendarIntent = new Intent(BasePrimaryActivity.this,
                DayActivity.class);
        // The class checks here and below stop an activity from starting another copy of itself.
        if (getClass() != DayActivity.class)
            startActivity(calendarIntent);
    }


    protected void startCalendarForPlayingElement() {
        Intent calendarIntent = new Intent(BasePrimaryActivity.this,
                DayActivity.class);
        calendarIntent.putExtra(START_ACTIVITY_FOR_PLAING_PRAY, true);
        if (getClass() != DayActivity.class)
            startActivity(calendarIntent);
    }

    protected void startSettingsActivity() {
        Intent intent = new Intent(BasePrimaryActivity.this, SettingsActivity.class);
        intent.putExtra(START_ACTIVITY_FOR_PLAING_PRAY, false);
        if (getClass() != SettingsActivity.class)
            startActivity(intent);
    }

    protected void startCalendarItemActivity() {
        Intent calendarIntent = new Intent(BasePrimaryActivity.this,
                DayActivity.class);
        if (getClass() != DayActivity.class)
            startActivity(calendarIntent);
    }

    protected void startTipsForPrayerActivity() {
        Intent calendarIntent = new Intent(BasePrimaryActivity.this,
                TipsActivity.class);
        calendarIntent.putExtra(TipsActivity.TIPS_FOR_PRAYER, "");
        // TipsActivityType returns "" in this class, so the tips screen always opens unless a
        // subclass returns TIPS_FOR_PRAYER.
        if (!TipsActivityType().equals(TipsActivity.TIPS_FOR_PRAYER))
            startActivity(calendarIntent);
    }

    protected void startHomeActivity() {
        Intent intent = new Intent(BasePrimaryActivity.this, HomeActivity.class);
        // CLEAR_TOP removes activities above an existing HomeActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void startActionActivity(String id) {
        Intent actionActivityIntent = new Intent(BasePrimaryActivity.this, ActionActivity.class);
        actionActivityIntent.putExtra(ActionActivity.ACTION_ID, id);
        startActivity(actionActivityIntent);
    }

    protected void startContactActivity() {
        Intent calendarIntent = new Intent(BasePrimaryActivity.this,
                TipsActivity.class);
        calendarIntent.putExtra(TipsActivity.CONTACT, "");
        // Same rule as startTipsForPrayerActivity, keyed on the CONTACT type.
        if (!TipsActivityType().equals(TipsActivity.CONTACT))
            startActivity(calendarIntent);
    }


    /**
     * Menu entry: the displayed title plus an action uid, or "0" for the fixed entries.
     */
    private class MenuObject {

        public MenuObject(String titule, String uid) {
            this.titule = titule;
            this.uid = uid;
        }

        public String titule, uid;
    }

    private class MenuAdapter extends ArrayAdapter<MenuObject> {
        private int layout_id;
        private List<MenuObject> objects;
        private LayoutInflater inflater;

        public MenuAdapter(Context context, int layout_id, List<MenuObject> objects) {
            super(context, layout_id, objects);
            this.layout_id = layout_id;
            // Uses the enclosing activity's inflater rather than one from the context argument.
            this.inflater = getLayoutInflater();
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(layout_id, parent, false);
            }

            TextView tv = (TextView) view.findViewById(R.id.menu_list_item_tv);
            tv.setText(objects.get(position).titule);
            tv.setTypeface(Uf.getOpenSansRegularFont(view.getContext()));
            // The divider is explicitly shown on every row except the last, because a recycled
            // view may still have it hidden from an earlier position.
            if (getCount() - 1 == position)
                view.findViewById(R.id.menu_list_item_line).setVisibility(View.GONE);
            else
                view.findViewById(R.id.menu_list_item_line).setVisibility(View.VISIBLE);
            return view;
        }
    }

    /**
     * Subclasses that host TipsActivity return their tips type so the menu doesn't reopen the same
     * screen.
     */
    public String TipsActivityType() {
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            // Request codes not known to permissionsUtil raise UnknownPermissionRequestException,
            // which is only logged.
            permissionsUtil.tryHandleRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (UnknownPermissionRequestException e) {
            Logger.e(e, "onRequestPermissionsResultHandled");
        }
    }

    private boolean checkIfNeedToUpdate(long currentTime, long lastTimeUpdate) {
        return currentTime - lastTimeUpdate > 1000 * 60 * 60 * 24;
    }
}
