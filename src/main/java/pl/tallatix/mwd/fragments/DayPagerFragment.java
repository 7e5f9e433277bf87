package pl.tallatix.mwd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.activity.DayActivity;
import pl.tallatix.mwd.media.PlayerState;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.util.Uf;
import pl.renvivo.android.model.DatabaseRow;

/**
 * Class responsible for showing separate slides.
 * Slide consists of reading information and data (date, holiday name, etc.) for particular day
 */
public class DayPagerFragment extends BaseDayPagerFragment {

    /**
     * These argument keys are read in onCreate, so this fragment must be created through
     * newInstance.
     */
    public static final String POSITION_EXTRA = "POSITION_EXTRA";
    public static final String CURRENT_DATE_EXTRA = "CURRENT_DATE_EXTRA";

    private String dateForPosition;
    private MWDData element;
    private LinearLayout mainView;
    /**
     * Prevents triggering the download more than once per created view.
     * Reset in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle) onCreateView}.
     */
    private boolean downloadWasTriggered = false;

    /**
     *
     * @param position
     *            position of day in current order
     * @param currentTime
     *            the reference date the position is counted from
     * @return fragment showing the day
     */
    public static Fragment newInstance(int position, String currentTime) {
        DayPagerFragment f = new DayPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION_EXTRA, position);
        bundle.putString(CURRENT_DATE_EXTRA, currentTime);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.position = getArguments().getInt(POSITION_EXTRA);
        this.currentTime = getArguments().getString(CURRENT_DATE_EXTRA);
    }

    /**
     * Method responsible for creating view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view may request a download once again, and gets the row bound to it.
        downloadWasTriggered = false;
        element = null;
        mainView = (LinearLayout) inflater.inflate(R.layout.day_pager_view, container, false);
        TextView date = Uf.gTV(mainView, R.id.calendar_item_fragment_date_tv);
        // Position 1000 is the reference date
        int offset = position - MIDDLE_POSITION;

        // Position 1000 maps to currentTime itself; position 997 gives offset -3 and position 1003
        // gives offset 3.
        dateForPosition = Common.getDateForPosition(currentTime, offset);
        // The root view carries its date string as its tag.
        mainView.setTag(dateForPosition);
        date.setText(Common.getMonthAndDayFromDateSevenDays(inflater.getContext(), dateForPosition));
        date.setTypeface(Uf.getBreeFont(container.getContext()));
        final View checkbox = mainView.findViewById(R.id.day_pager_check_box);
        if (((DayActivity) inflater.getContext()).getSelectedFavorites().contains(dateForPosition)
                || Common.checkIfDateIsFavourite(dateForPosition)) {

            checkbox.setSelected(true);
        } else {
            checkbox.setSelected(false);
        }
        // A pending deletion overrides both favourite sources, so this check must come after the
        // one above.
        if (((DayActivity) inflater.getContext()).getDeletedFavorites().contains(dateForPosition)) {
            checkbox.setSelected(false);
        }

        setSwipeArrows(mainView);

        checkbox.setOnClickListener(createFavBtnClickListener(container, dateForPosition));

        Uf.gV(mainView, R.id.playback_stop).setOnClickListener(createStopPlaybackClickListener());
        refreshElementDataIfNotSet();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        refreshElementDataIfNotSet();
    }

    /**
     * Set the data to the element
     */
    private void refreshElementDataIfNotSet() {
        // Called from refresh() and onResume, which may run before the view exists.
        if (mainView == null) {
            return;
        }

        DayActivity dayActivity = (DayActivity) mainView.getContext();

        String[] selectionArgs = {
                dateForPosition
        };

        // Get the data from the database
        DatabaseRow row = MWDDataTable.getInstance().findOne(MWDData.DATE_START_NT.getName() + " = ?",
                selectionArgs, null);
        // With no stored row, the first call starts one download for this view. Any later call
        // that still finds no row reaches setDataToElement with null and shows the no-data state.
        if (row == null && !downloadWasTriggered) {
            downloadWasTriggered = true;
            // Download the data for the day
            dayActivity.getDataFromApiForDay(dateForPosition, dayActivity, false);
        } else {
            setDataToElement(mainView, (MWDData) row, dateForPosition);
        }
    }

    /**
     * Set the day data to the element
     *
     * @param view
     * @param data
     * @param date
     */
    private void setDataToElement(View view, MWDData data, String date) {
        if (data == null) {
            setElementNoData(view);
            return;
        }
        // Only the first non-null row is bound to a view; later rows for it are ignored.
        if (this.element != null) {
            return;
        }

        this.element = data;
        // the no-data state shown while the week loads has removed the check box listener
        view.findViewById(R.id.day_pager_check_box).setOnClickListener(createFavBtnClickListener(mainView, date));

        // TextView with the name of the day
        TextView dayTv = Uf.gTV(view, R.id.calendar_item_fragment_date_name_tv);
        // getDayNameInt is shifted down by one to index R.array.days.
        dayTv.setTypeface(Uf.getBasicFont(view.getContext()));

        // Get days names array
        String[] daysNamesArray = view.getContext().getResources().getStringArray(R.array.days);

        // Set the name of the day
        dayTv.setText(daysNamesArray[Common.getDayNameInt(date) - 1]);

        setCommonDataToElement(view, data, date);
    }

    @Override
    protected String getFacebookShareMsg(Context context, String prayLink, MWDData data) {
        // The share text is built from the pattern using the row's date string and prayLink.
        return context.getString(R.string.pray_share_pattern, data.getDateString(), prayLink);
    }

    @Override
    protected void setPlayStopButtons(final DayActivity dayActivity, final View view, final MWDData data,
            final String dateStart) {
        final View stopBtn = Uf.gV(view, R.id.playback_stop);
        final View playBtn = Uf.gV(view, R.id.playback_start);
        playBtn.setOnClickListener(v -> {

            // Playback is refused only when the file is not downloaded and there is no network;
            // downloaded files play offline.
            if (!data.fileDownloaded(getContext()) && !Common.isNetworkAvailable(dayActivity)) {
                Toast.makeText(dayActivity, R.string.no_internet, Toast.LENGTH_SHORT).show();

            } else {
                dayActivity.togglePlayBack(data, dateStart);
                // The button toggles its selected state only when playback was actually toggled.
                v.setSelected(!v.isSelected());
            }
        });
        stopBtn.setOnClickListener(v -> {
            // Stopping also resets the progress bar and the play button and redisplays the audio
            // time.
            dayActivity.stopPlayBack();
            Uf.gSB(view, R.id.audio_progress).setProgress(0);
            Uf.gV(view, R.id.playback_start).setSelected(false);
            displayAudioTime(dayActivity, view, data);
        });
        // Restores the selected play button when the view is rebuilt while this item is playing.
        if (data.getPlayerState() == PlayerState.PLAYING) {
            playBtn.setSelected(true);
        }
    }

    public String getCurrentTime() {
        return this.currentTime;
    }
}
