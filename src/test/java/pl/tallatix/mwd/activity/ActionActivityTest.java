/*
 * Drives ActionActivity against actions and steps loaded from TestServer. It covers an open
 * action's details, the order and playback of its steps through MediaPlayerService, sharing a
 * step, an unknown action id, and opening an archived action from ArchiveActivity. setUp clears
 * the service's static current-step field and makes every shadowed MediaPlayer report a 1000 ms
 * clip, so playback ends on the looper clock. It then starts the server and refreshes both tables;
 * tearDown stops the server.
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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.media.MediaPlayerService;
import pl.tallatix.mwd.model.Action;
import pl.tallatix.mwd.model.ActionStep;
import pl.tallatix.mwd.model.ActionStepTable;
import pl.tallatix.mwd.model.ActionTable;
import pl.tallatix.mwd.model.TitleIdPair;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {
	private final Context c = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The field is static and would otherwise keep the step played by an earlier test.
		MediaPlayerService.stringDateAction = null;
		// MediaInfo(1000, 0) gives each clip a duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		TestServer.start();
		ActionTable.getInstance().refreshDataFromAPI(c);
		ActionStepTable.getInstance().refreshDataFromAPI(c);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void showsTheActionAndPlaysAFinishedStepAgain() {
		Action action = (Action) ActionTable.getInstance().findOne("uid=?", new String[] {"1"}, null);
		// Gives action 1 a stop date one day ahead, saved in epoch seconds, so the date section
		// shows a range ending tomorrow.
		long stop = System.currentTimeMillis() + 86400000L;
		action.setValue(Action.DATE_STOP, "" + stop / 1000);
		action.save();
		// sort 10 comes before 2 as text but after it as a number
		ActionStep first = (ActionStep) ActionStepTable.getInstance().findOne("uid=?", new String[] {"11"}, null);
		first.setValue(ActionStep.SORT, "10");
		first.save();
		ActivityController<ActionActivity> ctl = Robolectric.buildActivity(ActionActivity.class,
				new Intent(c, ActionActivity.class).putExtra(ActionActivity.ACTION_ID, "1")).setup();
		ActionActivity a = ctl.get();
		View root = a.findViewById(android.R.id.content);
		assertEquals(TestServer.ACTION, text(root, R.id.menu_title));
		assertEquals(TestServer.ACTION, text(root, R.id.action_titule));
		assertEquals("About " + TestServer.ACTION, text(root, R.id.action_descrition).trim());
		// The start date is the one TestServer wrote, thirty days back; both ends are formatted
		// day-month-year and joined by " - ".
		assertEquals(Common.getStringDayMonthYearFromDate(new Date(action.getDateInMilis(Action.DATE_START))) + " - "
				+ Common.getStringDayMonthYearFromDate(new Date(stop)), text(root, R.id.action_date_section));
		ViewGroup steps = a.findViewById(R.id.main_activity_container);
		// Numeric sort puts step 12 (sort 2) first and step 11 (sort 10) second.
		assertEquals(2, steps.getChildCount());
		assertEquals(TestServer.ACTION_STEPS[1], text(steps.getChildAt(0), R.id.action_step_titule));
		assertEquals(TestServer.ACTION_STEPS[0], text(steps.getChildAt(1), R.id.action_step_titule));

		View step = steps.getChildAt(0), play = step.findViewById(R.id.playback_start);
		// Tapping the title row expands the step's player row.
		step.findViewById(R.id.action_step_titule_container).performClick();
		assertEquals(View.VISIBLE, step.findViewById(R.id.list_play_element_container).getVisibility());
		play.performClick();
		// Play asks for the service, with the step's file name in ACTION_URL.
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals("step-12.wav", started.getStringExtra(ActionActivity.ACTION_URL));
		// Robolectric does not run a started service on its own, so it is built from the recorded
		// intent and given a start command.
		ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, started).create();
		service.startCommand(0, 1);
		assertEquals("step-12.wav", MediaPlayerService.stringDateAction);
		// Two seconds on the looper clock outlast the 1000 ms clip, so playback completes and the
		// button is no longer selected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(play.isSelected());

		// Playing a finished step again starts the service once more and marks the button selected
		// at once.
		play.performClick();
		started = shadowOf(a).getNextStartedService();
		assertEquals("step-12.wav", started.getStringExtra(ActionActivity.ACTION_URL));
		assertTrue(play.isSelected());

		// the same, with the step ending while the screen is away
		service.destroy();
		// A new service instance, with start id 2, plays the step while the activity is paused, so
		// the clip ends while the screen is away.
		service = Robolectric.buildService(MediaPlayerService.class, started).create();
		service.startCommand(0, 2);
		ctl.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		service.destroy();
		ctl.resume();
		// After resume, a tap sends the service an intent whose action is PLAY.
		play.performClick();
		assertEquals("pl.tallatix.mwd.media.PLAY", shadowOf(a).getNextStartedService().getAction());

		step.findViewById(R.id.day_share_fb).performClick();
		// The share click starts a chooser; the intent wrapped in EXTRA_INTENT carries the step's
		// share_url.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://example.org/step/12", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void unknownActionClosesAndArchivedTitleOpensItsAction() {
		// Only create is run, since for the unknown id 99 the activity finishes during onCreate.
		Activity gone = Robolectric.buildActivity(ActionActivity.class,
				new Intent(c, ActionActivity.class).putExtra(ActionActivity.ACTION_ID, "99")).create().get();
		assertTrue(gone.isFinishing());

		// The finished activity serves only as the Context that starts ArchiveActivity.
		ArchiveActivity.startArchiveActivity(gone, new ArrayList<>(Collections.singletonList(new TitleIdPair(TestServer.ARCHIVED, "2"))));
		ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, shadowOf(gone).getNextStartedActivity()).setup().get();
		ListView list = archive.findViewById(R.id.main_menu_list);
		// populateItems lays out the list's children so getChildAt(0) exists.
		shadowOf(list).populateItems();
		assertEquals(TestServer.ARCHIVED, text(list.getChildAt(0), R.id.menu_list_item_tv));
		shadowOf(list).performItemClick(0);
		ActionActivity a = Robolectric.buildActivity(ActionActivity.class, shadowOf(archive).getNextStartedActivity()).setup().get();
		assertEquals(TestServer.ARCHIVED, ((TextView) a.findViewById(R.id.action_titule)).getText().toString());
		// Action 2 has date_stop 0 in TestServer, and its date section is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.action_date_section).getVisibility());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
