/*
 * Tests DayActivity against TestServer: a day page's content, its song list and shop link,
 * expanding sections, sharing, paging to the next day, a day the server lacks, and favourites
 * stored on pause. Page content appears after setup returns, so each test polls with page and
 * until. These sleep in real time and advance the main looper until the wanted date's page shows
 * the wanted title. reset clears static fields and tables the app keeps across tests, and is
 * public static so other classes can use it.
 */
package pl.tallatix.mwd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.media.MediaPlayerService;
import pl.tallatix.mwd.model.ActionTable;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.model.MWDWeekUpdateDateTable;

@RunWith(RobolectricTestRunner.class)
public class DayActivityTest {
	static final String TODAY = LocalDate.now().toString();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/** Clears what earlier tests leave in static fields and in the shared database. */
	public static void reset() throws Exception {
		// prefs is private and static, so it is set through reflection to the preferences of the
		// current Robolectric application rather than one cached by an earlier test's application.
		Field prefs = MWDApplication.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, RuntimeEnvironment.getApplication().getSharedPreferences("pl.tallatix.mwd_prefs", 0));
		// All three tables are emptied so rows stored by earlier tests cannot satisfy or upset the
		// checks.
		MWDDataTable.getInstance().deleteAll();
		MWDWeekUpdateDateTable.getInstance().deleteAll();
		ActionTable.getInstance().deleteAll();
		BasePrimaryActivity.favChecked.clear();
		BasePrimaryActivity.favDeleted.clear();
		MediaPlayerService.stringDate = null;
		MWDApplication.calendarDate = null;
		MWDApplication.todayCalendar = null;
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void showsTheDayFromTheServer() throws Exception {
		TestServer.start();
		DayActivity day = Robolectric.buildActivity(DayActivity.class).setup().get();
		View page = page(day, TODAY, TestServer.title(TODAY));
		LocalDate d = LocalDate.now();
		// getDayOfWeek gives 1 for Monday to 7 for Sunday, so % 7 maps Sunday to 0, the first
		// entry of R.array.days.
		assertEquals(day.getResources().getStringArray(R.array.days)[d.getDayOfWeek().getValue() % 7],
				text(page, R.id.calendar_item_fragment_date_name_tv));
		// getMonthValue is 1-based, while the months array starts at index 0.
		assertEquals(d.getDayOfMonth() + " " + day.getResources().getStringArray(R.array.months)[d.getMonthValue() - 1],
				text(page, R.id.calendar_item_fragment_date_tv));
		assertEquals("Sigla " + TODAY, text(page, R.id.calendar_item_fragment_sigla_tv));
		assertEquals("Text of " + TODAY, text(page, R.id.calendar_item_full_text).trim());

		ViewGroup music = page.findViewById(R.id.calendar_item_music_linear_container);
		assertEquals(1, music.getChildCount());
		// Today is offset 0, which is even, so its day has one song; its title and author appear
		// joined by ", ".
		assertEquals("Song " + TODAY + ", Author", text(music, R.id.calendar_music_item_titule_tv));
		assertEquals("Choir", text(music, R.id.calendar_music_item_autor_tv));
		// Tapping the song title opens its shop link with ACTION_VIEW.
		music.findViewById(R.id.calendar_music_item_titule_tv).performClick();
		Intent shop = shadowOf(day).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("https://example.org/shop", shop.getDataString());

		// The first tap on the music header shows the list and the second hides it; expanding the
		// full text in between leaves the list as it is.
		page.findViewById(R.id.calendar_item_text_music_titule_container).performClick();
		assertEquals(View.VISIBLE, music.getVisibility());
		page.findViewById(R.id.calendar_item_full_text_tv_container).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.calendar_item_full_text_colapse).getVisibility());
		page.findViewById(R.id.calendar_item_text_music_titule_container).performClick();
		assertEquals(View.GONE, music.getVisibility());

		page.findViewById(R.id.day_share_fb).performClick();
		Intent share = shadowOf(day).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// "100" is today's uid in TestServer, used to build the details link inside the share
		// text.
		assertEquals(day.getString(R.string.pray_share_pattern, TODAY, day.getString(R.string.pray_details_url_pattern, "100")),
				share.getStringExtra(Intent.EXTRA_TEXT));

		// The right arrow pages to tomorrow, and page waits until that page shows tomorrow's
		// title.
		page.findViewById(R.id.day_pager_right_arrow).performClick();
		String tomorrow = d.plusDays(1).toString();
		page(day, tomorrow, TestServer.title(tomorrow));
		assertEquals(tomorrow, current(day).getTag());

		// The same page fragment given a new view binds the day to it again.
		ViewPager pager = day.findViewById(R.id.calendar_view_pager);
		// instantiateItem is used here to reach the fragment of the current page.
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		// Detaching and attaching destroy and rebuild the fragment's view; commitNow applies each
		// transaction at once.
		day.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
		day.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
		assertEquals(TestServer.title(tomorrow), text(f.getView(), R.id.calendar_item_fragment_title_tv));
	}

	@Test
	public void aDayTheServerLacksShowsNoData() throws Exception {
		TestServer.start();
		String later = LocalDate.now().plusDays(30).toString();
		// Thirty days ahead lies past today+14, the last day TestServer publishes; calendarDate
		// makes the activity open on that day.
		MWDApplication.calendarDate = later;
		DayActivity day = Robolectric.buildActivity(DayActivity.class).setup().get();
		// The page for a missing day shows the no_data string as its title.
		View page = page(day, later, day.getString(R.string.no_data));
		assertEquals(later, current(day).getTag());
		assertEquals(day.getString(R.string.no_data), text(page, R.id.calendar_item_fragment_sigla_tv));
	}

	@Test
	public void favouriteIsStoredOnPauseAndRemovedWhenToggledBack() throws Exception {
		TestServer.start();
		ActivityController<DayActivity> first = Robolectric.buildActivity(DayActivity.class).setup();
		View box = page(first.get(), TODAY, TestServer.title(TODAY)).findViewById(R.id.day_pager_check_box);
		assertFalse(box.isSelected());
		// The click only marks the day; the database is checked after pause.
		box.performClick();
		first.pause();
		assertTrue(stored(TODAY).isFavourite());

		// Clearing favChecked means the second activity cannot take the state from the set left by
		// the first.
		BasePrimaryActivity.favChecked.clear();
		ActivityController<DayActivity> again = Robolectric.buildActivity(DayActivity.class).setup();
		box = page(again.get(), TODAY, TestServer.title(TODAY)).findViewById(R.id.day_pager_check_box);
		assertTrue(box.isSelected());
		// Toggling back and pausing clears the stored flag.
		box.performClick();
		again.pause();
		assertFalse(stored(TODAY).isFavourite());
	}

	static MWDData stored(String date) {
		return (MWDData) MWDDataTable.getInstance().findOne("date_start_nt = ?", new String[] {date}, null);
	}

	/** Waits until the page of date shows title, and returns it. */
	public static View page(DayActivity day, String date, String title) throws InterruptedException {
		// A one-element array lets the lambda hand back the view it found.
		View[] page = new View[1];
		until(() -> (page[0] = day.findViewById(R.id.calendar_view_pager).findViewWithTag(date)) != null
				&& title.equals(text(page[0], R.id.calendar_item_fragment_title_tv)));
		return page[0];
	}

	/** The view of the pager's current page. */
	public static View current(DayActivity day) {
		ViewPager pager = day.findViewById(R.id.calendar_view_pager);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** Runs the main looper, 100 ms of its clock a step, until done. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds, about 15 s of real sleep, each also moving the looper clock 100 ms;
		// the sleep gives other threads time to finish.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails with an assertion if done is still false after the last round.
		assertTrue(done.getAsBoolean());
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
