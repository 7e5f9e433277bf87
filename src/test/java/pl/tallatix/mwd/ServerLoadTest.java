/*
 * Checks that the four refresh calls fill the local tables from TestServer, and that the stored
 * rows survive a second round of refreshes run with the server stopped. The test starts the server
 * and calls load, which counts the JSONExceptions of the four calls. It then checks the rows and
 * the calendar range with assertLoaded, stops the server, expects all four calls to fail and
 * checks the same rows again. tearDown stops the server so a failing test leaves nothing listening
 * for the next class.
 */
package pl.tallatix.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.tallatix.mwd.model.ActionStep;
import pl.tallatix.mwd.model.ActionStepTable;
import pl.tallatix.mwd.model.ActionTable;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.model.MWDWeekUpdateDateTable;

@RunWith(RobolectricTestRunner.class)
public class ServerLoadTest {

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void storesWhatTheServerAnswersAndKeepsItWhileDown() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		LocalDate today = LocalDate.now();
		// from is yesterday and to is five days ahead, an inclusive span of seven days that
		// assertLoaded counts.
		String from = today.minusDays(1).toString(), to = today.plusDays(5).toString();
		TestServer.start();

		assertEquals(0, load(c, from, to));
		assertLoaded(from, to, today.toString());
		// The week request leaves a record keyed by its start date.
		assertNotNull(MWDWeekUpdateDateTable.getInstance().findOne("start_date = ?", new String[] {from}, null));
		// The server publishes days from today-7 to today+14; these are their local midnights in
		// milliseconds, and the stored calendar range must equal what getFirstDayOfYear and
		// getLastDayOfYear give for them.
		long first = today.minusDays(7).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000;
		long last = today.plusDays(14).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000;
		assertEquals(MWDApplication.getFirstDayOfYear(first), MWDApplication.getMinCalendarRange(c));
		assertEquals(MWDApplication.getLastDayOfYear(last), MWDApplication.getMaxCalendarRange(c));

		TestServer.stop();
		// With nothing listening, each of the four calls ends in a JSONException, so load returns
		// 4.
		assertEquals(4, load(c, from, to));
		assertLoaded(from, to, today.toString());
	}

	/** Runs the four loads, returns how many failed. */
	private static int load(Context c, String from, String to) {
		// Each call has its own try so one failure does not skip the rest; only JSONException is
		// counted, and any other exception fails the test.
		int failed = 0;
		try {
			MWDDataTable.getInstance().refreshDataFromApiForWeek(null, c, from, to, System.currentTimeMillis());
		} catch (JSONException e) {
			failed++;
		}
		try {
			ActionTable.getInstance().refreshDataFromAPI(c);
		} catch (JSONException e) {
			failed++;
		}
		try {
			ActionStepTable.getInstance().refreshDataFromAPI(c);
		} catch (JSONException e) {
			failed++;
		}
		try {
			Common.setCalendarRange(c);
		} catch (JSONException e) {
			failed++;
		}
		return failed;
	}

	private static void assertLoaded(String from, String to, String today) {
		MWDDataTable days = MWDDataTable.getInstance();
		// BETWEEN compares ISO date strings, which sort like dates, so this counts the seven days
		// from yesterday to today+5.
		assertEquals(7, days.find("date_start_nt BETWEEN ? AND ?", new String[] {from, to}, null).length);
		MWDData day = (MWDData) days.findOne("date_start_nt = ?", new String[] {today}, null);
		assertEquals(TestServer.title(today), day.getValue(MWDData.TITLE));
		assertEquals(TestServer.audioFile(today), day.getValue(MWDData.AUDIO_FILE));
		assertEquals(today, day.getValue(MWDData.DATE_START));
		// Two actions, one of them archived, and three steps match what TestServer writes; the
		// second valid step of action 1 must carry ACTION_STEPS[1].
		assertEquals(2, ActionTable.getInstance().getCount());
		assertEquals(1, ActionTable.getInstance().find("archive = ?", new String[] {"1"}, null).length);
		assertEquals(3, ActionStepTable.getInstance().getCount());
		assertEquals(TestServer.ACTION_STEPS[1], ((ActionStep) ActionStepTable.getInstance().getAllValidData("1")[1]).getTitle());
	}
}
