/*
 * Robolectric tests of audio playback through MediaPlayerService and the day page's controls:
 * playing, pausing, skipping, seeking, reopening the playing day from the home menu and stopping;
 * refusing playback with no network and no local file; keeping one Wi-Fi lock across two tracks;
 * stopping when a track can't be opened; and releasing the player when a duration can't be
 * measured. ShadowMediaPlayer opens a source only if media info was registered for it, so each
 * test registers a source or a provider before playback. The page's click queues the service
 * intent and start() runs it, setting service, which tearDown destroys.
 */
package pl.tallatix.mwd.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static pl.tallatix.mwd.activity.DayActivityTest.current;
import static pl.tallatix.mwd.activity.DayActivityTest.page;
import static pl.tallatix.mwd.activity.DayActivityTest.text;
import static pl.tallatix.mwd.activity.DayActivityTest.until;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.activity.DayActivity;
import pl.tallatix.mwd.activity.DayActivityTest;
import pl.tallatix.mwd.activity.HomeActivity;
import pl.tallatix.mwd.model.ActionStep;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start() or by a test; the Wi-Fi test destroys it itself and then clears it.
	 */
	private ServiceController<MediaPlayerService> service;

	@Before
	public void setUp() throws Exception {
		DayActivityTest.reset();
		TestServer.start();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		TestServer.stop();
	}

	@Test
	public void playsPausesSkipsSeeksAndStops() throws Exception {
		String today = LocalDate.now().toString(), tomorrow = LocalDate.now().plusDays(1).toString();
		// Tomorrow's file is not on storage, so the player is expected to stream it from this
		// address.
		String url = app.getString(R.string.media_url) + TestServer.audioFile(tomorrow);
		// Registers 600000 ms (10 minutes) of audio with no preparation delay for that address.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
		DayActivity day = Robolectric.buildActivity(DayActivity.class).setup().get();
		// The right arrow moves the pager from today to tomorrow.
		page(day, today, TestServer.title(today)).findViewById(R.id.day_pager_right_arrow).performClick();
		View page = page(day, tomorrow, TestServer.title(tomorrow)), play = page.findViewById(R.id.playback_start);
		play.performClick();
		assertTrue(play.isSelected());
		MediaPlayer mp = start().mMediaPlayer;
		assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
		// The foreground notification must be ongoing, name the day played and open DayActivity
		// when tapped.
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Playing: " + tomorrow, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(DayActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		SeekBar bar = page.findViewById(R.id.audio_progress);
		// The seek bar's maximum equals the registered duration of 600000.
		until(() -> mp.isPlaying() && bar.getMax() == 600000 && bar.getProgress() > 0);
		// 600000 ms is 10 minutes 0 seconds, shown after the slash as 10,00.
		assertTrue(text(page, R.id.player_text), text(page, R.id.player_text).endsWith(" / 10,00"));

		// Once the bar matches the player, each step below can compare exact positions.
		held(() -> bar.getProgress() == mp.getCurrentPosition());
		int at = bar.getProgress();
		page.findViewById(R.id.playback_next).performClick();
		// Next jumps 15000 ms forward and previous jumps back to the same position.
		held(() -> mp.getCurrentPosition() == at + 15000 && bar.getProgress() == at + 15000);
		page.findViewById(R.id.playback_previus).performClick();
		held(() -> mp.getCurrentPosition() == at && bar.getProgress() == at);
		// fromUser is true, so the page handles this as a drag to 40000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40000, true);
		held(() -> mp.getCurrentPosition() == 40000 && bar.getProgress() == 40000);
		// The play button toggles pause and resume, and its selected state follows playback.
		play.performClick();
		held(() -> !mp.isPlaying() && !play.isSelected());
		play.performClick();
		held(() -> mp.isPlaying() && play.isSelected());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView menu = home.findViewById(R.id.main_menu_list);
		// While a track plays, the home menu's first entry is the playing-prayer item.
		assertEquals(app.getString(R.string.plaing_prayer), menu.getAdapter().getItem(0));
		until(() -> menu.getCount() > 5 && TestServer.ACTION.equals(menu.getAdapter().getItem(5)));
		// Tapping it reopens DayActivity at tomorrow, the day playing, not at today.
		shadowOf(menu).performItemClick(0);
		DayActivity reopened = Robolectric.buildActivity(DayActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(tomorrow, current(reopened).getTag());

		page.findViewById(R.id.playback_stop).performClick();
		// Stop ends the service through stopService, then resets the bar to 0 and deselects play.
		assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, bar.getProgress());
		assertFalse(play.isSelected());
	}

	@Test
	public void offlineNoFileToastsNoInternetAndADownloadedFilePlays() throws Exception {
		String today = LocalDate.now().toString();
		View play = page(Robolectric.buildActivity(DayActivity.class).setup().get(), today, TestServer.title(today))
				.findViewById(R.id.playback_start);
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		play.performClick();
		assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		// With no file and no network, only the toast appears and no service starts.
		assertNull(shadowOf(app).getNextStartedService());

		File file = StorageUtil.getFileForFileName(app, TestServer.audioFile(today));
		// Once the file is copied to storage, the same click plays the local path rather than the
		// address.
		Files.copy(TestServer.dir().resolve("media/" + TestServer.audioFile(today)), file.toPath());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		play.performClick();
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(start().mMediaPlayer).getDataSource());
	}

	@Test
	public void aSecondTrackHoldsOneWifiLockAndStoppingGivesUpAudioFocus() {
		// Any data source gets 60 s of audio, so both tracks open.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(MediaPlayerService.class, play("step-11.wav")).create().startCommand(0, 1);
		// Idling the main looper finishes preparation, so the first track is playing.
		shadowOf(Looper.getMainLooper()).idle();
		// the next track is asked for while the first one plays
		service.withIntent(play("step-12.wav")).startCommand(0, 2);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Two tracks still hold a single Wi-Fi lock.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		service.destroy();
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		// Destroying frees the lock and gives up audio focus, with the service as the focus
		// listener.
		assertEquals(service.get(), shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
		// Already destroyed, so tearDown must not destroy it again.
		service = null;
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsTheService() {
		// no media info for the file, so setting the source fails as it does for an unreadable file
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		service = Robolectric.buildService(MediaPlayerService.class, play("step-11.wav")).create().startCommand(0, 1);
		// The service stopped itself after the failed open.
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void measuringAFileThatCannotBeOpenedReleasesThePlayer() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records every player made, each set to act as a device would on a call in an invalid
		// state.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		MWDData day = new MWDData();
		day.setValue(MWDData.AUDIO_FILE, "gone.wav");
		ActionStep step = new ActionStep();
		step.setValue(ActionStep.AUDIO_FILE, "gone.wav");
		// measured off the main thread, as the screens do; with no media info the file cannot be opened
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// Both the day and the action step measure the same unreadable file.
		for (Callable<Integer> measure : List.<Callable<Integer>>of(() -> day.getAudioFileDuration(app), () -> step.getAudioFileDuration(app))) {
			try {
				worker.submit(measure).get();
				// Reached only if measuring returned a value instead of throwing.
				fail();
			} catch (ExecutionException e) {
			}
		}
		assertEquals(2, players.size());
		// One player per measurement, and each ended in END, so each was released.
		for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
	}

	/**
	 * The PLAY action and the extras the service reads to start a step's track.
	 */
	private Intent play(String file) {
		return new Intent(app, MediaPlayerService.class).setAction("pl.tallatix.mwd.media.PLAY")
				.putExtra("action_url", file).putExtra("action_id", "1").putExtra("action_titule", "Step");
	}

	/** Waits with the main looper's clock held, so a playing track keeps its position. */
	private static void held(BooleanSupplier done) throws InterruptedException {
		// Tries up to 100 times, 50 ms apart (about 5 s); idle() runs tasks due now without moving
		// the looper's clock.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true.
		assertTrue(done.getAsBoolean());
	}

	/** Runs the service the page asked for, as the system would. */
	private MediaPlayerService start() {
		// Runs the most recently queued service intent with start id 1 and keeps the controller
		// for tearDown.
		service = Robolectric.buildService(MediaPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return service.get();
	}
}
