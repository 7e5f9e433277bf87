package pl.tallatix.mwd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.renvivo.extended_library.json.BasicJsonReader;
import pl.renvivo.extended_library.utils.Connection;

/**
 * Klasa wspólna dla projektów jako narzędzie
 */
public class Common {
	private final static String TAG = "Common";

	/**
	 * Godzina zawierająca milisekundy
	 */
	public final static int HOUR_IN_MILLIS = 1000 * 3600;

	public static String getDayFromDate(final String date) {
		final Calendar c = Calendar.getInstance();
		c.setTime(getDateFromApiString(date));

		return c.get(Calendar.DAY_OF_MONTH) + "";
	}


	public static void setCalendarRange(final Context context) throws JSONException {
		if (Connection.isOnline(context)) {
			final JSONObject jsonObject = BasicJsonReader.getJsonFrom(context.getResources().getString(R.string.data_range));
			// Three zeros are appended to turn seconds into milliseconds, so "123" becomes 123000.
			// Non-numeric text makes Long.parseLong throw NumberFormatException.
			final String minDate = jsonObject.getString("min") + "000";
			final String maxDate = jsonObject.getString("max") + "000";
			MWDApplication.setMinMaxDateRange(context, Long.parseLong(minDate), Long.parseLong(maxDate));
		} else {
			// Being offline is reported as a JSONException, so callers handle it like a bad
			// response.
			throw new JSONException("No Internet Connection");
		}
	}

	public static void setWebView(final WebView webView) {
		// Włączenie obsługi JavaScript w WebView
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setGeolocationEnabled(true);
		// Wyłączenie zoomu
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setDefaultFontSize(12);
		webView.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Sprawdzenie połączenia internetowego
	 *
	 * @return boolean całość połączenia internetowego
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}


	/**
	 * Zmiana znaków html specyficznych dla API na wyświetlanie danych w TextView
	 *
	 * @param content Tekst w HTML z API
	 * @return nowy tekst
	 */
	public static String changeHtmlToValidDataForTextView(final String content) {
		// "\r\n" comes first in the alternation, so a CRLF pair becomes one <br>, not two. A lone
		// \r is left as it is.
		return content.replaceAll("<br />", "<br>").replaceAll("(\r\n|\n)", "<br>");
	}

	/**
	 * Opakowanie treści w dokument HTML, aby dane można było wyświetlić w WebView
	 */
	public static String changeHtmlIfNotValid(final String content) {

		// Wraps the content every time, even if it is already a full document.
		return "<html><head><meta content=\"text/html\" charset=\"utf-8\"></head>"
				+ "<body>" + content + "</body></html>";
	}

	/**
	 * @return true jeśli date jest w piątek
	 */
	public static boolean isFriday(final Date date) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
	}

	/**
	 * @param date data z API
	 * @return true jeśli date jest w sobotę
	 */
	public static boolean isSaturday(final String date) {
		final Calendar c = Calendar.getInstance();
		c.setTime(getDateFromApiString(date));
		return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
	}

	public static boolean isSunday(final String date) {
		final Calendar c = Calendar.getInstance();
		c.setTime(getDateFromApiString(date));
		return c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	/**
	 * Uzyskanie dnia w siedmiodniowym tygodniu
	 *
	 * @param date Data dla której ma zostać uzyskane miejsce
	 * @return liczba jako int
	 */
	public static int getDayForWeekSevenDays(final String date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		calendar.setTime(getDateFromApiString(date));
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Uzyskanie dnia w sześciodniowym tygodniu (poniedziałek = 0, niedziela = 6)
	 *
	 * @param date Data z API
	 */
	public static int getDayForWeekSixDays(final String date) {
		final Calendar calendar = Calendar.getInstance(Locale.GERMANY);
		int iDay;
		calendar.setTime(getDateFromApiString(date));
		iDay = calendar.get(Calendar.DAY_OF_WEEK);
		// Calendar.DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Subtracting 2 maps Wednesday (4)
		// to 2 and Saturday (7) to 5.
		if (iDay == Calendar.SUNDAY) {
			iDay = 6;
		} else {
			iDay -= 2;
		}
		return iDay;
	}

	/**
	 * @param date jako String(API)
	 * @return numer miesiąca
	 */
	public static int getMonthFromDate(final String date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDateFromApiString(date));
		// Zero-based: January is 0.
		return calendar.get(Calendar.MONTH);
	}

	public static int getDayNameInt(final String date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDateFromApiString(date));
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Tworzy nagłówki z miesiącem dla dni siedmiodniowch
	 *
	 * @param context kontekst aplikacji
	 * @param date    data z API
	 * @return miesiąc oraz nagłówki
	 */
	public static String getMonthNameFrom(final Context context, final String date) {
		final Date d = getDateFromApiString(date);
		String return_string;
		final Calendar c = Calendar.getInstance();
		c.setTime(d);

		// Month indices of the Saturday and Sunday in d's week, as the default Calendar resolves
		// that week. Both are zero-based and index the month arrays directly.
		c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);// sobota
		final int saturdayMonth = c.get(Calendar.MONTH);
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // niedziela
		final int sundayMonth = c.get(Calendar.MONTH);

		// Resets c, which set(DAY_OF_WEEK) moved, before d's own month is read.
		c.setTime(d);
		if ((isSaturday(date) || isSunday(date)) && saturdayMonth != sundayMonth) {
			String[] monthShort = context.getResources().getStringArray(R.array.short_months);
			return_string = monthShort[saturdayMonth] + "/" + monthShort[sundayMonth];
		} else {
			String[] monthSmall = context.getResources().getStringArray(R.array.months);
			return_string = monthSmall[c.get(Calendar.MONTH)];
		}

		return return_string;
	}

	/**
	 * Pobiera początek tygodnia, jeśli jest to wybrana sobota - zwraca zakres 2 days
	 *
	 * @param date data z API
	 * @return np $1/$2
	 */
	public static String getMonthDayFrom(final String date) {
		final Calendar calendar = Calendar.getInstance();
		final Date d = getDateFromApiString(date);
		calendar.setTime(d);
		String return_string;
		// Both weekend days give the same label. Saturday joins itself with the next day, and
		// Sunday joins the previous day with itself, e.g. "31/1" across a month end.
		if (isSaturday(date)) {// sobota
			return_string = calendar.get(Calendar.DAY_OF_MONTH) + "";
			calendar.setTime(getDateFromApiString(getDateForPosition(date, 1)));
			return_string += "/" + calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			if (isSunday(date)) { // niedziela
				calendar.setTime(getDateFromApiString(getDateForPosition(date, -1)));
				return_string = calendar.get(Calendar.DAY_OF_MONTH) + "";
				calendar.setTime(d);
				return_string += "/" + calendar.get(Calendar.DAY_OF_MONTH);
			} else {
				return_string = calendar.get(Calendar.DAY_OF_MONTH) + "";
			}
		}

		return return_string;
	}

	/**
	 * Funkcja umożliwia zmianę String wygenerowanego z java.util.Date na matematycznie postaci
	 * daty.
	 * @param date data z API jako String
	 * @return java.util.Date
	 */
	public static Date getDateFromApiString(final String date) {
		// Returns null when parsing fails, after logging the error. Callers pass the result
		// straight to Calendar.setTime, which then throws NullPointerException.
		Date d = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyy-MM-dd");
		try {
			d = formatter.parse(date);
		} catch (final ParseException e) {
			Log.e(TAG, e.toString());
		}
		return d;
	}

	/**
	 * Funkcja umożliwia wygenerowanie ciągu znaków na podstawie Date z wymaganym formatem
	 * @param date data
	 * @return String(API)
	 */
	public static String getApiStringFromDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String getApiStringFromDate(final Calendar c) {
		// MONTH is zero-based, hence the +1. Fields are zero-padded, so month 0 and day 5 print as
		// "01" and "05".
		return String.format("%1$04d-%2$02d-%3$02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
	}

	/**
	 * @return początek dnia daty date
	 */
	public static Date roundDate(final Date date) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * @return data jako dd.MM.yyyy
	 */
	public static String getStringDayMonthYearFromDate(final Date date) {
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/**
	 * Pierwszy dzień wiersza week miesiąca month (1-12), liczony jak w CalendarMake
	 */
	public static Date getDateFromCalendarMake(final int year, final int month, final int week) {
		final Calendar c = Calendar.getInstance(Locale.GERMAN);
		c.set(year, month - 1, 1, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.setTime(c.getTime());
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		c.add(Calendar.DAY_OF_MONTH, 7 * week);
		return c.getTime();
	}

	/**
	 * @param date data z API
	 * @return numer dnia i nazwa miesiąca, np. "5 May"
	 */
	public static String getMonthAndDayFromDateSevenDays(final Context context, final String date) {
		return getDayFromDate(date) + " "
				+ context.getResources().getStringArray(R.array.months)[getMonthFromDate(date)];
	}

	public static Date getDateFromString(String date) {
		Date d = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		try {
			d = formatter.parse(date);
		} catch (final ParseException e) {
			Log.e(TAG, e.toString());
		}
		return d;
	}

	public static String getDateForPosition(final String position, final int field_data) {
		final Calendar c = Calendar.getInstance();
		c.setTime(getDateFromApiString(position));
		// Negative counts go back in time, and months and years roll over.
		c.add(Calendar.DAY_OF_MONTH, field_data);

		return getApiStringFromDate(c);
	}


	public static boolean checkIfDateIsFavourite(final String date) {
		final MWDData mwdData = (MWDData) MWDDataTable.getInstance().findOne(MWDData.DATE_START_NT.getName() + "=?", new String[]{date}, null);
		if (mwdData == null) {
			return false;
		}

		// Concatenation turns a null value into the text "null", so that text counts as not
		// favourite, the same as an empty value.
		String field = mwdData.getValue(MWDData.FAVORITES) + "";

		if (field == null || "".equals(field) || "null".equals(field)) {
			return false;
		}

		return true;
	}

	/**
	 * Dostosowanie dni tygodnia.
	 * Uzyskiwanie minusowych i plusowych wartości w zależności od miejsca w tygodniu.
	 *
	 * @param position Data z API
	 */
	public static String getStartOfWeekSevenDay(final String position) {
		// Days since Sunday, from 0 to 6. Wednesday (4) gives 3, a shift of -3 back to Sunday.
		int day = getDayForWeekSevenDays(position) - 1;

		if (day < 0) {
			day += 7;
		}
		return getDateForPosition(position, day < 0 ? 0 : -day);
	}

	public static String getEndOfWeekSevenDay(final String position) {
		int day = getDayForWeekSevenDays(position) - 1;

		if (day < 0) {
			day = 0;
		} else {
			// The result is the day after this week's Saturday. For Wednesday, 6 - 3 + 1 = 4 days
			// ahead, which is the following Sunday.
			day = 6 - day;
		}
		return getDateForPosition(position, day + 1);
	}

	/**
	 * Pobieranie daty początku tygodnia.
	 *
	 * @param position Data z API
	 * @param check nieużywany
	 */
	public static String getStartOfWeekSixDay(final String position, final boolean check) {
		// Goes back to Monday: Wednesday (2) shifts by -2.
		final int day = getDayForWeekSixDays(position);
		return getDateForPosition(position, -day);
	}

	/**
	 * Funkcja zwraca wartość końca zakresu danego tygodnia
	 * @param position Data z API
	 * @param check nieużywany
	 * @return data z API
	 */
	public static String getEndOfWeekSixDay(final String position, final boolean check) {
		final int day = getDayForWeekSixDays(position);
		// 7 - day + 1 always lands eight days after this week's Monday. Wednesday (2) moves 6 days
		// ahead.
		return getDateForPosition(position, 7 - day + 1);
	}

	/**
	 * Uzyskanie daty dla nagłówków Sześciu dni
	 */
	public static String getStartOfWeekSixDay(String position) {
		return getStartOfWeekSixDay(position, false);
	}

	/**
	 * Uzyskiwanie daty dla nagówków Sześciu dni
	 */
	public static String getEndOfWeekSixDay(final String position) {
		return getEndOfWeekSixDay(position, false);
	}

	public static String getUrlForPeriod(Context context, String from, String to) {
		// from and to are appended without URL encoding, so they must already be valid query text,
		// such as API date strings.
		return context.getResources().getString(R.string.url)
				+ "?"
				+ "from=" + from + "&"
				+ "to=" + to;
	}

	/**
	 * Metoda wykorzytywana przy odtwarzaniu audio.
	 * @param begin Czas początkowy w milisekundach
	 * @param end Czas końcowy w milisekundach
	 * @return Tekst typu Spannable z pogrubionym czasem początkowym
	 */
	public static Spannable prepareAudioTimeSpan(int begin, int end) {
		// Whole minutes, then the milliseconds left within the minute.
		String b1 = begin / (60 * 1000) + "";
		String b2 = (begin % (60 * 1000)) + "";
		String e1 = end / (60 * 1000) + "";
		String e2 = (end % (60 * 1000)) + "";
		// Padding makes the first two characters the seconds. A remainder under 1000 becomes
		// "000", 5000 becomes "05000", and 42000 stays "42000". So 125000 ms prints as "2,05".
		if (b2.length() == 0 || ((begin % (60 * 1000)) < 1000)) {
			b2 = "00";
		}
		if (b2.length() == 1 || ((begin % (60 * 1000)) < 10000)) {
			b2 = "0" + b2;
		}
		if (e2.length() == 0 || ((end % (60 * 1000)) < 1000)) {
			e2 = "00";
		}
		if (e2.length() == 1 || ((end % (60 * 1000)) < 10000)) {
			e2 = "0" + e2;
		}
		b1 = b1 + "," + b2.substring(0, 2);
		e1 = e1 + "," + e2.substring(0, 2);
		Spannable spannable = new SpannableString(b1 + " / " + e1);
		// Only the begin part, up to the slash, is bold.
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, b1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}
}
