/*
 * Tests FavouriteActivity: an empty list, two favourite days listed oldest first, opening a day,
 * and removing favourites through a confirmation dialog, where a removal reaches the database only
 * on pause. Days are first loaded from TestServer one date at a time, marked with
 * setFavoritesDate, and shown after a pause and resume.
 */
package pl.tallatix.mwd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.model.MWDDataTable;

@RunWith(RobolectricTestRunner.class)
public class FavouriteActivityTest {

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void listsOpensAndRemovesFavourites() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// There is no setUp, so static state and the days table from earlier tests are cleared
		// here.
		BasePrimaryActivity.favChecked.clear();
		BasePrimaryActivity.favDeleted.clear();
		MWDApplication.calendarDate = null;
		MWDDataTable days = MWDDataTable.getInstance();
		days.deleteAll();
		LocalDate e = LocalDate.now().minusDays(2);
		String early = e.toString(), late = LocalDate.now().plusDays(3).toString();
		TestServer.start();
		// the later day is stored first, so only the ordering puts the earlier one on top
		days.refreshDataFromApiForWeek(null, c, late, late, System.currentTimeMillis());
		days.refreshDataFromApiForWeek(null, c, early, early, System.currentTimeMillis());

		ActivityController<FavouriteActivity> ctl = Robolectric.buildActivity(FavouriteActivity.class).setup();
		FavouriteActivity a = ctl.get();
		View empty = a.findViewById(R.id.empty_favourite_list);
		// The empty view shows because no day is yet a favourite.
		assertEquals(View.VISIBLE, empty.getVisibility());
		a.setFavoritesDate(late);
		a.setFavoritesDate(early);
		// Pause then resume makes the list load the two new favourites.
		ctl.pause().resume();
		assertEquals(View.GONE, empty.getVisibility());
		ListView list = a.findViewById(R.id.favourite_activity_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		String[] days7 = a.getResources().getStringArray(R.array.days);
		// % 7 maps getDayOfWeek's Sunday value 7 to index 0 of R.array.days.
		assertEquals(days7[e.getDayOfWeek().getValue() % 7], text(row, R.id.favourite_list_item_day_name));
		assertEquals("" + e.getDayOfMonth(), text(row, R.id.favourite_list_item_day_number));
		assertEquals(a.getResources().getStringArray(R.array.months)[e.getMonthValue() - 1], text(row, R.id.favourite_list_item_month_name));
		assertEquals(TestServer.title(early), text(row, R.id.favourite_list_item_titule_tv));
		assertEquals("Sigla " + early, text(row, R.id.favourite_list_item_sigla));
		assertEquals(TestServer.title(late), text(list.getAdapter().getView(1, null, list), R.id.favourite_list_item_titule_tv));

		row.performClick();
		assertEquals(DayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Clicking a row sets calendarDate to that day and opens DayActivity.
		assertEquals(early, MWDApplication.calendarDate);

		// Unchecking asks for confirmation, and the positive button removes the row from the list
		// at once.
		row.findViewById(R.id.favourite_list_item_favorite_check_box).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_title_delete), shadowOf(d).getTitle().toString());
		assertEquals(a.getString(R.string.dialog_msg_delete), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// The stored flag stays set until pause writes the removal.
		assertTrue(Common.checkIfDateIsFavourite(early));
		ctl.pause();
		assertFalse(Common.checkIfDateIsFavourite(early));
		assertTrue(Common.checkIfDateIsFavourite(late));
		ctl.resume();

		// Removing the last favourite empties the list and shows the empty view again.
		list.getAdapter().getView(0, null, list).findViewById(R.id.favourite_list_item_favorite_check_box).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
