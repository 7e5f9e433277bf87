/*
 * Robolectric tests for the week calendar, a ViewPager whose pages each show one
 * Sunday-to-Saturday week filled from TestServer. Each day row has a download toggle and a
 * favourite toggle. The week, month and year labels open choose dialogs. setUp clears the static
 * favourite sets and the stored calendar date, starts the server and stores the calendar range.
 * Each test then sets controller and pager through open() or by building the activity with a
 * temporary date range. Page data arrives from background AsyncTasks, so await polls the UI while
 * idling the main looper.
 */
package pl.tallatix.mwd.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.fragments.CalendarFragment;
import pl.tallatix.mwd.media.FileDownloadService;
import pl.tallatix.mwd.util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class WeekActivityTest {
	/**
	 * getDayOfWeek runs Monday=1 to Sunday=7, so % 7 gives Sunday 0. On a Wednesday it gives 3,
	 * and sunday is three days back. On a Sunday nothing is subtracted.
	 */
	private final LocalDate today = LocalDate.now(), sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
	/**
	 * Month names, with index 0 being January. Day rows and the month label are compared against
	 * them.
	 */
	private final String[] months = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.months);
	private ActivityController<WeekActivity> controller;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		// The favourite sets are static, so toggles made in another test would otherwise show up
		// here.
		BasePrimaryActivity.favChecked.clear();
		BasePrimaryActivity.favDeleted.clear();
		MWDApplication.calendarDate = null;
		TestServer.start();
		Common.setCalendarRange(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void todaysPageShowsItsWeekAndTheServersDays() throws Exception {
		// Any day of this week other than today: the week's Sunday, or Monday when today is
		// Sunday.
		LocalDate other = today.equals(sunday) ? today.plusDays(1) : sunday;
		// An empty file at today's audio path must make only today's download toggle selected. The
		// file is created before the page is built.
		File f = StorageUtil.getFileForFileName(RuntimeEnvironment.getApplication(), TestServer.audioFile(today.toString()));
		assertTrue(f.createNewFile());
		View page = open();
		String[] names = page.getResources().getStringArray(R.array.days);
		// The week label is "first - last" day of month, so a week starting on the 28th of a
		// 31-day month reads "28 - 3".
		assertEquals(sunday.getDayOfMonth() + " - " + sunday.plusDays(6).getDayOfMonth(), text(page, R.id.calendar_week_tv));
		assertEquals("" + today.getYear(), text(page, R.id.calendar_year_tv));
		for (int i = 0; i < 7; i++) {
			LocalDate d = sunday.plusDays(i);
			View day = day(page, i);
			// Each row must read the day name, day number, month name, the reading "Sigla"
			// followed by the ISO date, and the server's title for that date.
			assertEquals(names[i] + " " + d.getDayOfMonth() + " " + months[d.getMonthValue() - 1] + " Sigla " + d + " "
					+ TestServer.title(d.toString()), text(day, R.id.calendar_day_day_name_tv) + " " + text(day, R.id.calendar_day_day_number_tv)
					+ " " + text(day, R.id.calendar_day_month_name_tv) + " " + text(day, R.id.calendar_day_reading_tv) + " "
					+ text(day, R.id.calendar_day_holiday_name_tv));
			// Only today's day number is drawn in opaque black (0xff000000).
			assertEquals(d.equals(today), ((TextView) day.findViewById(R.id.calendar_day_day_number_tv)).getCurrentTextColor() == 0xff000000);
			assertEquals(d.equals(today), day.findViewById(R.id.calendar_day_view_download).isSelected());
		}
		// The row index is the distance in days from the week's Sunday.
		View download = day(page, (int) (other.toEpochDay() - sunday.toEpochDay())).findViewById(R.id.calendar_day_view_download);
		download.performClick();
		Intent service = shadowOf(controller.get()).getNextStartedService();
		assertEquals(FileDownloadService.class.getName(), service.getComponent().getClassName());
		// The tap must start FileDownloadService with a "files" array holding just that day's
		// audio file name.
		assertArrayEquals(new String[] {TestServer.audioFile(other.toString())}, service.getStringArrayExtra("files"));
		// A SERVICE_INFO broadcast with DOWNLOADING_FINISH for that file, delivered by idling the
		// looper, must turn the toggle selected.
		controller.get().sendBroadcast(new Intent("pl.tallatix.mwd.media.SERVICE_INFO").putExtra("DOWNLOADING_FINISH", TestServer.audioFile(other.toString())));
		idle();
		assertTrue(download.isSelected());
	}

	@Test
	public void labelsOpenTheChooseDialogsAndAChoiceMovesThePager() throws Exception {
		open();
		ListView list = choose(R.id.calendar_week_tv);
		// Picking row 0 of the week dialog must close it and put that row's text on the current
		// page's week label.
		list.performItemClick(null, 0, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(list.getAdapter().getItem(0), text(current(), R.id.calendar_week_tv));

		int month = Arrays.asList(months).indexOf(text(current(), R.id.calendar_month_tv));
		// Picks a month other than the shown one: the previous month, or February when January is
		// shown. For example, month 5 gives 4 and month 0 gives 1.
		int target = month == 0 ? 1 : month - 1;
		list = choose(R.id.calendar_month_tv);
		// In the month dialog, the current month's row has the background 0xfff4c7c3 and the other
		// rows are white.
		assertEquals(0xfff4c7c3, background(list, month));
		assertEquals(0xffffffff, background(list, target));
		list.performItemClick(null, target, target);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(months[target] + " " + today.getYear(), text(current(), R.id.calendar_month_tv) + " " + text(current(), R.id.calendar_year_tv));

		int page = pager.getCurrentItem();
		list = choose(R.id.calendar_year_tv);
		// The current year is looked up in the adapter's year list to find which dialog row must
		// be highlighted.
		assertEquals(0xfff4c7c3, background(list, Arrays.asList(controller.get().mMyFragmentPagerAdapter.getListOfYears()).indexOf("" + today.getYear())));
		// The dialog's back button must close it without moving the pager.
		ShadowDialog.getLatestDialog().findViewById(R.id.calendar_choose_back).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(page, pager.getCurrentItem());
	}

	@Test
	public void tappingADayOpensTheDayScreenOnIt() throws Exception {
		// A neighbouring day in the same week: tomorrow, or yesterday when today is Saturday, the
		// week's last day.
		LocalDate d = today.equals(sunday.plusDays(6)) ? today.minusDays(1) : today.plusDays(1);
		day(open(), (int) (d.toEpochDay() - sunday.toEpochDay())).performClick();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(DayActivity.class.getName(), intent.getComponent().getClassName());
		DayActivity dayActivity = Robolectric.buildActivity(DayActivity.class, intent).setup().get();
		ViewPager days = dayActivity.findViewById(R.id.calendar_view_pager);
		// instantiateItem at the current position returns the fragment already attached there, so
		// its view can be read.
		View page = ((Fragment) days.getAdapter().instantiateItem(days, days.getCurrentItem())).getView();
		// The day page's title loads in the background, so it is polled until it shows the
		// server's title.
		await(() -> TestServer.title(d.toString()).equals(text(page, R.id.calendar_item_fragment_title_tv)));
		dayActivity.findViewById(R.id.menu_icon_calendar_id).performClick();
		assertEquals(WeekActivity.class.getName(), shadowOf(dayActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFavouriteToggleIsSavedOnPauseAndShownAgain() throws Exception {
		// The index of today's row in its week.
		int i = today.getDayOfWeek().getValue() % 7;
		View box = day(open(), i).findViewById(R.id.calendar_day_view_checkbox);
		boolean was = box.isSelected();
		// The first round flips the favourite and the second flips it back, so the stored state
		// ends as it began.
		for (boolean now : new boolean[] {!was, was}) {
			box.performClick();
			assertEquals(now, box.isSelected());
			// Pausing is what saves the toggle: Common is checked only after pause.
			controller.pause();
			assertEquals(now, Common.checkIfDateIsFavourite(today.toString()));
			// Clearing favChecked makes the reopened screen show the stored favourite rather than
			// the in-memory set.
			BasePrimaryActivity.favChecked.clear();
			box = day(open(), i).findViewById(R.id.calendar_day_view_checkbox);
			assertEquals(now, box.isSelected());
		}
	}

	/** No stored range: the 2010-2016 calendar, opened on its last page; server down: days without data stay bare. */
	@Test
	public void withoutRangeOrServerTheCalendarStillShowsBareDays() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		long min = MWDApplication.getMinCalendarRange(app), max = MWDApplication.getMaxCalendarRange(app);
		// The zero range applies only while the activity is built. The stored range is restored
		// right after so other tests keep it.
		MWDApplication.setMinMaxDateRange(app, 0, 0);
		TestServer.stop();
		controller = Robolectric.buildActivity(WeekActivity.class).setup();
		MWDApplication.setMinMaxDateRange(app, min, max);
		pager = controller.get().findViewById(R.id.calendar_view_pager);
		assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
		// The sleep lets the page's AsyncTasks start, and the await then waits until the pool has
		// no active threads, so the page will not change under the asserts.
		Thread.sleep(200);
		await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		View page = current();
		assertEquals("December 2016", text(page, R.id.calendar_month_tv) + " " + text(page, R.id.calendar_year_tv));
		View day = day(page, 6);
		// The trailing space shows the reading text is empty for a day without server data.
		assertEquals("Saturday 31 ", text(day, R.id.calendar_day_day_name_tv) + " " + text(day, R.id.calendar_day_day_number_tv) + " " + text(day, R.id.calendar_day_reading_tv));
		day.performClick();
		day.findViewById(R.id.calendar_day_view_download).performClick();
		// Neither tapping the bare day nor its download toggle may start an activity or a service.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertNull(shadowOf(controller.get()).getNextStartedService());
	}

	/** January 2027 has a 6th row ("31 - 6"), February only 5: picking February there shows its last row. */
	@Test
	public void aMonthWithoutTheCurrentRowOpensOnItsLastRow() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		long min = MWDApplication.getMinCalendarRange(app), max = MWDApplication.getMaxCalendarRange(app);
		// A temporary range from December 2026 to December 2027, restored once the activity is
		// built.
		MWDApplication.setMinMaxDateRange(app, Common.getDateFromApiString("2026-12-01").getTime(), Common.getDateFromApiString("2027-12-31").getTime());
		controller = Robolectric.buildActivity(WeekActivity.class).setup();
		MWDApplication.setMinMaxDateRange(app, min, max);
		pager = controller.get().findViewById(R.id.calendar_view_pager);
		// Jumps without animation to the page that getPagePositionFor(5, 1, 2027) returns. That
		// page is expected to show the week 31 - 6 labelled January.
		pager.setCurrentItem(controller.get().mMyFragmentPagerAdapter.getPagePositionFor(5, 1, 2027), false);
		idle();
		assertEquals("31 - 6 January", text(current(), R.id.calendar_week_tv) + " " + text(current(), R.id.calendar_month_tv));
		// Row 1 of the month dialog is February.
		choose(R.id.calendar_month_tv).performItemClick(null, 1, 1);
		assertEquals("28 - 6 February 2027", text(current(), R.id.calendar_week_tv) + " " + text(current(), R.id.calendar_month_tv)
				+ " " + text(current(), R.id.calendar_year_tv));
	}

	/** A range that ends in December: January's first days are found on December's last page. */
	@Test
	public void earlyJanuaryIsFoundOnTheLastDecemberPage() {
		Context app = RuntimeEnvironment.getApplication();
		long min = MWDApplication.getMinCalendarRange(app), max = MWDApplication.getMaxCalendarRange(app);
		MWDApplication.setMinMaxDateRange(app, Common.getDateFromApiString("2026-12-01").getTime(), Common.getDateFromApiString("2026-12-31").getTime());
		WeekPagerFragmentAdapter adapter = Robolectric.buildActivity(WeekActivity.class).setup().get().mMyFragmentPagerAdapter;
		MWDApplication.setMinMaxDateRange(app, min, max);
		// 2 January 2027 is a Saturday, so it is child 6 of the week from Sunday 27 December 2026,
		// the range's last page.
		assertArrayEquals(new int[] {adapter.getCount() - 1, 6}, adapter.getPagePositionAndViewChildPositionFor("2027-01-02"));
	}

	/** A page fragment handed no week asks to leave and still resumes without a crash. */
	@Test
	public void aPageWithoutItsWeekResumes() throws Exception {
		open();
		// A fragment built without arguments is added headless with commitNow, which runs the
		// transaction synchronously up to the resumed state.
		CalendarFragment bare = new CalendarFragment();
		controller.get().getSupportFragmentManager().beginTransaction().add(bare, "bare").commitNow();
		assertTrue(bare.isResumed());
	}

	private static int background(ListView list, int position) {
		// Casts the row background to ColorDrawable, so a row without a plain colour background
		// fails here.
		return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
	}

	private ListView choose(int label) {
		// Clicks the label on the current page, asserts a dialog is showing and returns the
		// dialog's list.
		current().findViewById(label).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d.findViewById(R.id.calendar_choose_dialog_list);
	}

	private View open() throws Exception {
		controller = Robolectric.buildActivity(WeekActivity.class).setup();
		pager = controller.get().findViewById(R.id.calendar_view_pager);
		View page = current();
		String title = TestServer.title(today.toString());
		// open returns only once today's row shows the server's title, so the page's data has
		// loaded.
		await(() -> title.equals(text(day(page, today.getDayOfWeek().getValue() % 7), R.id.calendar_day_holiday_name_tv)));
		return page;
	}

	private View current() {
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// fragments when item ids equal positions.
		Fragment f = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
		return f.getView();
	}

	private static View day(View page, int i) {
		// Rows 0-3 sit in container_1 and rows 4-6 in container_2, at child indexes 1, 3, 5 and 7.
		// For example, i = 5 gives container_2 child 3.
		return ((ViewGroup) page.findViewById(i < 4 ? R.id.calendar_container_1 : R.id.calendar_container_2)).getChildAt(1 + 2 * (i % 4));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 polls 10 ms apart, about five seconds, idling the main looper each time. The
		// final assert fails if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
