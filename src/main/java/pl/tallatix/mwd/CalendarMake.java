package pl.tallatix.mwd;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Sunday-first variant. Every row holds a full seven days, and the row holding the month's last
 * day is kept. month_size is left as it was.
 */
public class CalendarMake extends BaseCalendarMake {

    @Override
    public void createElement(final int month, int year) {

        // dodaj rok
        if (!this.years.contains(year + "")) {
            this.years.add(year + "");
        }

        // Ustala kalendarz w ramach dziesięciu tygodni - poczatek od niedzieli
        Calendar calendar = Calendar.getInstance(Locale.GERMAN);

        // ustaw datę na pierwszy dzień miesiąca
        calendar.set(year, month - 1, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();
        // uzyskaj ostatni dzien miesiaca
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date endDate = calendar.getTime();

        calendar.setTime(startDate);
        // Moves to the Sunday on or before the 1st; the week starts on Sunday whatever the locale's
        // own first day is.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        boolean next = true;
        for (int i = 0; i < 10; i++) {
            CalendarPageElement calendarPageElement = new CalendarPageElement(i, month, year, this.years.size() - 1);

            for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
                calendarPageElement.addDay(Common.getApiStringFromDate(calendar));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // There is no break here, so the row is filled to seven days and runs into the
                // next month.
                if (calendar.getTime().after(endDate)) {
                    next = false;
                }
            }
            this.calendar.add(calendarPageElement);

            if (!next) {
                break;
            }
        }

    }
}
