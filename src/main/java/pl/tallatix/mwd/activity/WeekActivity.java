/*
 * Shows the calendar as a ViewPager of week pages covering a range of months. onCreate builds a
 * CalendarMake with one element per month and hands it to WeekPagerFragmentAdapter. It then moves
 * to the page that holds today and marks today's cell. While the activity is resumed, a broadcast
 * receiver listens for finished downloads and marks the matching views in the pages currently
 * attached.
 */
package pl.tallatix.mwd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import pl.tallatix.mwd.CalendarMake;
import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.constans.App;

public class WeekActivity extends PrimaryActivity {

    private CalendarMake calendarObject;
    public WeekPagerFragmentAdapter mMyFragmentPagerAdapter;
    private ViewPager mViewPager;
    public String currentDate;
    /**
     * A new receiver is created on each onResume and unregistered in onPause, so at most one is
     * registered while the activity runs.
     */
    private BroadcastReceiver bRec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.week);
        setMenu(getResources().getString(R.string.calendar), true, true, true, false);
        getExtras();
        createAndGenerateCalendar();
        mViewPager = (ViewPager) findViewById(R.id.calendar_view_pager);
        mMyFragmentPagerAdapter = new WeekPagerFragmentAdapter(getSupportFragmentManager(), calendarObject);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        setPositionForCurrentDate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bRec != null) {
            try {
                this.unregisterReceiver(bRec);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBrodcastReceiver();
    }

    protected void registerBrodcastReceiver() {

        IntentFilter intentFilter = new IntentFilter(App.SERVICE_INFO);

        bRec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(ActionActivity.DOWNLOADING_FINISHED)) {
                    String fileName = intent.getStringExtra(ActionActivity.DOWNLOADING_FINISHED);
                    // Only pages currently attached as pager children are searched.
                    for(int i=0; i<mViewPager.getChildCount();i++) {
                        View v = mViewPager.getChildAt(i).findViewWithTag(fileName);
                        if (v!=null) {
                            // Views are tagged with their file name; a finished one is shown
                            // selected and loses its click handler.
                            v.setSelected(true);
                            v.setOnClickListener(null);
                        }
                    }
                }
            }
        };
        this.registerReceiver(bRec, intentFilter);
    }


    private void getExtras() {
        currentDate = Common.getApiStringFromDate(new Date());
    }

    private void createAndGenerateCalendar() {
        calendarObject = new CalendarMake();
        long maxRange = MWDApplication.getMaxCalendarRange(this);
        long minRange = MWDApplication.getMinCalendarRange(this);

        // A zero for either bound falls back to every month of 2010 through 2016, 84 elements.
        if (maxRange == 0 || minRange == 0) {
            for (int i = 0; i < 7; i++) {
                for (int j = 1; j < 13; j++) {
                    int year = 2010 + i;
                    calendarObject.createElement(j, year);
                }
            }
        } else {
            generateCalendarForMinAndMax(minRange, maxRange);
        }
    }

    /**
     * Adds one element per month from the minimum month to the maximum month, both included.
     * Example: March 2015 to February 2017 gives months 3-12 of 2015, all of 2016 and months 1-2
     * of 2017, which is 24 elements. If the maximum year is before the minimum year, nothing is
     * added.
     */
    private void generateCalendarForMinAndMax(long minRange, long maxRange) {
        int minMonth = getMonth(minRange);
        int minYear = getYear(minRange);
        int maxYear = getYear(maxRange);
        int maxMonth = getMonth(maxRange);
        for (int i = minYear; i <= maxYear; i++) {
            int startF = 1;
            int endF = 12;
            if (i == minYear)
                startF = minMonth;
            if (i == maxYear)
                endF = maxMonth;
            for (int j = startF; j <= endF; j++) {
                calendarObject.createElement(j, i);
            }
        }
    }

    public int getMonth(long dateInLong) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(dateInLong));
        // Calendar.MONTH counts from 0, so 1 is added to get 1-12; both helpers read the date in
        // the device's default time zone.
        return c.get(Calendar.MONTH) + 1;
    }

    public int getYear(long dateInLong) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(dateInLong));
        return c.get(Calendar.YEAR);
    }

    public void openDay(String currentDay) {
        // The chosen day travels through the shared static field, not through intent extras.
        MWDApplication.calendarDate = currentDay;
        startCalendarItemActivity();
    }

    public void goToPage(int week, int month, int year) {
        int position = mMyFragmentPagerAdapter.getPagePositionFor(week, month, year);
        // The page count means the month has no row at this index: its last row is shown instead.
        while (position == mMyFragmentPagerAdapter.getCount() && week > 0)
            position = mMyFragmentPagerAdapter.getPagePositionFor(--week, month, year);
        mViewPager.setCurrentItem(position, true);
    }

    public void setPositionForCurrentDate() {
        if (currentDate == null)
            currentDate = Common.getApiStringFromDate(new Date());
        // pos[0] is the page index, and pos[1] is passed on to mark a cell within that page.
        int[] pos = mMyFragmentPagerAdapter.getPagePositionAndViewChildPositionFor(currentDate);
        mMyFragmentPagerAdapter.markPositionFor(pos[0], pos[1]);
        // Jumps without animation, unlike goToPage.
        mViewPager.setCurrentItem(pos[0]);
    }
}
