/*
 * Robolectric tests that walk the app from its launcher: the splash screen, the home menu, and the
 * header menu on the tips screen. They check which activity each list row starts and with which
 * extras. freshApp resets static state and reruns the application's onCreate, so each test begins
 * as a cold start. Tests that need server data start TestServer, and tearDown stops it after every
 * test. The helpers open, tap and items build the next activity from a started intent, click a
 * list row, and read a list's row texts.
 */
package pl.tallatix.mwd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.renvivo.android.model.DatabaseManager;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.media.MediaPlayerService;
import pl.tallatix.mwd.model.ActionTable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Context c;

	@Before
	public void freshApp() throws Exception {
		// Setting the static prefs field to null by reflection drops the preferences object an
		// earlier test used, such as the one dayScreenFirstWithoutSplash wrote into, before
		// onCreate runs again.
		Field prefs = MWDApplication.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
		// Empties the shared DatabaseManager instance map, so the onCreate call below starts
		// without databases left open by a previous test.
		DatabaseManager.getInstances().clear();
		RuntimeEnvironment.getApplication().onCreate();
		MediaPlayerService.stringDate = null;
		// With Runnable::run as the executor, AsyncTask background work runs at once on the
		// calling thread, and the main looper only has to be idled to see the results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		c = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void launcherShowsSplashThenHomeWithActionsAndArchive() throws Exception {
		// The server must be up before the splash starts, because the home screen's action row
		// comes from it.
		TestServer.start();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(splash.isFinishing());
		// Advances the main looper's clock by two seconds so the splash's delayed step runs, and
		// the splash is expected to be finishing by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		HomeActivity home = (HomeActivity) open(shadowOf(splash).getNextStartedActivity(), HomeActivity.class);
		// Expected row order: the fixed menu_elements entries, then the server's action, then the
		// archive entry.
		List<String> expected = new ArrayList<>(Arrays.asList(c.getResources().getStringArray(R.array.menu_elements)));
		expected.add(TestServer.ACTION);
		expected.add(c.getString(R.string.archive));
		assertEquals(expected, items(home.findViewById(R.id.main_menu_list)));

		// Indexes line up with expected: positions 1 and 2 both open TipsActivity, 4 is the
		// server's action row and 5 the archive row.
		Class<?>[] screens = {DayActivity.class, TipsActivity.class, TipsActivity.class, SettingsActivity.class,
				ActionActivity.class, ArchiveActivity.class};
		for (int i = 0; i < screens.length; i++) {
			Intent next = tap(home, R.id.main_menu_list, i);
			// expected.get(i) is the assertion message, so a failure names the menu row.
			assertEquals(expected.get(i), screens[i].getName(), next.getComponent().getClassName());
			// The action row must pass its id as the "action_id" extra, and "1" is the id expected
			// for the server's action.
			if (i == 4) assertEquals("1", next.getStringExtra("action_id"));
			if (i == 5) assertEquals(Arrays.asList(TestServer.ARCHIVED),
					items(open(next, ArchiveActivity.class).findViewById(R.id.main_menu_list)));
		}
	}

	@Test
	public void dayScreenFirstWithoutSplash() {
		// With the splash off and the day screen chosen as the start, the splash finishes without
		// waiting and its next activity must be DayActivity.
		MWDApplication.setShowSplash(c, false);
		MWDApplication.setStartingActivityForDayActivity(c, true);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		open(shadowOf(splash).getNextStartedActivity(), DayActivity.class);
	}

	@Test
	public void homeOpensWithFixedEntriesWhileServerIsDown() {
		// No server is started here, so only the fixed entries are expected, and idle runs
		// whatever main-thread callbacks the failed fetch posted.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(c.getResources().getStringArray(R.array.menu_elements)),
				items(home.findViewById(R.id.main_menu_list)));
	}

	@Test
	public void headerMenuListsActionsAndFixedEntriesAndOpensThem() throws Exception {
		TestServer.start();
		// Fills ActionTable from the running server before the activity is built, since the header
		// menu's first row is expected to be the server's action.
		ActionTable.getInstance().refreshDataFromAPI(c);
		Activity tips = Robolectric.buildActivity(TipsActivity.class,
				new Intent(c, TipsActivity.class).putExtra(TipsActivity.TIPS_FOR_PRAYER, "")).setup().get();
		View icon = tips.findViewById(R.id.menu_icon_menu_id);
		ListView menu = tips.findViewById(R.id.header_menu_list);
		// The list is expected to be visible right after the menu icon is clicked.
		icon.performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(Arrays.asList(TestServer.ACTION, c.getString(R.string.go_deeper), c.getString(R.string.tips),
				c.getString(R.string.settings)), items(menu));
		Intent action = tap(tips, R.id.header_menu_list, 0);
		assertEquals(ActionActivity.class.getName(), action.getComponent().getClassName());
		assertEquals("1", action.getStringExtra("action_id"));
		// Row 1 (go deeper) must start the tips screen with the CONTACT extra, and row 3 opens
		// settings. Row 2 is not tapped here.
		assertTrue(tap(tips, R.id.header_menu_list, 1).hasExtra(TipsActivity.CONTACT));
		assertEquals(SettingsActivity.class.getName(), tap(tips, R.id.header_menu_list, 3).getComponent().getClassName());

		// Back with the menu open must hide the menu, not finish the activity. The two-second idle
		// lets any delayed hide step run first.
		tips.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(tips.isFinishing());
	}

	/**
	 * Asserts the intent targets type, drives that activity through setup with the intent, then
	 * idles the main looper so work posted during setup has run.
	 */
	private static Activity open(Intent intent, Class<? extends Activity> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static Intent tap(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		// Inflates a fresh row view for the position and passes the position as the id too. The
		// started intent is read back from the shadow and is null if the click started nothing.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Builds each row through the adapter with no recycled view and reads its menu_list_item_tv
	 * text. A row layout without that id would throw a NullPointerException.
	 */
	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			items.add(((TextView) row.findViewById(R.id.menu_list_item_tv)).getText().toString());
		}
		return items;
	}
}
