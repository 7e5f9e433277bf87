package pl.tallatix.mwd.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import pl.tallatix.mwd.CalendarPageElement;
import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.activity.BasePrimaryActivity;
import pl.tallatix.mwd.activity.WeekActivity;
import pl.tallatix.mwd.media.FileDownloadService;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.util.Uf;

/**
 * Class that implements "Calendar" page.
 */
public class CalendarFragment extends Fragment implements BasePrimaryActivity.OnDataLoadedFinishListener {

    /**
     * Extra value for dialogs used in this class
     */
    private static final int WEEK_DIALOG = 33;
    /**
     * Extra value for dialogs used in this class
     */
    private static final int MONTH_DIALOG = 34;
    /**
     * Extra value for dialogs used in this class
     */
    private static final int YEAR_DIALOG = 35;
    /**
     * Current instance of the activity
     */
    private WeekActivity activity;
    /**
     * Week view
     */
    private ViewGroup container1;
    /**
     * Week view
     */
    private ViewGroup container2;
    /**
     * Current calendar page element
     */
    private CalendarPageElement element;
    private MWDData[] rows;
    /**
     * Position of current day in the view
     */
    private int currentMarkChild = -1;


    /**
     * Must be called before the view is created, otherwise onCreateView leaves the screen instead
     * of loading a week.
     */
    public void setCalendar(CalendarPageElement element) {
        this.element = element;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        /**
         * Get additional data
         */
        getExtras();
        // The host activity must be a WeekActivity, or this cast throws.
        activity = (WeekActivity) getActivity();

        // setLayout needs the inflated view and runs before the data request, so the day slots
        // already show names and numbers when rows arrive.
        final LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.calendar_fragment, container, false);
        setLayout(inflater, mainView);
        // Without a page element there is nothing to show, so the screen is left via back
        // navigation; the inflated view is still returned.
        if (element == null) {
            activity.onBackPressed();
        } else {
            // Rows for the week are requested starting at its first date, and this fragment is
            // passed as the listener, so they arrive in OnDataLoadedFinish.
            activity.getDataFromApiForDay(element.getFirstDate(), this, true);
        }
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    private void getExtras() {
        final Bundle extras = getArguments();
        if (extras != null) {
            /**
             * position that should be marked
             */
            if (extras.containsKey("mark_child_position")) {
                // Defaults to -1, so no day is marked unless the argument is present.
                currentMarkChild = extras.getInt("mark_child_position");
            }
        }
    }

    private void refreshData() {
        // Expects both containers and the activity to be set, so it only works after onCreateView.
        // Without a page element, the screen is being left and there is nothing to refresh. Only
        // the favourite and download states are updated here, not the day texts.
        if (element == null)
            return;
        for (int i = 0; i < element.getList().size(); i++) {

            // Get date String
            String dateString = element.getList().get(i);

            // Get the view to update
            int id = 1 + 2 * (i % 4);
            // Days 0 to 3 go into container1 and the rest into container2, always at odd child
            // indices 1, 3, 5, 7; for example, day 5 uses child 3 of container2.
            ViewGroup dayView;
            if (i < 4) {
                dayView = (ViewGroup) container1.getChildAt(id);
            } else {
                dayView = (ViewGroup) container2.getChildAt(id);
            }

            refreshCheckBoxView(dayView, i);

            // rows stays null until the first OnDataLoadedFinish, so only the checkboxes are
            // refreshed before that.
            if (rows != null) {
                for (MWDData data : rows) {
                    if (dateString.equals(data.getDateString())) {
                        refreshDownloadView(dayView, data);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The selected state marks a downloaded file. A download click handler is attached only while
     * the file is missing, and removed once it is there; the tag holds that file's name.
     */
    private void refreshDownloadView(ViewGroup dayView, MWDData data) {
        View downloadView = dayView.findViewById(R.id.calendar_day_view_download);

        if (data.fileDownloaded(getContext())) {
            downloadView.setSelected(true);
            downloadView.setOnClickListener(null);
        } else {
            downloadView.setSelected(false);
            final String fileName = data.getValue(MWDData.AUDIO_FILE).toString();
            downloadView.setTag(fileName);
            downloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's context must be a WeekActivity for this cast.
                    downloadFile((WeekActivity) v.getContext(), fileName);
                }
            });
        }
    }

    /**
     * Set the layout elements
     *
     * @param inflater
     * @param mainView
     */
    private void setLayout(final LayoutInflater inflater, View mainView) {

        TextView weekTv = (TextView) mainView.findViewById(R.id.calendar_week_tv);
        if (weekTv != null && element != null) {
            // The label shows the day of the first and of the last date of the week.
            weekTv.setText(Common.getDayFromDate(element.getFirstDate()) + " - " + Common.getDayFromDate(element.getLastDate()));
            weekTv.setTypeface(Uf.getBasicFont(mainView.getContext()));
            weekTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] weeks = activity.mMyFragmentPagerAdapter.getListOfWeekForMonth(
                            element.getMonth(), element.getYear());

                    // The week list is indexed from zero, and the current week index is both the
                    // preselected row and the value sent back to goToPage.
                    createChooseDialog(inflater, v.getContext(), element.getWeek(), weeks, WEEK_DIALOG).show();
                }
            });
        }

        TextView monthTv = (TextView) mainView.findViewById(R.id.calendar_month_tv);
        if (monthTv != null && element != null) {
            // Months are 1-based and the name array is 0-based, so month 1 maps to entry 0.
            monthTv.setText(getResources().getStringArray(R.array.months)[element.getMonth() - 1]);
            monthTv.setTypeface(Uf.getBasicFont(mainView.getContext()));
            monthTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Months are 1-based, the list of month names is 0-based
                    createChooseDialog(inflater, v.getContext(), element.getMonth() - 1, getResources().getStringArray(R.array.months), MONTH_DIALOG).show();
                }
            });
        }
        TextView yearTv = (TextView) mainView.findViewById(R.id.calendar_year_tv);
        if (yearTv != null && element != null) {
            yearTv.setText("" + element.getYear());
            yearTv.setTypeface(Uf.getBasicFont(mainView.getContext()));
            yearTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] years = activity.mMyFragmentPagerAdapter.getListOfYears();

                    activity.mMyFragmentPagerAdapter.getPagePositionAndViewChildPositionFor(Common.getApiStringFromDate(new Date()));

                    // The year dialog preselects by list position, not by the year value.
                    createChooseDialog(inflater, v.getContext(), element.getYearPosition(), years, YEAR_DIALOG).show();

                    activity.mMyFragmentPagerAdapter.getPagePositionAndViewChildPositionFor(Common.getApiStringFromDate(new Date()));
                }
            });
        }

        // The containers must be assigned before setDataForElements, which reads their children.
        container1 = (ViewGroup) mainView.findViewById(R.id.calendar_container_1);
        container2 = (ViewGroup) mainView.findViewById(R.id.calendar_container_2);

        // A null argument fills only the static part of every day: names, numbers and fonts.
        setDataForElements(null);
    }

    /**
     * Add the data to the day elements
     *
     * @param rows - rows with data
     */
    private void setDataForElements(MWDData[] rows) {

        // With rows, only days whose date string matches a row get data. Unmatched days keep what
        // they already show.
        if (element != null && element.getList() != null) {
            for (int i = 0; i < element.getList().size(); i++) {

                // Get the view to update
                int id = 1 + 2 * (i % 4);
                ViewGroup dayView;
                if (i < 4) {
                    dayView = (ViewGroup) container1.getChildAt(id);
                } else {
                    dayView = (ViewGroup) container2.getChildAt(id);
                }

                if (rows != null) {
                    // Get the data
                    String dateString = element.getList().get(i);

                    for (MWDData data : rows) {
                        if (dateString.equals(data.getDateString())) {
                            setDataForDayElement(dayView, data);
                            break;
                        }
                    }
                } else {
                    // The list position indexes R.array.days directly, so the week list must not
                    // be longer than that array.
                    setDayElement(i, dayView);
                }
            }
        }
    }

    /**
     * Set the data to the elements
     *
     * @param dayView  - view to update
     * @param data - data used
     */
    private void setDataForDayElement(ViewGroup dayView, final MWDData data) {
        if (data == null) {
            return;
        }
        dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a day opens it on the Day screen.
                activity.openDay(data.getDateString());
            }
        });
        View checkBox = dayView.findViewById(R.id.calendar_day_view_checkbox);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox's own selected state decides whether the date is added to or
                // removed from the favourites.
                if (!v.isSelected()) {

                    v.setSelected(true);
                    activity.setFavoritesDate(data.getDateString());

                } else {
                    v.setSelected(false);
                    activity.deleteFavoritesDate(data.getDateString());
                }
            }
        });

        // TextView with the reading
        TextView readingTv = (TextView) dayView.findViewById(R.id.calendar_day_reading_tv);

        // TextView with the holiday name
        TextView holidayTv = (TextView) dayView.findViewById(R.id.calendar_day_holiday_name_tv);

        // Add the data
        readingTv.setText("" + data.getValue(MWDData.SIGLA));
        // Concatenating with "" accepts any value type; a null value is shown as the text "null".
        holidayTv.setText("" + data.getValue(MWDData.TITLE));

        // Runs after the texts are set, so a day with data also gets its download state.
        refreshDownloadView(dayView, data);
    }

    /**
     * Method responsible for downloading content for particular date.
     *
     * @param activity
     * @param fileName name of the file on server
     */
    protected void downloadFile(WeekActivity activity, String fileName) {
        Intent downloadService = new Intent();
        downloadService.setClass(activity, FileDownloadService.class);
        // The service gets a one-element file array and an empty day URL.
        downloadService.putExtra(FileDownloadService.INTENT_EXTRA_FILES, new String[]{fileName});
        downloadService.putExtra(FileDownloadService.DAY_URL, "");
        activity.startService(downloadService);
    }

    /**
     * Refresh the check box status
     *
     * @param dayView
     * @param i       - day position
     */
    private void refreshCheckBoxView(ViewGroup dayView, int i) {
        View checkBox = dayView.findViewById(R.id.calendar_day_view_checkbox);

        // A day counts as a favourite if it is stored as one or is among the selections still held
        // by the activity.
        if (Common.checkIfDateIsFavourite(element.getList().get(i))
                || activity.getSelectedFavorites().contains(element.getList().get(i))) {

            checkBox.setSelected(true);
        } else {
            checkBox.setSelected(false);
        }
    }

    /**
     * Set the day elements
     *
     * @param position - day position
     * @param dayView  - current view
     */
    private void setDayElement(int position, ViewGroup dayView) {

        // TextView with the name of the day
        TextView dayTv = (TextView) dayView.findViewById(R.id.calendar_day_day_name_tv);

        // Get days names array
        String[] daysNamesArray = getResources().getStringArray(R.array.days);

        // Set the name of the day
        dayTv.setText(daysNamesArray[position]);
        dayTv.setTypeface(Uf.getBasicFont(dayTv.getContext()));

        // TextView with the number of the day
        TextView dayNrTv = (TextView) dayView.findViewById(R.id.calendar_day_day_number_tv);

        // Set the number of the day.
        dayNrTv.setText(Common.getDayFromDate(element.getList().get(position)));
        dayNrTv.setTypeface(Uf.getBreeFont(dayTv.getContext()));

        // TextView with the month name
        TextView monthTv = (TextView) dayView.findViewById(R.id.calendar_day_month_name_tv);

        // Add the month name to the TextView.
        monthTv.setText(getResources().getStringArray(R.array.months)[Common.getMonthFromDate(element.getList().get(position))]);
        monthTv.setTypeface(Uf.getBreeItalicFont(dayTv.getContext()));

        TextView readingTv = (TextView) dayView.findViewById(R.id.calendar_day_reading_tv);
        readingTv.setTypeface(Uf.getBasicFont(dayTv.getContext()));

        TextView holidayTv = (TextView) dayView.findViewById(R.id.calendar_day_holiday_name_tv);
        holidayTv.setTypeface(Uf.getBasicFont(dayTv.getContext()));

        // Only the day at the position passed in "mark_child_position" is drawn in black; the
        // default of -1 matches no day.
        if (currentMarkChild == position) {
            int blackColor = getResources().getColor(R.color.black);
            dayNrTv.setTextColor(blackColor);
            monthTv.setTextColor(blackColor);
            readingTv.setTextColor(blackColor);
            holidayTv.setTextColor(blackColor);
        }
    }

    /**
     * Method returns dialog for choosing a week, month or year to switch to.
     *
     * @param context  Activity context
     * @param position initially selected position in the list
     */
    private Dialog createChooseDialog(final LayoutInflater inflater, final Context context, int position, String[] values, final int dialog) {
        // A translucent theme with no title, so the list is shown over the current page on a
        // translucent black background.
        final Dialog d = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        d.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        d.setContentView(R.layout.calendar_choose_dialog);
        d.setCancelable(true);

        /**
         * Get the list
         */
        ListView lv = (ListView) d.findViewById(R.id.calendar_choose_dialog_list);

        /**
         * Set the list adapter
         */
        final CircularArrayAdapter adapter = new CircularArrayAdapter(context, R.layout.calendar_choose_list_element, values, inflater, position, false);

        /**
         * Set the adapter to the list
         */
        adapter.setSelectedItem(1);

        // The adapter is created with the current position, so that row is highlighted and
        // scrolled into view when shown.
        lv.setAdapter(adapter);
        lv.setSelection(position);

        // set onClick listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedItem(position);
                // go to selected page
                if (dialog == MONTH_DIALOG) {
                    // The list position is 0-based, so adding 1 gives the 1-based month goToPage
                    // expects. Week and year stay as they are.
                    activity.goToPage(element.getWeek(), adapter.selectedListItem
                            + 1, element.getYear());
                } else if (dialog == WEEK_DIALOG) {
                    activity.goToPage(adapter.selectedListItem, element.getMonth(),
                            element.getYear());
                } else if (dialog == YEAR_DIALOG) {
                    // The year comes from parsing the chosen entry, so every entry in the year
                    // list must be a plain integer.
                    activity.goToPage(element.getWeek(), element.getMonth(),
                            adapter.getSelectedYear());
                }
                // The dialog closes only after navigation has been requested.
                d.cancel();
            }
        });

        // Go back to list
        d.findViewById(R.id.calendar_choose_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.cancel();
            }
        });

        return d;
    }

    /**
     * Backs the choose dialog. In finite mode positions index the array directly. In infinite mode
     * the count is Integer.MAX_VALUE and positions wrap by modulo.
     */
    public class CircularArrayAdapter extends ArrayAdapter<String> {

        /**
         * Infinite values
         */
        public static final int HALF_MAX_VALUE = Integer.MAX_VALUE / 2;
        public final int MIDDLE;

        /**
         * Layout id of the elements
         */
        private int textLayoutId = 0;

        /**
         * Current position in the list
         */
        public int selectedListItem = -1;

        /**
         * Last selected text
         */
        private String lastSelected = "";

        /**
         * Inflater used
         */
        private LayoutInflater inflater;

        /**
         * Infinite list
         */
        private boolean infiniteList = false;

        /**
         * Objects list
         */
        private String[] objects;

        /**
         * Create the adapter with the initially selected position
         *
         * @param selectedPost initially selected position
         * @param isInfinite   whether the list repeats endlessly
         */
        public CircularArrayAdapter(Context mContext, int textViewResourceId,
                                    String[] objects, LayoutInflater inflater, int selectedPost, boolean isInfinite) {
            super(mContext, textViewResourceId, objects);
            this.textLayoutId = textViewResourceId;
            this.objects = objects;
            if (isInfinite) {
                // In infinite mode selectedPost is treated as 1-based, so 0 would index -1 and
                // throw; in finite mode it is 0-based.
                lastSelected = objects[selectedPost - 1];
            } else {
                lastSelected = objects[selectedPost];
            }

            this.selectedListItem = selectedPost;
            // The value is rounded down to a multiple of the array length and then offset. With 12
            // entries, HALF_MAX_VALUE % 12 is 3, so for selectedPost 5 the result is 1073741820 +
            // 4; modulo 12 that lands on entry 4.
            MIDDLE = HALF_MAX_VALUE - HALF_MAX_VALUE % objects.length + selectedPost - 1;
            this.inflater = inflater;
            this.infiniteList = isInfinite;
        }

        /**
         * Set the selected item in the list
         *
         * @param selected - pos selected
         */
        public void setSelectedItem(int selected) {
            // The modulo maps wrapped positions back into the array; with 12 entries, position 14
            // becomes 2.
            selectedListItem = selected % objects.length;
        }

        /**
         * Get the selected year
         *
         */
        public int getSelectedYear() {
            return Integer.parseInt(objects[selectedListItem]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            // Recycled rows are reused, so the background is reset in both branches below to keep
            // an old highlight from carrying over.
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(textLayoutId, parent, false);
            }

            String item;
            if (infiniteList) {
                item = objects[position % objects.length];
            } else {
                item = objects[position];
            }
            TextView txt = (TextView) view.findViewById(R.id.calendar_choose_list_tv);
            txt.setText(item);

            LinearLayout layout = (LinearLayout) view;

            // The highlight is matched by text against the value fixed at construction, so it
            // stays on the initial entry after clicks, and any duplicate text is highlighted too.
            if (item.equals(lastSelected)) {
                layout.setBackgroundColor(getResources().getColor(R.color.selector_color));
            } else {
                layout.setBackgroundColor(getResources().getColor(R.color.white));
            }

            txt.setTypeface(Uf.getOpenSansRegularFont(view.getContext()));

            return view;
        }

        @Override
        public int getCount() {

            if (infiniteList) {
                // A practically endless count; getView wraps positions with modulo.
                return Integer.MAX_VALUE;
            }
            return objects.length;
        }
    }

    @Override
    public void OnDataLoadedFinish(String url, String listName, MWDData[] rows) {
        // Rows are kept so that refreshData in onResume can update the download state later.
        this.rows = rows;

        setDataForElements(rows);
    }

}
