/*
 * Feeds a day pager with a fixed 2000 pages. Each page is a DayPagerFragment built from its
 * position and the adapter's current date string, and MIDDLE_POSITION gives a starting page with
 * room to move both ways. After setNewDataToAdapter changes the date, a notifyDataSetChanged call
 * makes getItemPosition recreate fragments made for another date or none, and refresh those that
 * match.
 */
package pl.tallatix.mwd.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.Date;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.fragments.DayPagerFragment;
import pl.tallatix.mwd.model.MWDData;

public class NewDayPagerAdapter extends FragmentStatePagerAdapter {

    public static final int MAX_COUNT = 2000;
    public static final int MIDDLE_POSITION = 1000;
    private String currentTime;
    private int startDay;

    public NewDayPagerAdapter(FragmentManager fm, Date currentDate) {
        super(fm);
        currentTime = Common.getApiStringFromDate(currentDate);
    }

    public void setNewDataToAdapter(String currentTime) { 
        this.currentTime = currentTime;
        startDay = Common.getDayForWeekSevenDays(this.currentTime);
    }

    @Override
    public Fragment getItem(int position) {
        return DayPagerFragment.newInstance(position, currentTime);
    }

    @Override
    public int getCount() {
        return MAX_COUNT;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object != null && object instanceof DayPagerFragment) {
            DayPagerFragment fragment = (DayPagerFragment) object;
            if (fragment.getCurrentTime() == null) {
                return POSITION_NONE;
            } else if (fragment.getCurrentTime().equals(currentTime)) {
                // A fragment built for the current date is refreshed in place and kept, since the
                // superclass answer leaves its position unchanged.
                fragment.refresh();
            } else {
                return POSITION_NONE;
            }
        }
        return super.getItemPosition(object);
    }

    public void updateData(String startDate, String endDate, MWDData[] data) {
        notifyDataSetChanged();
    }
}
