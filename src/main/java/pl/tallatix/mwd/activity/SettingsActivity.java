/*
 * Builds an Android settings screen that loads saved preferences into its widgets, writes each
 * user change back through MWDApplication, and starts downloads, data clearing and notification
 * alarms on demand. onCreate wires the screen in a fixed order: saved state is often applied to a
 * checkbox or radio button before that widget's listener is attached, so restoring it writes
 * nothing and schedules nothing. Four DateObject fields hold the dates and times chosen in the
 * pickers and are shared between the touch listeners, the picker callbacks and the download
 * button. Two Alarm objects, one daily and one for a single date, are armed or cancelled from the
 * notification checkboxes and the pickers.
 */
package pl.tallatix.mwd.activity;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.model.ActionStepTable;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.reciver.Alarm;
import pl.tallatix.mwd.util.StorageUtil;
import pl.tallatix.mwd.util.Uf;
import pl.tallatix.mwd.util.directory.DirectoryChooserActivity;
import pl.tallatix.mwd.util.directory.DirectoryChooserConfig;
import pl.tallatix.mwd.util.permission.Permission;
import pl.tallatix.mwd.util.permission.PermissionRequest;
import pl.tallatix.mwd.util.permission.PermissionsUtil;

public class SettingsActivity extends PrimaryActivity {

    /**
     * Request code given to the storage permission request made before opening the directory
     * chooser.
     */
    private static final int RC_READ_FILES = 1001;

    /**
     * Alarm for the one-off notification on the date and time held in timeDayNotification;
     * onCreate sets its notification type to false.
     */
    private Alarm alarmForDate;
    /**
     * Alarm for the daily notification at the time held in timeNotification; onCreate sets its
     * notification type to true.
     */
    private Alarm alarmEveryDay;

    private TextView btnDownload;
    private TextView btnChangeDownloadMusicPath;
    private EditText fromEt;
    private EditText toEt;
    private EditText notificationTimeEt;
    private EditText dayCountEt;
    private EditText prayNotificationBeforeEndEt;
    private EditText prayNotificationDayTime;
    private EditText prayNotificationDay;
    private EditText downloadMusicPathEt;
    /**
     * Mutable date holders filled from saved preferences or from the current time, then updated in
     * place by the pickers, so a later dialog opens on the last value chosen.
     */
    private DateObject fromDate;
    private DateObject toDate;
    private DateObject timeNotification;
    private DateObject timeDayNotification;
    /**
     * Shared by both start-up radio buttons: the change listeners reset it and the click listeners
     * set it, so a click on a button that is already checked clears the group.
     */
    boolean uncheckOnNextClick = false;

    /**
     * Deletes every stored record and every downloaded file; the flag is passed through to the
     * data table to say whether favourites are deleted too.
     */
    public static void clearAllData(PrimaryActivity primaryActivity, boolean ifClearFavourites) {
        MWDDataTable.getInstance().deleteAll(primaryActivity, ifClearFavourites);
        ActionStepTable.getInstance().deleteAllFiles(primaryActivity);
    }

    /**
     * Deletes records and files from the earliest representable API date up to a date some
     * positions before newData. With an empty or non-numeric count the default 5 applies and the
     * offset passed to getDateForPosition is -5.
     */
    public static void clearOlderThenData(PrimaryActivity primaryActivity, String newData, String nuberDayOfClear, boolean ifClearFavourites) {
        int numberDays = convertStringToIntString(5, nuberDayOfClear);
        // new Date(1) is one millisecond after the epoch, so the lower bound comes before any
        // stored date.
        String from = Common.getApiStringFromDate(new Date(1));
        String to = Common.getDateForPosition(newData, -numberDays);
        Log.d("clearLastData", "from:" + from + " to:" + to);

        MWDDataTable.getInstance().deleteFilesFromToAndClearFavourites(primaryActivity, from, to, ifClearFavourites);
        ActionStepTable.getInstance().deleteFilesFromTo(primaryActivity, from, to);
    }

    /**
     * Deletes records and files in a window that ends at newData. With the default 3 the start
     * offset is -3 + 1 = -2, so the range covers positions -2 through 0, three in all, with both
     * ends inclusive as far as the deletion calls treat them so.
     */
    public static void clearLastData(PrimaryActivity primaryActivity, String newData, String nuberDayOfClear, boolean ifClearFavourites) {
        int numberDays = convertStringToIntString(3, nuberDayOfClear);
        String from = Common.getDateForPosition(newData, -numberDays + 1);
        String to = newData;
        MWDDataTable.getInstance().deleteFilesFromToAndClearFavourites(primaryActivity, from, to, ifClearFavourites);
        ActionStepTable.getInstance().deleteFilesFromTo(primaryActivity, from, to);
    }

    /**
     * Any parse failure, including an empty string or a value past the int range, leaves the
     * default in place; negative numbers parse and are returned as they are.
     */
    private static int convertStringToIntString(int defaultValue, String days) {
        try {
            defaultValue = Integer.parseInt(days);
        } catch (Exception e) {
            // keep the default value
        }
        return defaultValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set first because every following step looks up views by id.
        setContentView(R.layout.settings_activity);

        permissionsUtil = new PermissionsUtil(this);
        setMenu(getString(R.string.settings), true, true, true, true);

        // Runs before initDataObjectsIfNeed so that saved notification times fill timeNotification
        // and timeDayNotification; the null checks there then keep them instead of replacing them
        // with the current time.
        setCheckBoxs();

        initDataObjectsIfNeed();
        // Needs all four DateObject fields to be non-null, since it reads them to fill the date
        // and time fields.
        setAndInitEditTextView();
        addListenersToEditText();

        setRadioButton();
        setClearDataContainer();
        setFaceFontForTextViewAndEditText();

        setAppVersion();

        // The alarms are created after the checkboxes have been restored. This works because
        // restoring happens before their listeners are attached, so no handler that uses the
        // alarms runs before this point.
        alarmForDate = new Alarm();
        alarmEveryDay = new Alarm();

        alarmForDate.setNotificationType(false);
        alarmEveryDay.setNotificationType(true);
        setupDownloadButton();
        setupChangeDownloadPath();
        super.onCreate(savedInstanceState);
    }

    /**
     * With the day-count option checked, downloads from today forward by the number typed in the
     * day-count field (default 7, also used when the field is empty). Otherwise downloads between
     * the two picked dates.
     */
    private void setupDownloadButton() {
        btnDownload = (TextView) findViewById(R.id.download_button);

        btnDownload.setOnClickListener(view -> {
            if (((RadioButton) findViewById(R.id.day_count_radio_button)).isChecked()) {
                String actualDate = Common.getApiStringFromDate(new Date());
                int dayDifference = convertStringToIntFromEdit(7, dayCountEt);
                String to = Common.getDateForPosition(actualDate, dayDifference);
                downloadFiles(this, actualDate, to);
            } else {
                // getDateForYMD keeps the current time of day; only the date part goes into the
                // API string.
                String from = Common.getApiStringFromDate(fromDate.getDateForYMD());
                String to = Common.getApiStringFromDate(toDate.getDateForYMD());
                downloadFiles(this, from, to);
            }
        });
    }

    private static final int RC_CHANGE_MUSIC_PATH = 103;

    /**
     * Asks for storage permission first; only when it is granted does it open the directory
     * chooser, whose result arrives in onActivityResult under RC_CHANGE_MUSIC_PATH.
     */
    private void setupChangeDownloadPath() {
        btnChangeDownloadMusicPath = (TextView) findViewById(R.id.change_download_path_button);
        btnChangeDownloadMusicPath.setOnClickListener(view -> {
            PermissionRequest permissionRequest = new PermissionRequest.Builder(RC_READ_FILES, Permission.READ_WRITE_FILE)
                    .onGranted(() -> {
                        DirectoryChooserConfig config = new DirectoryChooserConfig(false, true);
                        Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
                        chooserIntent.putExtra("config", config);
                        startActivityForResult(chooserIntent, RC_CHANGE_MUSIC_PATH);
                    })
                    .onDenied(() -> {
                        Toast.makeText(this, R.string.error_no_storage_permissions, Toast.LENGTH_SHORT).show();
                    })
                    .build();
            permissionsUtil.checkPermission(this, permissionRequest);
        });
    }

    private void setAppVersion() {
        ((TextView) findViewById(R.id.app_version_tv)).setText(getVersion());
    }

    /**
     * If the package lookup fails, versionName stays null and is passed to the format string as it
     * is.
     */
    public String getVersion() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return getString(R.string.app_version, versionName);
    }

    private void setFaceFontForTextViewAndEditText() {
        ViewGroup vg = (ViewGroup) findViewById(R.id.main_layout_of_settings);
        overrideFonts(this, vg);
    }

    /**
     * Walks the view tree depth first and gives every TextView, EditText included since it is a
     * subclass, the regular font. Each level of recursion has its own try, so an exception inside
     * one child is caught in that child's call and its parent goes on to the next sibling.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Uf.getOpenSansRegularFont(context));
            }
        } catch (Exception e) {
            // ignored
        }
    }


    /**
     * Saves the auto-clear settings on every pause while auto-clear is on, so edits to its day
     * fields are kept even without touching the checkbox again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        checkIfAutoClearDataIsSelectedAndSetPrefs();
    }

    private void checkIfAutoClearDataIsSelectedAndSetPrefs() {
        CheckBox checkBox = (CheckBox) findViewById(R.id.clear_automatic_cheackbox);
        if (checkBox.isChecked()) {
            setClearDataForAutoRefresh();
        }
    }

    /**
     * The radio listeners are attached before the saved option is restored, so restoring triggers
     * processRadioButtonClick and greys out the other options. The auto-clear checkbox listener is
     * attached afterwards, so restoring that box writes no preference.
     */
    private void setClearDataContainer() {
        //radiobuttons
        final List<RadioButton> radioButtons = new ArrayList<>();
        radioButtons.add((RadioButton) findViewById(R.id.clear_all_radio));
        radioButtons.add((RadioButton) findViewById(R.id.clear_older_then_data_radio));
        radioButtons.add((RadioButton) findViewById(R.id.clear_last_data_radio));

        selectDeselectRadioButtons(radioButtons);

        final EditText clearLastEt = (EditText) findViewById(R.id.clear_last_data_et);
        final EditText clearOlderEt = (EditText) findViewById(R.id.clear_older_then_data_et);
        final EditText clearAutomaticEt = (EditText) findViewById(R.id.clear_automatic_et);
        final CheckBox clearAutomaticCheckBox = (CheckBox) findViewById(R.id.clear_automatic_cheackbox);

        // These defaults are appended first and are replaced by setText when a saved day count is
        // restored.
        clearLastEt.append("3");
        clearOlderEt.append("5");
        clearAutomaticEt.append("3");
        checkIfClearDataElementAreSelected(radioButtons);

        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonAction(radioButtons, clearOlderEt, clearLastEt);
            }
        });

        clearAutomaticCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearAutomaticAction(buttonView, isChecked);
            }
        });
    }

    /**
     * Turning auto-clear off stores zeros. checkIfClearDataElementAreSelected only ticks the box
     * again when the saved day count is above zero.
     */
    private void clearAutomaticAction(CompoundButton buttonView, boolean isChecked) {
        ViewGroup vg = (ViewGroup) buttonView.getParent();
        if (isChecked) {
            enableViewGroup(vg);
            setClearDataForAutoRefresh();
        } else {
            MWDApplication.setClearAutoData(this, 0, 0, 0, 0, false);
            disableViewGroup(vg);
        }
    }

    /**
     * Each checked button runs its own clear with today's API date and shows a toast. A button
     * that is neither clear-all nor older-than falls through to clear-last.
     */
    private void clearButtonAction(List<RadioButton> radioButtons, EditText clearOlderEt, EditText clearLastEt) {
        boolean ifClearFavourites = ((CheckBox) findViewById(R.id.clear_favourites)).isChecked();
        for (RadioButton radioButton : radioButtons) {
            if (radioButton.isChecked()) {
                String newData = Common.getApiStringFromDate(new Date());
                if (radioButton.getId() == R.id.clear_all_radio) {
                    clearAllData(this, ifClearFavourites);
                } else if (radioButton.getId() == R.id.clear_older_then_data_radio) {
                    clearOlderThenData(this, newData, "" + clearOlderEt.getText(), ifClearFavourites);
                } else {
                    clearLastData(this, newData, "" + clearLastEt.getText(), ifClearFavourites);
                }
                Toast.makeText(this, R.string.files_deleted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saved selection 1 maps to the older-than option at list index 1 and 2 to the last-data
     * option at index 2; any other value selects clear-all. The saved day count is written into
     * every EditText in the selected option's row.
     */
    private void checkIfClearDataElementAreSelected(List<RadioButton> radioButtons) {
        int[] selectedDataSettings = MWDApplication.getSelectedClearOption(this);
        int selection = selectedDataSettings[0];
        int numberDay = selectedDataSettings[1];

        if (selection == 1) {
            RadioButton radioButton = radioButtons.get(1);
            radioButton.setChecked(true);
            enableViewGroupAndSetEditText((ViewGroup) radioButton.getParent(), numberDay + "");
        } else if (selection == 2) {
            RadioButton radioButton = radioButtons.get(2);
            radioButton.setChecked(true);
            enableViewGroupAndSetEditText((ViewGroup) radioButton.getParent(), numberDay + "");
        } else {
            selectFirstElementFromRadioButton(R.id.clear_all_radio);
        }

        boolean ifClearFavouritesSelected = MWDApplication.isClearFavouritesCheck(this);
        int dayCount = MWDApplication.getDayAutoRefreshDayCount(this);
        CheckBox clearAutomaticCb = (CheckBox) findViewById(R.id.clear_automatic_cheackbox);
        if (dayCount > 0) {
            clearAutomaticCb.setChecked(true);
            enableViewGroupAndSetEditText((ViewGroup) clearAutomaticCb.getParent(), dayCount + "");
        }
        if (ifClearFavouritesSelected) {
            ((CheckBox) findViewById(R.id.clear_favourites)).setChecked(true);
        }
    }

    /**
     * Stores the auto-clear interval plus one mode value, with the other modes as 0. For example,
     * with last-data checked, "4" in its field and an empty auto field, it stores interval 3, all
     * 0, older 0, last 4. The else branch also covers the case where no mode is checked.
     */
    private void setClearDataForAutoRefresh() {
        int clearAllDays;
        int clearLastDays;
        int clearOlderThen;
        final RadioButton radioButtonAll = (RadioButton) findViewById(R.id.clear_all_radio);
        final RadioButton radioButtonLast = (RadioButton) findViewById(R.id.clear_last_data_radio);
        final EditText clearLastEt = (EditText) findViewById(R.id.clear_last_data_et);
        final EditText clearOlderEt = (EditText) findViewById(R.id.clear_older_then_data_et);
        final EditText clearAutomaticEt = (EditText) findViewById(R.id.clear_automatic_et);
        boolean ifClearFavourites = ((CheckBox) findViewById(R.id.clear_favourites)).isChecked();

        int dayAutoRefresh = convertStringToIntFromEdit(3, clearAutomaticEt);

        if (radioButtonAll.isChecked()) {
            clearAllDays = 1;
            MWDApplication.setClearAutoData(this, dayAutoRefresh, clearAllDays, 0, 0, ifClearFavourites);
        } else if (radioButtonLast.isChecked()) {
            clearLastDays = convertStringToIntFromEdit(3, clearLastEt); //defaultDays
            MWDApplication.setClearAutoData(this, dayAutoRefresh, 0, 0, clearLastDays, ifClearFavourites);
        } else {
            clearOlderThen = convertStringToIntFromEdit(5, clearOlderEt);
            MWDApplication.setClearAutoData(this, dayAutoRefresh, 0, clearOlderThen, 0, ifClearFavourites);
        }
    }

    /**
     * Same parsing rule as convertStringToIntString, but reads the text of an EditText.
     */
    private int convertStringToIntFromEdit(int defaultValue, EditText editText) {
        try {
            defaultValue = Integer.parseInt(editText.getText() + "");
        } catch (Exception e) {
            // keep the default value
        }
        return defaultValue;
    }

    private void setRadioButton() {
        //radiobuttons
        final List<RadioButton> radioButtons = new ArrayList<>();
        // Day-count is checked before the listener is attached, so no processRadioButtonClick runs
        // for this initial selection.
        RadioButton dayCountRadio = selectFirstElementFromRadioButton(R.id.day_count_radio_button);
        radioButtons.add(dayCountRadio);
        radioButtons.add((RadioButton) findViewById(R.id.from_to_radio_button));

        selectDeselectRadioButtons(radioButtons);
    }

    /**
     * Checks the button and enables its row, without going through any listener logic other than
     * one already attached.
     */
    private RadioButton selectFirstElementFromRadioButton(int id) {
        RadioButton radioButton = (RadioButton) findViewById(id);
        radioButton.setChecked(true);
        ViewGroup vg = (ViewGroup) radioButton.getParent();
        enableViewGroup(vg);
        return radioButton;
    }

    /**
     * Only a change to checked is acted on, so the unchecks done inside processRadioButtonClick
     * call back into this listener and stop there instead of recursing.
     */
    private void selectDeselectRadioButtons(final List<RadioButton> radioButtons) {
        for (RadioButton radioButton : radioButtons) {
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        processRadioButtonClick(buttonView, radioButtons);
                    }
                }
            });
        }
    }

    /**
     * Gives radio buttons in separate rows the effect of one group: the clicked button's row is
     * enabled and every other button is unchecked and its row greyed out.
     */
    private void processRadioButtonClick(CompoundButton buttonView, List<RadioButton> radioButtons) {
        for (RadioButton radioButton : radioButtons) {
            ViewGroup vg = (ViewGroup) radioButton.getParent();
            if (radioButton != buttonView) {
                radioButton.setChecked(false);
                disableViewGroup(vg);
            } else {
                enableViewGroup(vg);
            }
        }
    }

    private void setCheckBoxs() {
        //checkBoxs
        CheckBox prayNotificationBeforeEndOfFilesCb = (CheckBox) findViewById(R.id.pray_notification_before_end_of_file);
        CheckBox wifiCheckBox = (CheckBox) findViewById(R.id.network_wifi_checkbox);
        CheckBox saveToSdCB = (CheckBox) findViewById(R.id.save_to_sd_checkbox);
        CheckBox prayNotificationCheckBox = (CheckBox) findViewById(R.id.pray_notification_checkbox);
        CheckBox prayNotificationDayCheckBox = (CheckBox) findViewById(R.id.pray_notification_day_checkbox);

        // Each saved value is applied before the listeners below are attached, so restoring
        // neither stores preferences nor arms alarms.
        if (MWDApplication.getIfOnlyWifiEnable(this)) {
            wifiCheckBox.setChecked(true);
        }
        saveToSdCB.setChecked(MWDApplication.getDownloadToSDCardEnable(this));

        if (MWDApplication.getDateForPrayerNotification(this) != null) {
            prayNotificationCheckBox.setChecked(true);
            enableCheckBoxGroup(prayNotificationCheckBox);
            // Replaces the current-time default that initDataObjectsIfNeed would otherwise set
            // with the saved notification time.
            timeNotification = new DateObject(MWDApplication.getDateForPrayerNotification(this));
        }

        if (MWDApplication.getDateForPrayerDayNotification(this) != null) {
            prayNotificationDayCheckBox.setChecked(true);
            enableCheckBoxGroup(prayNotificationDayCheckBox);
            timeDayNotification = new DateObject(MWDApplication.getDateForPrayerDayNotification(this));
        }

        prayNotificationDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prayDayNotificationCheckedAction(buttonView, isChecked);
            }
        });

        prayNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prayNotificationCheckAction(buttonView, isChecked);
            }
        });

        prayNotificationBeforeEndOfFilesCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prayDownloadNotificationCheckAction(buttonView, isChecked);
            }
        });

        setOnClickForRadioButton();

        wifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wifiEnableCheckAction(isChecked);
            }
        });

        // Runs only on user changes after onCreate, by which time setAndInitEditTextView has
        // assigned downloadMusicPathEt.
        saveToSdCB.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            MWDApplication.setDownloadToSDCardEnable(this, isChecked);
            downloadMusicPathEt.setText(StorageUtil.getMusicFilesStorageDirectory(this).getAbsolutePath());
        }));
    }


    /**
     * Stores whether downloads are limited to Wi-Fi, matching the box's new state.
     */
    private void wifiEnableCheckAction(boolean isChecked) {
        if (isChecked) {
            MWDApplication.setIfOnlyWifiEnable(this, true);
        } else {
            MWDApplication.setIfOnlyWifiEnable(this, false);
        }
    }


    /**
     * A stored count of 0 means the notification is off; setAndInitEditTextView ticks the box only
     * for a non-zero count. When the field cannot be parsed, 5 is used.
     */
    private void prayDownloadNotificationCheckAction(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            int numberOfDays = convertStringToIntFromEdit(5, prayNotificationBeforeEndEt);
            enableCheckBoxGroup(buttonView);
            MWDApplication.setDownloadNotificationDayCount(this, numberOfDays);

        } else {
            MWDApplication.setDownloadNotificationDayCount(this, 0);
            disableCheckBoxGroup(buttonView);
        }
    }

    /**
     * The alarm is armed one day after the stored time, AlarmManager.INTERVAL_DAY being 86,400,000
     * ms, while the preference keeps the time without that shift.
     */
    private void prayNotificationCheckAction(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Date dateToAlarm = new Date(timeNotification.getDateForYMDHM().getTime() + AlarmManager.INTERVAL_DAY);

            alarmEveryDay.SetAlarm(this, dateToAlarm);
            MWDApplication.setValuesPrayerNotification(this, timeNotification.getDateForYMDHM().getTime());

            enableCheckBoxGroup(buttonView);

        } else {
            alarmEveryDay.CancelAlarm(this);
            MWDApplication.setValuesPrayerNotification(this, 0L);
            disableCheckBoxGroup(buttonView);
        }
    }

    /**
     * Arms the one-off alarm at the picked date and time, stores that time, and enables the row;
     * unchecking cancels it, stores 0 and greys the row out.
     */
    private void prayDayNotificationCheckedAction(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            Date dateToAlarm = timeDayNotification.getDateForYMDHM();

            alarmForDate.SetAlarm(this, dateToAlarm);
            MWDApplication.setValuesPrayerDayNotification(this, timeDayNotification.getDateForYMDHM().getTime());

            enableCheckBoxGroup(buttonView);
        } else {
            alarmForDate.CancelAlarm(this);
            MWDApplication.setValuesPrayerDayNotification(this, 0L);
            disableCheckBoxGroup(buttonView);
        }
    }

    /**
     * The two buttons live in one RadioGroup, so checking one unchecks the other. Its change
     * listener then stores false for the button that was unchecked.
     */
    private void setOnClickForRadioButton() {
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.setting_radio_group);
        RadioButton showSplashRb = (RadioButton) findViewById(R.id.show_splash_checkbox);
        RadioButton startActivityRb = (RadioButton) findViewById(R.id.start_day_activity_first);

        // These are restored before the listeners below are attached, so restoring writes no
        // preference and leaves uncheckOnNextClick false. The first click on a restored button
        // therefore only arms uncheckOnNextClick, and a second click is needed to uncheck it.
        if (MWDApplication.checkIfShowSplash(this)) {
            showSplashRb.setChecked(true);
        }
        if (MWDApplication.checkIfStartDayActivityFirst(this)) {
            startActivityRb.setChecked(true);
        }

        // CompoundButton toggles its checked state before the click listener runs. On a click that
        // newly checks a button, the change listener has already reset uncheckOnNextClick, so this
        // listener stores true. A repeated click finds the id still checked with uncheckOnNextClick
        // set, so it stores false and clears the group. Clearing the group then calls the change
        // listener with false.
        View.OnClickListener showSplashClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == radioGroup.getCheckedRadioButtonId() && uncheckOnNextClick) {
                    MWDApplication.setShowSplash(SettingsActivity.this, false);
                    radioGroup.clearCheck();
                } else {
                    MWDApplication.setShowSplash(SettingsActivity.this, true);
                    uncheckOnNextClick = true;
                }
            }
        };

        View.OnClickListener startActivityClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == radioGroup.getCheckedRadioButtonId() && uncheckOnNextClick) {
                    MWDApplication.setStartingActivityForDayActivity(SettingsActivity.this, false);
                    radioGroup.clearCheck();
                } else {
                    MWDApplication.setStartingActivityForDayActivity(SettingsActivity.this, true);
                    uncheckOnNextClick = true;
                }
            }
        };

        CompoundButton.OnCheckedChangeListener onCheckedSplashListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                uncheckOnNextClick = false;
                if (!isChecked) {
                    MWDApplication.setShowSplash(SettingsActivity.this, false);
                }
            }
        };

        CompoundButton.OnCheckedChangeListener onCheckedDayActivityListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                uncheckOnNextClick = false;
                if (!isChecked) {
                    MWDApplication.setStartingActivityForDayActivity(SettingsActivity.this, false);
                }
            }
        };

        showSplashRb.setOnClickListener(showSplashClickListener);
        startActivityRb.setOnClickListener(startActivityClickListener);
        showSplashRb.setOnCheckedChangeListener(onCheckedSplashListener);
        startActivityRb.setOnCheckedChangeListener(onCheckedDayActivityListener);
    }


    /**
     * Takes the checkbox's parent and enables that parent's second child, so the layout must place
     * each option's fields in a ViewGroup at index 1 next to its checkbox.
     */
    private void enableCheckBoxGroup(View buttonView) {
        ViewGroup vg = (ViewGroup) buttonView.getParent();
        vg = (ViewGroup) vg.getChildAt(1); // next container
        enableViewGroup(vg);
    }

    private void disableCheckBoxGroup(View buttonView) {
        ViewGroup vg = (ViewGroup) buttonView.getParent();
        vg = (ViewGroup) vg.getChildAt(1);
        disableViewGroup(vg);
    }

    /**
     * Only direct children are changed; nested groups are not entered.
     */
    private void disableViewGroup(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            disableView(vg.getChildAt(i));
        }
    }

    private void enableViewGroup(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            enableView(vg.getChildAt(i));
        }
    }

    /**
     * Every EditText in the group gets the same text, and other TextViews are only recoloured.
     */
    private void enableViewGroupAndSetEditText(ViewGroup vg, String editText) {
        for (int positionEt = 0; positionEt < vg.getChildCount(); positionEt++) {
            enableAndSetEditTextView(vg.getChildAt(positionEt), editText);
        }
    }

    private void enableAndSetEditTextView(View v, String editText) {
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(this.getResources().getColor(R.color.black));
        }
        if (v instanceof EditText) {
            ((EditText) v).setTextColor(this.getResources().getColor(R.color.black));
            v.setEnabled(true);
            ((EditText) v).setText(editText);
        }
    }

    private void enableView(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(this.getResources().getColor(R.color.black));
        }
        if (v instanceof EditText) {
            ((EditText) v).setTextColor(this.getResources().getColor(R.color.black));
            v.setEnabled(true);
        }
    }

    /**
     * An EditText matches both checks, which set the same grey, and it is also disabled so it
     * cannot be edited.
     */
    private void disableView(View v) {
        if (v instanceof EditText) {
            ((EditText) v).setTextColor(this.getResources().getColor(R.color.grey));
            v.setEnabled(false);
        }
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(this.getResources().getColor(R.color.grey));
        }
    }

    /**
     * Runs after setCheckBoxs has attached the listener to the before-end checkbox, so ticking it
     * here calls prayDownloadNotificationCheckAction, which stores the count just written to the
     * field. The text watcher is added later, so the final setText below stores nothing.
     */
    public void setAndInitEditTextView() {
        //editText

        fromEt = (EditText) findViewById(R.id.from_et);
        toEt = (EditText) findViewById(R.id.to_et);
        notificationTimeEt = (EditText) findViewById(R.id.pray_notification_et);
        dayCountEt = (EditText) findViewById(R.id.day_count_et);
        prayNotificationBeforeEndEt = (EditText) findViewById(R.id.pray_notification_before_end_et);
        prayNotificationDayTime = (EditText) findViewById(R.id.pray_notification_day_time_et);
        prayNotificationDay = (EditText) findViewById(R.id.pray_notification_day_et);
        downloadMusicPathEt = (EditText) findViewById(R.id.download_path_edittext);
        downloadMusicPathEt.setText(StorageUtil.getMusicFilesStorageDirectory(this).getAbsolutePath());
        setDateEditText(fromEt, fromDate);
        setDateEditText(toEt, toDate);

        setTimeToEditText(notificationTimeEt, timeNotification);
        setDateEditText(prayNotificationDay, timeDayNotification);
        setTimeToEditText(prayNotificationDayTime, timeDayNotification);
        dayCountEt.setText(String.valueOf(7));
        int daysBeforeEnd;
        if (MWDApplication.getDownloadNotificationDayCount(this) != 0) {
            daysBeforeEnd = MWDApplication.getDownloadNotificationDayCount(this);
            prayNotificationBeforeEndEt.setText(daysBeforeEnd + "");
            CheckBox prayNotificationBeforeEndOfFilesCb = (CheckBox) findViewById(R.id.pray_notification_before_end_of_file);
            prayNotificationBeforeEndOfFilesCb.setChecked(true);
            enableCheckBoxGroup(prayNotificationBeforeEndOfFilesCb);
        } else {
            daysBeforeEnd = 5;
        }
        // Sets the field in both branches, giving 5 when no count was saved.
        prayNotificationBeforeEndEt.setText(daysBeforeEnd + "");
    }

    /**
     * Hours are not padded and minutes are, so hour 9 with minute 5 shows as "9:05".
     */
    private void setTimeToEditText(EditText editText, DateObject dateObject) {
        String time = dateObject.getHour() + ":" + twoDigit(dateObject.getMinutes());
        editText.setText(time);
    }

    /**
     * The month is stored zero-based as Calendar uses it, so index 0 shows as 1; the text ends
     * with a space.
     */
    private void setDateEditText(EditText editText, DateObject dateObject) {
        String dateText = dateObject.getDay() + "-" + (dateObject.getMonth() + 1) + "-" + dateObject.getYear() + " ";
        editText.setText(dateText);
    }

    private String twoDigit(int minutes) {
        return String.format("%02d", minutes);
    }

    /**
     * All four holders start from the same current time but are separate objects, so changing one
     * through a picker leaves the others unchanged.
     */
    private void initDataObjectsIfNeed() {
        //initial dates
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        if (fromDate == null) {
            fromDate = new DateObject(day, month, year, hour, minute);
        }

        if (toDate == null) {
            toDate = new DateObject(day, month, year, hour, minute);
        }

        if (timeNotification == null) {
            timeNotification = new DateObject(day, month, year, hour, minute);
        }

        if (timeDayNotification == null) {
            timeDayNotification = new DateObject(day, month, year, hour, minute);
        }
    }

    /**
     * Each picker opens on ACTION_DOWN. Returning false lets the EditText handle the touch as
     * usual. Every touch builds a new dialog and listener bound to the DateObject held in the
     * field at that moment.
     */
    public void addListenersToEditText() {
        fromEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    createDatePickerDialog(createDatePickerListener(fromEt, fromDate, false), fromDate).show();
                }
                return false;
            }
        });

        toEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    createDatePickerDialog(createDatePickerListener(toEt, toDate, false), toDate).show();
                }
                return false;
            }
        });

        notificationTimeEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    createTimePickerDialog(createTimePickerListener(notificationTimeEt, timeNotification, true), timeNotification).show();
                }
                return false;
            }
        });

        prayNotificationDayTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    createTimePickerDialog(createTimePickerListener(prayNotificationDayTime, timeDayNotification, false), timeDayNotification).show();
                }
                return false;
            }
        });

        prayNotificationDay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only this date picker passes setAlarm as true, so choosing a day here
                    // re-arms the one-off alarm; the from and to pickers just update their dates.
                    createDatePickerDialog(createDatePickerListener(prayNotificationDay, timeDayNotification, true), timeDayNotification).show();
                }
                return false;
            }
        });

        // Every edit stores the count right away, and an empty or invalid entry stores 5. The
        // checkbox state is not read here.
        prayNotificationBeforeEndEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int dayCount = convertStringToIntString(5, s + "");
                MWDApplication.setDownloadNotificationDayCount(SettingsActivity.this, dayCount);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * DateObject keeps months zero-based, which is the form DatePickerDialog expects.
     */
    protected Dialog createDatePickerDialog(DatePickerDialog.OnDateSetListener datePickerListener, DateObject dateObject) {
        return new DatePickerDialog(this, datePickerListener, dateObject.getYear(), dateObject.getMonth(), dateObject.getDay());
    }

    private DatePickerDialog.OnDateSetListener createDatePickerListener(final EditText editText, final DateObject dateObject, final boolean setAlarm) {
        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                createDatePickerAction(year, month, day, dateObject, editText, setAlarm);
            }
        };
    }

    private void createDatePickerAction(int year, int month, int day, DateObject dateObject, EditText editText, boolean setAlarm) {
        createDatePickerActionYMD(year, month, day, dateObject, editText, setAlarm);
    }

    /**
     * Updates the shared DateObject in place so the download button and later dialogs see the new
     * date. The alarm, when set, uses the hour and minutes already held in the object.
     */
    private void createDatePickerActionYMD(int year, int month, int day, DateObject dateObject, EditText editText, boolean setAlarm) {
        dateObject.setYear(year);
        dateObject.setMonth(month);
        dateObject.setDay(day);

        String dateText = day + "-" + (month + 1) + "-" + year + " ";
        editText.setText(dateText);

        if (setAlarm) {
            alarmForDate.SetAlarm(this, dateObject.getDateForYMDHM());
            MWDApplication.setValuesPrayerDayNotification(this, dateObject.getDateForYMDHM().getTime());
        }
    }

    /**
     * The final true selects the 24-hour picker.
     */
    private Dialog createTimePickerDialog(TimePickerDialog.OnTimeSetListener timePickerListener, DateObject dateObject) {
        return new TimePickerDialog(this, timePickerListener, dateObject.getHour(), dateObject.getMinutes(), true);
    }

    private TimePickerDialog.OnTimeSetListener createTimePickerListener(final EditText editText, final DateObject dateObject, final boolean notificationForEveryDay) {
        return new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                createTimePickerAction(hourOfDay, minute, dateObject, editText, notificationForEveryDay);
            }
        };
    }

    /**
     * Stores the time and arms the matching alarm as soon as a time is picked, without reading
     * either checkbox. The daily alarm is armed at the picked time itself, with none of the
     * one-day shift used in prayNotificationCheckAction.
     */
    private void createTimePickerAction(int hourOfDay, int minute, DateObject dateObject, EditText editText, boolean notificationForEveryDay) {
        dateObject.setHour(hourOfDay);
        dateObject.setMinutes(minute);
        setTimeToEditText(editText, dateObject);

        if (notificationForEveryDay) {
            MWDApplication.setValuesPrayerNotification(this, dateObject.getDateForYMDHM().getTime());
            alarmEveryDay.SetAlarm(this, dateObject.getDateForYMDHM());
        } else  {
            MWDApplication.setValuesPrayerDayNotification(this, dateObject.getDateForYMDHM().getTime());
            alarmForDate.SetAlarm(this, dateObject.getDateForYMDHM());
        }
    }

    /**
     * Mutable holder of date and time fields in Calendar form, with zero-based months, from which
     * Date values are built on demand using the default time zone.
     */
    class DateObject {

        private int day;
        private int month;
        private int year;
        private int minutes;
        private int hour;

        /**
         * Splits a saved Date into fields; seconds and milliseconds are not kept.
         */
        DateObject(Date dateForYMDHM) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateForYMDHM);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minutes = cal.get(Calendar.MINUTE);
        }

        DateObject(int day, int month, int year, int hour, int minutes) {
            this.day = day;
            this.month = month;
            this.year = year;
            this.minutes = minutes;
            this.hour = hour;
        }

        /**
         * Calendar.set with year, month and day leaves the time fields from getInstance, so the
         * result carries the current time of day. Out-of-range values roll over under the lenient
         * Calendar.
         */
        public Date getDateForYMD() {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            return cal.getTime();
        }

        /**
         * Seconds are set to 0, but the millisecond field still comes from the current time.
         */
        public Date getDateForYMDHM() {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day, hour, minutes, 0);
            return cal.getTime();
        }

        public int getMinutes() {
            return minutes;
        }

        public void setMinutes(int minutes) {
            this.minutes = minutes;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }
    }

    /**
     * A result code of 1 for the chooser request stores the path from the "selected_dir" extra and
     * shows it in the path field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_CHANGE_MUSIC_PATH:
                if (resultCode == 1) {
                    String path = data.getStringExtra("selected_dir");
                    MWDApplication.setDownloadMusicPath(this, path);
                    downloadMusicPathEt.setText(path);
                    break;
                }
                // any other result falls through to the default handling
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
