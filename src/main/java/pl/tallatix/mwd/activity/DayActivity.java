/*
 * Shows prayers day by day in a ViewPager that starts on its middle page, and drives audio
 * playback through MediaPlayerService. togglePlayBack, seekPlayBack and stopPlayBack are the
 * public controls: start and stop reach the service as service intents, while toggle and seek go
 * out as broadcasts. The service reports progress, buffering, stop and download completion as
 * App.SERVICE_INFO broadcasts. The receiver registered in onResume turns these into seek bar and
 * time text updates on the page tagged with currentlyPlayingDay. currentlyPlayingDay and
 * currentlyPlayingPrayer hold the shared playback state: startPlayBack sets them, stopPlayBack
 * clears the day, and progress is drawn only while a day is set.
 */
package pl.tallatix.mwd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.constans.App;
import pl.tallatix.mwd.media.MediaPlayerService;
import pl.tallatix.mwd.media.PlayerState;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.util.Uf;

public class DayActivity extends PrimaryActivity implements BasePrimaryActivity.OnDataLoadedFinishListener {

    protected static final String TAG = DayActivity.class.getSimpleName();
    public static final String DAY_AUDIO_URL = "day_audio_url";
    public static final String TIME_STAMP = "time_stamp";
    /**
     * Audio length from the last progress broadcast, the value also used as the seek bar maximum.
     */
    protected int lastMax;
    private ViewPager mViewPager;
    private NewDayPagerAdapter adapter;
    private BroadcastReceiver broadcastReceiver;
    private MWDData currentlyPlayingPrayer;
    private String currentlyPlayingDay;
    /**
     * init makes the receiver mark the play button selected only on the first progress update it
     * draws. hasSkippedPlayback is set by a seek, so stopPlayBack does not report a finished
     * playback after the user jumped.
     */
    private boolean init = false, hasSkippedPlayback = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.day_activity);
        setMenu(getResources().getString(R.string.prayer), true, true, false, true);
        setPagerAdapter();
    }

    @Override
    protected void onPause() {
        // The receiver is registered again on every onResume, so each pause unregisters it. An
        // IllegalArgumentException for a receiver that is not registered is ignored.
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                // Do nothing
            }
        }
        super.onPause();
    }

    protected void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(App.SERVICE_INFO);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Download completion is handled on its own. Every page view tagged with the
                // finished file name is marked selected and loses its click listener, an event is
                // sent, and no progress is read from this intent.
                if (intent.hasExtra(ActionActivity.DOWNLOADING_FINISHED)) {
                    String fileName = intent.getStringExtra(ActionActivity.DOWNLOADING_FINISHED);
                    for (int i = 0; i < mViewPager.getChildCount(); i++) {
                        View v = mViewPager.getChildAt(i).findViewWithTag(fileName);
                        if (v != null) {
                            v.setSelected(true);
                            v.setOnClickListener(null);
                        }
                    }
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.google_analytics_category))
                            .setAction(getString(R.string.google_analytics_action_downloaded))
                            .setLabel(getAnalyticsLabel())
                            .build());
                    return;
                }

                // Without a playing day there is no page to update, so the progress is dropped.
                if (mViewPager == null) return;
                if (currentlyPlayingDay == null) return;

                // Each value stays 0 when its extra is absent. A value that is present but not an
                // int reads as -1.
                int audio_length = 0;
                if (intent.hasExtra("audio_length"))
                    audio_length = intent.getIntExtra("audio_length", -1);

                int buffered = 0;
                if (intent.hasExtra("audio_buffered"))
                    buffered = intent.getIntExtra("audio_buffered", -1);

                int seek_to = 0;
                if (intent.hasExtra("audio_played")) {
                    seek_to = intent.getIntExtra("audio_played", -1);

                    // The played position is also stored on the playing item, so the item keeps
                    // its place if playback is restarted from it.
                    if (currentlyPlayingPrayer != null)
                        currentlyPlayingPrayer.setPlayerProgress(seek_to);
                }

                // The playing page is found by its tag, which is the day string.
                View v = mViewPager.findViewWithTag(currentlyPlayingDay);
                if (v != null) {

                    if (!init) {
                        init = true;
                        View view = v.findViewById(R.id.playback_start);
                        if (!view.isSelected()) view.setSelected(true);
                    }

                    displayPlayerText(Uf.gTV(v, R.id.player_text), seek_to, audio_length);

                    SeekBar seekBar = Uf.gSB(v, R.id.audio_progress);
                    lastMax = audio_length;
                    seekBar.setMax(audio_length);
                    seekBar.setProgress(seek_to);
                    // buffered is a percentage of the length. For example, length 300000 and
                    // buffered 40 give a secondary progress of 300000 * 40 / 100 = 120000.
                    seekBar.setSecondaryProgress(audio_length * buffered / 100);
                }

                // A stop flag is handled after this intent's progress has been drawn, and then
                // playback state is cleared.
                if (intent.hasExtra("audio_stop")) stopPlayBack();
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        // Extras are read before the receiver is registered and before the adapter refresh, so a
        // date jump or playing day is applied first.
        getOnResumeExtras();
        registerReceiver();
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * A start made to show the playing prayer jumps to the service's date first. After that, the
     * first check that applies wins: today pick, then calendar pick, then notification date. The
     * first two clear their static field after use, so each acts only once.
     */
    private void getOnResumeExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean(START_ACTIVITY_FOR_PLAING_PRAY, false))
            refreshPositionOfViewPager(MediaPlayerService.stringDate);
        if (checkIfTodayDayWasPicked()) return;
        if (checkIfCalendarItemWasPicked()) return;
        checkIfNotificationWasSelected();
    }

    private boolean checkIfTodayDayWasPicked() {
        if (MWDApplication.todayCalendar != null) {
            String date = Common.getApiStringFromDate(MWDApplication.todayCalendar);
            checkIfDayIsPlaing(date);
            MWDApplication.todayCalendar = null;
            return true;
        }
        return false;
    }

    private boolean checkIfCalendarItemWasPicked() {
        if (MWDApplication.calendarDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Common.getDateFromApiString(MWDApplication.calendarDate));
            refreshPositionOfViewPager(Common.getApiStringFromDate(calendar.getTime()));
            MWDApplication.calendarDate = null;
            return true;
        }
        return false;
    }

    private void checkIfNotificationWasSelected() {
        if (MediaPlayerService.stringDate != null) {
            String dateFromNotification = Common.getApiStringFromDate(
                    Common.getDateFromString(MediaPlayerService.stringDate)
            );
            setDateForAdapterIfPlaying(dateFromNotification, true);
        }
    }

    /**
     * Marks the service's current date as the playing day without moving the pager.
     */
    private void checkIfDayIsPlaing(String today) {
        String yesterday = Common.getDateForPosition(today, -1);
        String tomorrow = Common.getDateForPosition(today, +1);
        String previousDate = MediaPlayerService.stringDate;
        if (previousDate != null) {
            setDateForAdapterIfPlaying(
                    today.equals(previousDate) ? today :
                            yesterday.equals(previousDate) ? yesterday :
                                    tomorrow.equals(previousDate) ? tomorrow :
                                            previousDate
                    , false
            );
        }

    }

    /**
     * shouldRefresh also re-centres the pager on that date, which only the notification path asks
     * for.
     */
    private void setDateForAdapterIfPlaying(String playingDate, boolean shouldRefresh) {
        setCurrentlyPlayingDay(playingDate);
        if (shouldRefresh) refreshPositionOfViewPager(playingDate);
    }

    /**
     * Moves one page back with animation, stopping at the first page.
     */
    public void swipeViewPagerLeft() {
        if (mViewPager.getCurrentItem() > 0)
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
    }

    public void swipeViewPagerRight() {
        // Moves one page forward with animation, stopping at position 1999.
        if (mViewPager.getCurrentItem() < 1999)
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
    }

    private void displayPlayerText(TextView v, int seek_to, int audio_length) {
        v.setText(Common.prepareAudioTimeSpan(seek_to, audio_length));
    }

    private void setPagerAdapter() {
        mViewPager = (ViewPager) findViewById(R.id.calendar_view_pager);
        // The adapter is built around the current date and the pager opens without animation at
        // MIDDLE_POSITION.
        adapter = new NewDayPagerAdapter(getSupportFragmentManager(), new Date());
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(NewDayPagerAdapter.MIDDLE_POSITION, false);
    }

    /**
     * Re-centres the adapter on date_string and jumps without animation to MIDDLE_POSITION, so the
     * chosen date is on the middle page. notifyDataSetChanged makes pages that already exist
     * redraw.
     */
    private void refreshPositionOfViewPager(String date_string) {
        adapter.setNewDataToAdapter(date_string);
        mViewPager.setCurrentItem(NewDayPagerAdapter.MIDDLE_POSITION, false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // A result without TIME_STAMP falls back to the current time.
            String date_string = Common.getApiStringFromDate(new Date(data.getLongExtra(TIME_STAMP, new Date().getTime())));
            refreshPositionOfViewPager(date_string);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Buttons are cleared, and the previous item is reset to 0 and paused. Then the new item is
     * sent to the service with its stored progress as the start position, so only the new item is
     * marked PLAYING.
     */
    public void startPlayBack(MWDData item, String day) {
        cleanPlayButtons();
        currentlyPlayingDay = day;
        if (currentlyPlayingPrayer != null) {
            currentlyPlayingPrayer.setPlayerProgress(0);
            currentlyPlayingPrayer.setPlayerState(PlayerState.PAUSED);
        }
        Intent svc = new Intent();
        svc.setAction(App.ACTION_PLAY);
        svc.setClass(DayActivity.this, MediaPlayerService.class);
        svc.putExtra(DAY_AUDIO_URL, item.getValue(MWDData.AUDIO_FILE).toString());
        svc.putExtra("seek_to", item.getPlayerProgress());
        startService(svc);
        currentlyPlayingPrayer = item;
        currentlyPlayingPrayer.setPlayerState(PlayerState.PLAYING);
    }

    public void togglePlayBack(MWDData item, String day) {
        // With no playing day, or a different one, new playback starts and a start event is
        // logged. For the same day only AUDIO_TOGGLE is sent, and the item's state flips between
        // PLAYING and PAUSED locally.
        if (currentlyPlayingDay == null || !day.equals(currentlyPlayingDay)) {
            startPlayBack(item, day);
            hasSkippedPlayback = false;
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.google_analytics_category))
                    .setAction(getString(R.string.google_analytics_action_playback_start))
                    .setLabel(getAnalyticsLabel())
                    .build());
        } else {
            sendBroadcast(new Intent(App.AUDIO_TOGGLE));
            if (item.getPlayerState() == PlayerState.PLAYING)
                item.setPlayerState(PlayerState.PAUSED);
            else item.setPlayerState(PlayerState.PLAYING);
        }
    }

    public void stopPlayBack() {
        // Clearing the day first makes later progress broadcasts stop updating any page.
        currentlyPlayingDay = null;
        if (currentlyPlayingPrayer != null) {
            currentlyPlayingPrayer.setPlayerState(PlayerState.STOPPED);
            currentlyPlayingPrayer.setPlayerProgress(0);
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MediaPlayerService.class);
        stopService(intent);
        cleanPlayButtons();

        // A finished event is sent only if no seek happened since the last start. The flag is then
        // reset for the next playback.
        if (!hasSkippedPlayback)
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.google_analytics_category))
                    .setAction(getString(R.string.google_analytics_action_playback_finished))
                    .setLabel(getAnalyticsLabel())
                    .build());
        hasSkippedPlayback = false;
    }

    /**
     * The label is the playing item's DATE_START_NT value, or a fixed text when nothing has been
     * played yet.
     */
    private String getAnalyticsLabel() {
        return (currentlyPlayingPrayer == null) ? "Nieznane" :
                String.format(Locale.getDefault(), "%s", currentlyPlayingPrayer.getValue(MWDData.DATE_START_NT));
    }

    /**
     * Progress is always stored on the item. The service is told to seek only when the tag matches
     * the playing day, so moving another day's seek bar just sets where that day will start.
     */
    public void seekPlayBack(int progress, String tag, MWDData data) {
        data.setPlayerProgress(progress);
        if (currentlyPlayingDay == null || !tag.equals(currentlyPlayingDay))
            return;

        Intent intent = new Intent(App.AUDIO_SEEK);
        intent.putExtra("seek_to", progress);
        sendBroadcast(intent);
        hasSkippedPlayback = true;
    }

    public void setCurrentlyPlayingDay(String currentlyPlayingDay) {
        this.currentlyPlayingDay = currentlyPlayingDay;
    }

    private void cleanPlayButtons() {
        // Unselects the play button on every page currently attached to the pager.
        if (mViewPager == null) return;
        View view;
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            view = Uf.gV(mViewPager.getChildAt(i), R.id.playback_start);
            if (view != null) view.setSelected(false);
        }
    }

    /**
     * Page data goes to the adapter after a 200 ms delay posted on the pager. It is dropped if the
     * pager has not been created yet.
     */
    @Override
    public void OnDataLoadedFinish(final String date_string, final String tag, final MWDData[] items) {
        if (mViewPager == null) return;
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.updateData(date_string, tag, items);
            }
        }, 200);
    }
}
