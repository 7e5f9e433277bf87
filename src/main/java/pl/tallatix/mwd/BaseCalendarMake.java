/*
 * Builds the rows of a month view. Each row holds seven date strings and starts on a Monday. The
 * rows are appended to a list that is kept across calls, and each year passed in is recorded once.
 * Each call also recounts how many days it emitted.
 */
package pl.tallatix.mwd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaseCalendarMake {
    public int month_size = 0;
    public List<CalendarPageElement> calendar = new ArrayList<>();
    public List<String> years = new ArrayList<>();

    public void createElement(int month, int year) {

        // dodaj rok
        if (!this.years.contains(year + "")) {
            this.years.add(year + "");
        }

        // Only the day count is reset here; calendar and years keep the entries from earlier
        // calls.
        month_size = 0;

        // Ustala kalendarz w ramach dziesięciu tygodni - poczatek od poniedziałku
        Calendar calendar = Calendar.getInstance(Locale.GERMAN);

        // ustaw datę na pierwszy dzień miesiąca
        calendar.set(year, month - 1, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();
        // uzyskaj ostatni dzien miesiaca
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date endDate = calendar.getTime();

        calendar.setTime(startDate);
        // Moves to the Monday of the calendar week that holds the 1st, following this calendar's
        // week rules.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        boolean next = true;
        for (int i = 0; i < 10; i++) {
            CalendarPageElement calendarPageElement = new CalendarPageElement(i, month, year, this.years.size() - 1);

            for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
                calendarPageElement.addDay(Common.getApiStringFromDate(calendar));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                month_size++;
                // Stops once the day after the month's last day is reached, and that row is then
                // not appended. For example, a 30-day month opening on a Monday yields four rows
                // and a month_size of 30.
                if (calendar.getTime().after(endDate)) {
                    next = false;
                    break;
                }
            }
            if (next) {
                this.calendar.add(calendarPageElement);
            } else {
                break;
            }
        }
    }

    public List<CalendarPageElement> getCalendar() {
        return this.calendar;
    }

    public void setCalendar(ArrayList<CalendarPageElement> calendar) {
        this.calendar = calendar;
    }

    public List<String> getYears() {
        return this.years;
    }


}
