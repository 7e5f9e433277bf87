/*
 * Builds the home menu as a list: first the entries from the menu_elements array, then the titles
 * of non-archived actions loaded from data, then one archive entry when any archived action
 * exists. While MediaPlayerService.stringDate is set, a playing-prayer entry is kept at index 0,
 * and the click handler shifts every fixed position by one to match. On creation the activity also
 * runs the periodic data clearing and may post a notification when files for upcoming days are
 * missing. list and adapter are created in setLayout and must exist before action data arrives,
 * because onActionDataLoaded appends to them.
 */
package pl.tallatix.mwd.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.media.MediaPlayerService;
import pl.tallatix.mwd.model.Action;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.model.TitleIdPair;
import pl.tallatix.mwd.util.NotificationUtil;
import pl.tallatix.mwd.util.Uf;
import pl.renvivo.android.model.DatabaseRow;

public class HomeActivity extends PrimaryActivity {

    /**
     * The adapter wraps this same list, so entries are inserted and removed here in place and then
     * shown by calling notifyDataSetChanged.
     */
    private List<String> list;
    /**
     * Actions whose archive flag is set; rebuilt on each data load and handed to ArchiveActivity.
     */
    private ArrayList<TitleIdPair> archivedList;
    private ArrayAdapter<String> adapter;
    /**
     * The same id is used on every post, so a later download notification can replace an earlier
     * one instead of stacking.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 12345;
    /**
     * True while the playing-prayer entry sits at index 0; onResume uses it to know that the entry
     * must be removed once playback info is gone.
     */
    private boolean showPlayingPrayer = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setLayout and the data request, since onActionDataLoaded clears and fills
        // it.
        archivedList = new ArrayList<TitleIdPair>();
        setContentView(R.layout.main);
        setLayout();
        getDataFromApiForAction();
        checkIfDataNeedToBeDelete();
        // Runs after the clearing step, so the check sees the stored data as it stands after any
        // clearing.
        if (checkIfNotifyAboutDownloadFile()) {
            showDownloadNotification(MWDApplication.getDownloadNotificationDayCount(getApplicationContext()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback info means the entry must show, and the flag lets a later resume take it away.
        if (MediaPlayerService.stringDate != null) {
            showPlayingPrayer = true;
            addToFirstPositionOfList();
        } else if (showPlayingPrayer) {
            // Removes index 0 without checking its text; this relies on the playing entry having
            // been inserted there and nothing placed before it since.
            list.remove(0);
            adapter.notifyDataSetChanged();
            showPlayingPrayer = false;
        }
    }

    /**
     * Runs the automatic clear once the configured day count has passed since the stored refresh
     * time. Example: with a count of 7, the target is the date 7 positions after the stored date
     * (by Common.getDateForPosition), and clearing happens on any launch after it. Option 0 wipes
     * everything, while options 1 and 2 pass the option value as a string together with today's
     * date. Any other option clears nothing but still stores the new start time.
     */
    public void checkIfDataNeedToBeDelete() {
        // A count of zero or less turns automatic clearing off.
        if (MWDApplication.getDayAutoRefreshDayCount(this.getApplicationContext()) > 0) {
            Date d = new Date(MWDApplication.getTimeRefresh(this.getApplicationContext()));
            String startDate = Common.getApiStringFromDate(d);
            int back = MWDApplication.getDayAutoRefreshDayCount(this.getApplicationContext());
            String selectedDate = Common.getDateForPosition(startDate, back);
            Date now = new Date();
            Date selectedRefreshDate = Common.getDateFromApiString(selectedDate);
            if (now.after(selectedRefreshDate)) {
                int[] options = MWDApplication.getSelectedClearOption(this.getApplicationContext());
                int clearOption = options[0];
                int clearOptionValue = options[1];
                boolean clearFavouritesCheck = MWDApplication.isClearFavouritesCheck(this.getApplicationContext());
                if (clearOption == 0)
                    SettingsActivity.clearAllData(this, clearFavouritesCheck);
                else {
                    String lastDate = Common.getApiStringFromDate(now);
                    if (clearOption == 1)
                        SettingsActivity.clearOlderThenData(this, lastDate, clearOptionValue+"", clearFavouritesCheck);
                    else if (clearOption == 2)
                        SettingsActivity.clearLastData(this, lastDate, clearOptionValue+"", clearFavouritesCheck);
                }
                MWDApplication.setValueToPrefs(this, MWDApplication.CLEAR_START_DATE, System.currentTimeMillis());
            }
        }
    }

    private void setLayout() {
        ListView listView = (ListView) findViewById(R.id.main_menu_list);
        setOnElementClickOnList(listView);
        Resources res = getResources();
        String[] strArray = res.getStringArray(R.array.menu_elements);
        list = new ArrayList<String>(Arrays.asList(strArray));
        adapter = new ListAdapter(this, R.layout.menu_list_item, R.id.menu_list_item_tv, list);
        listView.setAdapter(adapter);
        printDate();
    }

    private void setOnElementClickOnList(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // the "playing prayer" entry shifts the fixed menu entries by one
                int offset = 0;

                if (showPlayingPrayer) {
                    if (position == 0) {
                        // Position 0 does not also run another branch: with offset 1 it matches
                        // none of the later conditions.
                        startCalendarForPlayingElement();
                    }
                    offset = 1;
                }

                // Fixed entries are matched only by position, so their order must follow the
                // menu_elements array.
                if (position == offset) {
                    MWDApplication.todayCalendar = new Date();
                    startCalendarForToday();
                } else if (position == offset + 1) {
                    startTipsForPrayerActivity();
                } else if (position == offset + 2) {
                    startContactActivity();
                } else if (position == offset + 3) {
                    startSettingsActivity();
                } else if (list.get(position).equals(getString(R.string.archive)) && !archivedList.isEmpty()) {
                    ArchiveActivity.startArchiveActivity(HomeActivity.this, archivedList);
                } else if (position > offset + 3) {
                    // Titles map to action ids through actionIdList, which onActionDataLoaded
                    // fills.
                    String action = list.get(position);
                    String actionId = actionIdList.get(action);
                    startActionActivity(actionId);
                }
            }
        });
    }
    
    /**
     * Returns early when the entry is already there, so repeated onResume calls leave a single
     * copy.
     */
    private void addToFirstPositionOfList() {
        String playingElement = getResources().getString(R.string.plaing_prayer);
        
        if (list.contains(playingElement)) {
            return;
        }

        list.add(0, playingElement);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only archivedList is cleared here. list keeps earlier titles, and the contains check stops
     * repeated loads from adding them twice. When two rows share a title, the first keeps its
     * place and id, and later rows with that title are dropped.
     */
    @Override
    public void onActionDataLoaded(DatabaseRow[] data) {
        archivedList.clear();
        for (DatabaseRow row : data) {
            String action = (String) row.getValue(Action.TITLE);
            String actionId = (String) row.getValue(Action.UID);
            String archiveStr = (String) row.getValue(Action.ARCHIVE);
            // Only the exact string "1" marks a row as archived; null or any other value puts the
            // title in the menu.
            if ("1".equals(archiveStr)) {
                archivedList.add(new TitleIdPair(action, actionId));
            } else {
                if (list.contains(action) == false) {
                    list.add(action);
                    actionIdList.put(action, actionId);
                }
            }
        }

        String arch = getString(R.string.archive);
        // Added once, at the end of the list, and only when at least one archived action exists.
        if (!(archivedList.isEmpty()) && !(list.contains(arch)))
            list.add(arch);
        adapter.notifyDataSetChanged();
    }

    private void printDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        for (int i = 0; i < 7; i++) {
            c.add(Calendar.DATE, 1);
        }
    }

    /**
     * Returns true as soon as any of the next dayCount days has no stored row, or has a row whose
     * file is not downloaded. The days count from the date one position after today. Example: with
     * dayCount 3 it checks positions 0, 1 and 2 from tomorrow's date and stops at the first gap. A
     * count of 0 returns false without querying.
     */
    private boolean checkIfNotifyAboutDownloadFile() {
        int dayCount = MWDApplication.getDownloadNotificationDayCount(this.getApplicationContext());
        if (dayCount > 0) {
            String currentD = Common.getApiStringFromDate(new Date());
            String startDateFromNextDay = Common.getDateForPosition(currentD, 1);
            for (int p = 0; p < dayCount; p++) {
                String selectedDateForCheckNew = Common.getDateForPosition(startDateFromNextDay, p);
                MWDData data = (MWDData) MWDDataTable.getInstance().findOne(MWDData.DATE_START_NT.getName().concat("=?"), new String[] {selectedDateForCheckNew}, null);
                if (data == null)
                    return true;
                if (!data.fileDownloaded(this))
                    return true;
            }
        }
        return false;
    }

    private void showDownloadNotification(int days) {
        Intent intent = new Intent(this, DayActivity.class);
        // The notification opens DayActivity; FLAG_UPDATE_CURRENT reuses an existing PendingIntent
        // for request code 0 and replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setOnlyAlertOnce keeps a re-posted notification with the same id from alerting again.
        NotificationUtil.notifyNotification(this, DOWNLOAD_NOTIFICATION_ID,
                new NotificationCompat.Builder(this, NotificationUtil.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.notifications))
                        .setContentText(getString(R.string.no_files_for_next, days))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setColor(getResources().getColor(R.color.app_notification)));
    }
    
    private class ListAdapter extends ArrayAdapter<String> {
        private int textViewResourceId;

        public ListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView) v.findViewById(textViewResourceId);
            tv.setTypeface(Uf.getOpenSansRegularFont(v.getContext()));

            // The divider is hidden only on the last row and made visible otherwise, because a
            // recycled view may come from a row that was last before the list grew.
            if ((getCount() - 1) == position)
                v.findViewById(R.id.menu_list_item_line).setVisibility(View.GONE);
            else v.findViewById(R.id.menu_list_item_line).setVisibility(View.VISIBLE);
            return v;
        }
    }
}
