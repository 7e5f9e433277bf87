package pl.tallatix.mwd.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.tallatix.mwd.CalendarMake;
import pl.tallatix.mwd.CalendarPageElement;
import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.fragments.CalendarFragment;

/**
 * PagerAdapter for ViewPager that store pages with weeks
 */
public class WeekPagerFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Argument key under which the marked day's index within the page reaches CalendarFragment.
     */
    public static final String MARK_CHILD_POSITION = "mark_child_position";

    /**
     * information from this Object is used for displaying calendar on page
     */
    private CalendarMake calendarObject;

    /**
     * current position for page that will be marked
     */
    private int currentMarkPage = -1;

    /**
     * current position for day that will be marked. Measured from first element on page (not from element from whole list)
     */
    private int currentMarkChild = -1;

    public WeekPagerFragmentAdapter(final FragmentManager fm, CalendarMake calendarObject) {
        super(fm);

        this.calendarObject = calendarObject;
    }

    /**
     * Get position for page that contain informaiton of this date
     *
     * @param thisWeek - current checking week
     * @param month    - current month
     * @param year     - current year
     * @return - position for pager, or the page count when no page matches
     */
    public int getPagePositionFor(int thisWeek, int month, int year) {
        // Starts at the page count, so a date that is not found returns an index one past the last
        // page; callers must range-check it.
        int position = calendarObject.getCalendar().size();
        for (int i = 0; i < calendarObject.getCalendar().size(); i++) {
            CalendarPageElement page = calendarObject.getCalendar().get(i);
            // Only the first page is tested for "earlier than": a week before the whole calendar
            // maps to page 0. Later pages need an exact week/month/year match.
            if (i == 0 && Common.getDateFromCalendarMake(year, month, thisWeek).before(
                    Common.getDateFromCalendarMake(page.getYear(), page.getMonth(), page.getWeek())
            )) {
                position = i;
                break;
            } else if (page.getWeek() == thisWeek && page.getMonth() == month && page.getYear() == year) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Get position for week contain given date and position of week on this from
     * all List<Strings> this page store
     *
     * @param date - checking day
     * @return - int[0] - position of page (the page count when the date is not found)
     * int[1] - position of child view
     */
    public int[] getPagePositionAndViewChildPositionFor(final String date) {
        final Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(Common.getDateFromApiString(date));
        // Calendar.MONTH is zero-based; adding 1 lets it be compared with the months stored in
        // pages.
        final int todayMonth = todayCalendar.get(Calendar.MONTH) + 1;
        final int todayYear = todayCalendar.get(Calendar.YEAR);
        // The month before, in the year before for January.
        todayCalendar.add(Calendar.MONTH, -1);
        final int previousMonth = todayCalendar.get(Calendar.MONTH) + 1;
        final int previousYear = todayCalendar.get(Calendar.YEAR);
        // The page count here means the date was not found. In that case the child index is not
        // meaningful.
        int pagePosition = calendarObject.getCalendar().size();
        int childPositionInPage = 0;
        boolean foundRequestedDate = false;

        for (int pagePos = 0; pagePos < calendarObject.getCalendar().size(); pagePos++) {
            CalendarPageElement element = calendarObject.getCalendar().get(pagePos);
            if (element.getYear() == todayYear || element.getYear() == previousYear) {
                // A page from the previous month is also searched, since it may hold days of the
                // requested month.
                if (element.getMonth() == todayMonth && element.getYear() == todayYear
                        || element.getMonth() == previousMonth && element.getYear() == previousYear) {
                    // Reset for each page, so the index counts from the first day on this page.
                    childPositionInPage = 0;
                    for (String elementDate : element.getList()) {
                        if (date.equals(elementDate)) {
                            foundRequestedDate = true;
                            break;
                        }
                        childPositionInPage++;
                    }
                }
                if (foundRequestedDate) {
                    pagePosition = pagePos;
                    break;
                }
            }
        }
        return new int[]{pagePosition, childPositionInPage};
    }

    /**
     * Calling this method will mark this page, and element that contain this date.
     */
    public void markPositionFor(int currentMarkPage, int currentMarkChild) {
        // Only stores the mark. A fragment the pager has already created does not change; the mark
        // shows only on fragments created by getItem afterwards.
        this.currentMarkPage = currentMarkPage;
        this.currentMarkChild = currentMarkChild;
    }

    /**
     * Get weeks in this month
     *
     * @return list of Strings describing week ranges
     */
    public String[] getListOfWeekForMonth(int month, int year) {
        List<String> listOfStrings = new ArrayList<>();
        for (int i = 0; i < calendarObject.getCalendar().size(); i++) {
            CalendarPageElement page = calendarObject.getCalendar().get(i);
            if (page.getMonth() == month && page.getYear() == year) {
                // One label per matching page, in calendar order, e.g. "3 - 9".
                listOfStrings.add(Common.getDayFromDate(page.getFirstDate()) + " - " + Common.getDayFromDate(page.getLastDate()));
            }
        }

        String[] stringsArray = new String[listOfStrings.size()];
        listOfStrings.toArray(stringsArray);
        return stringsArray;
    }

    /**
     * Get list of years
     *
     * @return - Years with available pages
     */
    public String[] getListOfYears() {
        String[] stringsArray = new String[calendarObject.getYears().size()];
        calendarObject.getYears().toArray(stringsArray);
        return stringsArray;
    }

    @Override
    public Fragment getItem(int position) {
        // -1 means nothing is marked.
        if (position != -1 && position == currentMarkPage) {
            return createCalendarFragment(position, true);
        } else {
            return createCalendarFragment(position, false);
        }

    }

    @Override
    public int getCount() {
        return calendarObject.getCalendar().size();
    }

    /**
     * @param position       - position for Pager
     * @param isCreatingMark - true means that this created fragment is marked
     * @return CalendarFragment with base initialization
     */
    private Fragment createCalendarFragment(int position, boolean isCreatingMark) {
        CalendarFragment fragment = new CalendarFragment();
        fragment.setCalendar(calendarObject.getCalendar().get(position));
        if (isCreatingMark) {
            // Only the marked page gets arguments; a fragment without arguments is unmarked.
            Bundle bundle = new Bundle();
            bundle.putInt(MARK_CHILD_POSITION, currentMarkChild);
            fragment.setArguments(bundle);
        }
        return fragment;
    }
}
