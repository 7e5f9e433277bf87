/*
 * Shows one action, loaded by the id in the launching intent, and builds one expandable row per
 * step, sorted by its sort value and tagged "step_element1", "step_element2" and so on. Play, stop
 * and seek taps send intents or broadcasts to MediaPlayerService. A receiver registered in
 * onResume and removed in onPause feeds progress, buffering, end-of-playback and finished-download
 * events back into the rows. The 1-based currentPlayingView links both sides: rows are found again
 * by the tag prefix plus that number, and -1 means nothing plays. On resume the playing row is
 * recovered by matching the service's current audio file against each step's audio_file value.
 */
package pl.tallatix.mwd.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.constans.App;
import pl.tallatix.mwd.media.MediaPlayerService;
import pl.tallatix.mwd.model.Action;
import pl.tallatix.mwd.model.ActionStep;
import pl.tallatix.mwd.model.ActionStepTable;
import pl.tallatix.mwd.model.ActionTable;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.util.Uf;
import pl.tallatix.mwd.view.ExpandAndColapseView;
import pl.renvivo.android.model.DatabaseRow;

/**
 * Screen for one action and its ordered steps. Each step row has play, seek, download and share
 * controls; playback runs in MediaPlayerService and reports back through
 * "pl.tallatix.mwd.media.SERVICE_INFO" broadcasts.
 */
public class ActionActivity extends PrimaryActivity {

	/**
	 * Intent extra keys: ACTION_ID is read from the launching intent and also passed to the
	 * service with ACTION_URL and ACTION_TITULE, while the AUDIO_* and DOWNLOADING_FINISHED keys
	 * are read from the service's broadcasts.
	 */
	public static final String ACTION_ID = "action_id";
	public static final String ACTION_TITULE = "action_titule";
	public static final String ACTION_URL = "action_url";
	public static final String AUDIO_BUFFERED = "audio_buffered";
	public static final String AUDIO_LENGTH = "audio_length";
	public static final String DOWNLOADING_FINISHED = "DOWNLOADING_FINISH";
	public static final String AUDIO_PLAYED = "audio_played";
	private static final String TAG = "ActionActivity";

	/**
	 * Prefix of each row's view tag; joined with the row number it gives, for example,
	 * "step_element2", and every lookup of a row depends on that format.
	 */
	private String tagAction = "step_element";
	private String actionId;
	private Action currentAction;
	private String currentTitule = "";

	/**
	 * 1-based number of the row whose audio was last started, or -1 when none; stopPlayBack only
	 * acts when it is above 0.
	 */
	private int currentPlayingView = -1;
	/**
	 * Last seek position and length, put back into the seek bar when the playing row's controls
	 * are built again.
	 */
	private int lastProgress = 0;
	private int lastMax = 0;
	private boolean playerIsPlaying = false;
	/**
	 * While false, a stop tap or an audio_stop broadcast sends a finished-playback event; it is
	 * reset to false after each such check and whenever another row starts.
	 */
	private boolean hasSkippedPlayback;
	/**
	 * Steps in display order once createStepElement has sorted them; index i holds row number i+1.
	 */
	private List<DatabaseRow> list = new ArrayList<DatabaseRow>();
	/**
	 * Play button toggled last, so that a tap on another row, a stop or a finished playback can
	 * deselect it.
	 */
	private View lastSelected = null;
	private BroadcastReceiver bRec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getExtras();
		// With no matching action there is nothing to show, and createStepElement relies on
		// actionId being set whenever currentAction is.
		if (currentAction == null) {
			finish();
			return;
		}

		setContentView(R.layout.action_activity);
		setMenu(currentAction.getValueString(Action.TITLE), true, true, true,
				true);

		setLayout();
		createStepElement();
	}

	@Override
	protected void startHomeActivity() {
		// Finishing after home is started removes this screen from the back stack.
		super.startHomeActivity();
		finish();
	}

	@Override
	protected void onPause() {
		// Undoes the registration from onResume, so rows get no broadcasts while the screen is
		// paused.
		if (bRec != null) {
			try {
				unregisterReceiver(bRec);
			} catch (IllegalArgumentException e) {
				// receiver was already unregistered
			}
			
		}
		super.onPause();
	}

	public void getExtras() {

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Leaves currentAction null when the extra is missing or no row has that uid, which makes
		// onCreate finish.
		if (bundle != null && bundle.containsKey(ACTION_ID)) {
			actionId = bundle.getString(ACTION_ID);
			currentAction = (Action) ActionTable.getInstance().findOne("uid=?",
					new String[] { actionId }, null);
		}
	}

	@Override
	protected void onResume() {

		// Brings row highlighting in line with the service before listening for new progress
		// broadcasts.
		checkIfNotificationIsPresent();
		registerReceiver();

		super.onResume();
	}

	private void checkIfNotificationIsPresent() {
		// A non-null value is compared with each step's audio_file to find which row is playing.
		if (MediaPlayerService.stringDateAction != null) {

			String data = "";
			// Counting starts at 1 to match the row tags: a match on the third step gives 3 and
			// the tag "step_element3". With no match the count ends one past the last step, so no
			// view is found and only currentPlayingView changes.
			int currentPlayingViewLocal = 1;
			for (DatabaseRow fl : list) {
				data = "" + fl.getValue("audio_file");
				if (data.equals(MediaPlayerService.stringDateAction)) {

					break;
				}
				currentPlayingViewLocal++;

			}

			currentPlayingView = currentPlayingViewLocal;
			// Expands the playing row's controls and marks its play button as playing.
			LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_activity_container);
			View view = mainContainer.findViewWithTag(tagAction
					+ currentPlayingView);
			if (view != null) {

				ExpandAndColapseView playNowContainer = (ExpandAndColapseView) view
						.findViewById(R.id.list_play_element_container);
				if (playNowContainer != null) {

					playNowContainer.setVisibility(View.VISIBLE);

					View c = view.findViewById(R.id.playback_start);
					if (c != null) {
						c.setSelected(true);
					}
				}
			}
		} else {
			// Playback that ended, or moved to the Day screen, while this screen was away.
			playbackEnded();
		}
	}

	private void playbackEnded() {
		// Clearing currentPlayingView makes the next tap on that row start playback rather than
		// toggle it.
		if (lastSelected != null) lastSelected.setSelected(false);
		currentPlayingView = -1;
		playerIsPlaying = false;
	}

	public void setLayout() {

		TextView tv = (TextView) findViewById(R.id.action_titule);
		tv.setText("" + currentAction.getValue(Action.TITLE));
		tv.setTypeface(Uf.getBoldFont(this));

		tv = (TextView) findViewById(R.id.action_descrition);
		// The description is HTML; LinkMovementMethod makes its links tappable.
		tv.setText(Html.fromHtml("" + currentAction.getValue(Action.DESCRIPTION)));
		tv.setTypeface(Uf.getOpenSansRegularFont(this));
		tv.setMovementMethod(new LinkMovementMethod());

		tv = (TextView) findViewById(R.id.action_date_section);
		tv.setTypeface(Uf.getOpenSansRegularFont(this));

		// dates are stored in seconds, Date expects milliseconds
		Date start = new Date(Long.parseLong(currentAction
				.getValue(Action.DATE_START) + "000"));
		// Same conversion as start: a stored "90" becomes 90000 ms.
		Date stop = new Date(Long.parseLong(currentAction
				.getValue(Action.DATE_STOP) + "000"));

		// The range is shown only while now lies inside it; otherwise the date line is hidden.
		if (checkIfDateIsValid(start, stop)) {

			tv.setText(Common.getStringDayMonthYearFromDate(start) + " - "
					+ Common.getStringDayMonthYearFromDate(stop));
		} else {

			tv.setVisibility(View.GONE);
		}

	}

	/**
	 * Both bounds are exclusive, so a now equal to start or stop counts as outside.
	 */
	public boolean checkIfDateIsValid(Date start, Date stop) {
		Date now = new Date();
		return now.after(start) && now.before(stop);
	}

	private ViewGroup createElementForInsert(LayoutInflater inflater,
			DatabaseRow row, final int nr) {

		// Inflated without a parent; createStepElement tags it and adds it to the main container.
		final ViewGroup container = (ViewGroup) inflater.inflate(
				R.layout.action_play_element, null);

		// Tapping the title expands or collapses the controls, using the title view's selected
		// state as the open flag.
		container.findViewById(R.id.action_step_titule_container)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!v.isSelected()) {
							ExpandAndColapseView playNow = (ExpandAndColapseView) container
									.findViewById(R.id.list_play_element_container);
							playNow.startShowAnimation();
							v.setSelected(true);
						} else {
							ExpandAndColapseView playNow = (ExpandAndColapseView) container
									.findViewById(R.id.list_play_element_container);
							playNow.startHideAnimation();
							v.setSelected(false);
						}
					}
				});

		// The check box is always hidden on this screen.
		View view = container.findViewById(R.id.day_pager_check_box);
		view.setVisibility(View.GONE);

		// Only the first row drops its separator line.
		if (nr == 1) {
			View lineView = container
					.findViewById(R.id.action_play_element_line);
			lineView.setVisibility(View.GONE);
		}

		final ActionStep element = (ActionStep) row;

		// Wires the row's controls; displayAudioTime fills the time text in the background.
		displayFacebookButton(container, element);
		displaySeekBar(container, nr);
		displayPlayStopButtons(container, element, nr);
		displayDownloadButton(container, element);
		displayAudioTime(container, element);

		String prayText = "" + row.getValue(ActionStep.DESCRIPTION);
		String prayTitule = "" + row.getValue(ActionStep.TITLE);

		TextView tv = (TextView) container.findViewById(R.id.action_step_titule);
		tv.setTypeface(Uf.getOpenSansRegularFont(this));
		tv.setText(prayTitule);

		tv = (TextView) container.findViewById(R.id.action_step_description);
		tv.setTypeface(Uf.getOpenSansRegularFont(this));
		tv.setText(prayText);

		return container;
	}

	private void displayFacebookButton(View view, final ActionStep element) {
		View button = Uf.gV(view, R.id.day_share_fb);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String shareUrl = element.getShareUrl();
				// Without a share URL on the step, the message is built from the step title and
				// the app's home URL string.
				if (shareUrl == null || shareUrl.length() == 0) {
					shareUrl = getString(R.string.action_share_pattern,
							element.getTitle(),
							getString(R.string.pray_home_url));

				}

				sendShareMessage(shareUrl);

			}
		});
	}

	private void createStepElement() {

		DatabaseRow[] rows = null;
		LayoutInflater layoutInflater = getLayoutInflater();
		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_activity_container);

		// actionId is set here whenever onCreate got past its null-action check.
		if (actionId != null) {

			// Copies the valid steps into list and gives the scroll view a grey background when at
			// least one exists.
			rows = ActionStepTable.getInstance().getAllValidData(actionId);
			int size = rows.length;
			for (int i = 0; i < size; i++) {
				DatabaseRow row = rows[i];
				list.add(row);
			}

			if (rows.length > 0) {

				findViewById(R.id.action_activity_sv).setBackgroundResource(R.color.grey);
			}
		}

		// Sorts by numeric sort value: steps with values 3, 1, 2 are shown in order 1, 2, 3 and
		// numbered 1 to 3.
		Collections.sort(list, new sortComparator());
		int i = 0;
		if (rows.length > 0) {

			// Row numbers start at 1 so they match currentPlayingView and the tags it is used to
			// find.
			i++;
			for (DatabaseRow row : list) {

				ViewGroup container = createElementForInsert(layoutInflater,
						row, i);
				container.setTag(tagAction + i);
				i++;
				mainContainer.addView(container);

			}
		}
	}

	/**
	 * Orders steps by the integer parsed from their SORT value; a value Integer.parseInt cannot
	 * read throws NumberFormatException.
	 */
	private class sortComparator implements Comparator<DatabaseRow> {

		@Override
		public int compare(DatabaseRow lhs, DatabaseRow rhs) {
			return Integer.valueOf(Integer.parseInt(lhs
					.getValueString(Action.SORT))).compareTo(
					Integer.parseInt(rhs.getValueString(Action.SORT)));
		}
	}

	public void startPlayBack(String titule, String url, int nr) {

		// Must run before currentPlayingView changes, since it deselects the row of the previous
		// value.
		cleanPlayButtons();
		currentTitule = titule;

		// Starts the service with the step's url, its title and the action id; later progress
		// arrives through the receiver.
		Intent it = new Intent();
		it.setAction(App.ACTION_PLAY);
		it.setClass(this, MediaPlayerService.class);
		it.putExtra(ACTION_URL, url);
		it.putExtra(ACTION_ID, actionId);
		it.putExtra(ACTION_TITULE, titule);
		startService(it);
		// Playing is assumed at once, and lastProgress 0 restarts the stored position for the new
		// row.
		playerIsPlaying = true;
		currentPlayingView = nr;
		lastProgress = 0;
	}

	/**
	 * A tap on the playing row pauses or resumes it by broadcast; a tap on any other row starts
	 * that row's audio and logs a start event.
	 */
	public void togglePlayBack(String titule, String url, int nr) {
		if (currentPlayingView == nr) {
			sendBroadcast(new Intent(App.AUDIO_TOGGLE));
			// The flag is flipped locally, without an answer from the service.
			playerIsPlaying = !playerIsPlaying;
		} else {
			startPlayBack(titule, url, nr);
			hasSkippedPlayback = false;
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.google_analytics_category))
					.setAction(
							getString(R.string.google_analytics_action_playback_start))
					.setLabel(getAnalyticsLabel()).build());
		}

	}

	public void stopPlayBack() {

		// The service is only stopped when a row is playing, but the finished event is sent either
		// way unless playback was skipped.
		if (currentPlayingView > 0) {

			currentPlayingView = -1;
			Intent it = new Intent();
			it.setClass(getApplicationContext(), MediaPlayerService.class);
			stopService(it);
			playerIsPlaying = false;
			lastProgress = 0;
			cleanPlayButtons();
		}
		if( !hasSkippedPlayback ) {
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.google_analytics_category))
					.setAction(
							getString(R.string.google_analytics_action_playback_finished))
					.setLabel(getAnalyticsLabel()).build());
		}
		hasSkippedPlayback = false;
	}

	public void seekPlayBack(int progress, int nr) {

		// Seeks only for the playing row, so dragging another row's bar moves its thumb but not
		// the audio.
		if (currentPlayingView == nr) {
			Intent it = new Intent(App.AUDIO_SEEK);
			it.putExtra("seek_to", progress);
			sendBroadcast(it);
			lastProgress = progress;
		}

	}

	private void registerReceiver() {

		IntentFilter filter = new IntentFilter(
				App.SERVICE_INFO);
		// A new receiver is made on each resume, replacing the one unregistered in onPause.
		bRec = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// A finished download carries the tag set in displayDownloadButton, the audio file
				// string, so this finds that download button, marks it done and drops its click
				// handler. The event stops here without touching playback.
				if (intent.hasExtra(DOWNLOADING_FINISHED)) {
					String tag = intent.getStringExtra(DOWNLOADING_FINISHED);
					View view = findViewById(R.id.main_activity_container)
							.findViewWithTag(tag);
					if (view != null) {
						view.setSelected(true);
						view.setOnClickListener(null);
					}

					tracker.send(new HitBuilders.EventBuilder()
							.setCategory(
									getString(R.string.google_analytics_category))
							.setAction(
									getString(R.string.google_analytics_action_downloaded))
							.setLabel(getAnalyticsLabel()).build());

					return;
				}

				// Progress broadcasts are ignored while no row is playing.
				if (currentPlayingView < 0) {
					return;
				}
				// Values absent from a broadcast stay 0.
				int length = 0;
				int buffered = 0;
				int played = 0;

				if (intent.hasExtra(AUDIO_LENGTH)) {
					length = intent.getIntExtra(AUDIO_LENGTH, -1);
				}

				if (intent.hasExtra(AUDIO_BUFFERED)) {
					buffered = intent.getIntExtra(AUDIO_BUFFERED, -1);
				}

				if (intent.hasExtra(AUDIO_PLAYED)) {
					played = intent.getIntExtra(AUDIO_PLAYED, -1);
				}
				if (intent.hasExtra("audio_stop")) {
					if( !hasSkippedPlayback ) {
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory(
										getString(R.string.google_analytics_category))
								.setAction(
										getString(R.string.google_analytics_action_playback_finished))
										.setLabel(getAnalyticsLabel()).build());
					}
					hasSkippedPlayback = false;
				}

				// Finds the playing row by its tag to update its time text and seek bar.
				View view = findViewById(R.id.main_activity_container)
						.findViewWithTag(tagAction + currentPlayingView);
				if (currentPlayingView >= 0) {

					displayPlayerText(Uf.gTV(view, R.id.player_text), played,
							length);
					SeekBar seekBar = Uf.gSB(view, R.id.audio_progress);

					// Kept so the seek bar gets its length back if the row's controls are built
					// again.
					lastMax = length;
					if (seekBar != null) {

						seekBar.setMax(length);
						seekBar.setProgress(played);
						// buffered is treated as a percentage of length: length 200000 with
						// buffered 25 gives a secondary progress of 50000.
						seekBar.setSecondaryProgress(length * buffered / 100);
					}

				}
				// A step played to its end is no longer the playing one, so its play button starts it again.
				if (intent.hasExtra("audio_stop")) playbackEnded();
			}
		};

		registerReceiver(bRec, filter);
	}

	private void displayPlayerText(TextView tv, int current, int length) {

		if (tv != null) {
			tv.setText(Common.prepareAudioTimeSpan(current, length));
		}
	}

	private void displaySeekBar(View view, final int nr) {

		final SeekBar seekBar = Uf.gSB(view, R.id.audio_progress);
		// Only user drags seek; progress set by the receiver also fires this listener, with
		// fromUser false.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progr,
					boolean fromUser) {
				if (fromUser) {
					seekPlayBack(progr, nr);
				}
			}
		});

		view.findViewById(R.id.playback_previus).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Jumps back 15000 in the seek bar's units, never below 0: progress 10000
						// seeks to 0 and 40000 to 25000.
						if (seekBar.getProgress() < 15000) {
							seekPlayBack(0, nr);
						} else {
							seekPlayBack(seekBar.getProgress() - 15000, nr);
						}

					}
				});

		view.findViewById(R.id.playback_next).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Jumps forward 15000, never past the max: with max 60000, progress 50000
						// seeks to 60000.
						if (seekBar.getProgress() + 15000 > seekBar.getMax()) {
							seekPlayBack(seekBar.getMax(), nr);
						} else {
							seekPlayBack(seekBar.getProgress() + 15000, nr);
						}
					}
				});

		// A row built while it is the playing one gets back the last known position and length.
		if (currentPlayingView == nr) {
			seekBar.setProgress(lastProgress);
			seekBar.setMax(lastMax);
		}
	}

	private void displayPlayStopButtons(View view, final ActionStep element,
			final int nr) {

		View stop = Uf.gV(view, R.id.playback_stop);
		final View start = Uf.gV(view, R.id.playback_start);
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The tap is refused with a toast only when the file is not downloaded and no
				// network is available.
				if (!element.fileDownloaded(ActionActivity.this)
						&& !Common.isNetworkAvailable(ActionActivity.this)) {
					Toast.makeText(ActionActivity.this, R.string.no_network,
							Toast.LENGTH_SHORT).show();
					return;
				}

				togglePlayBack("" + element.getValue(ActionStep.TITLE), element
						.getValue(ActionStep.AUDIO_FILE).toString(),
						nr);
				// The button's selected state tracks playing versus paused; the previous row's
				// button is cleared so at most one shows as playing.
				v.setSelected(!v.isSelected());

				if (lastSelected != null && !lastSelected.equals(v)
						&& lastSelected.isSelected()) {
					lastSelected.setSelected(false);
				}
				lastSelected = v;

			}
		});

		// Restores the playing look when this row is built while its audio plays.
		if (currentPlayingView == nr && playerIsPlaying) {
			start.setSelected(true);
			lastSelected = start;
		}

		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stopping clears the last toggled play button, resets this row's bar and button,
				// and shows the full length again with 0 played.
				if (lastSelected != null && lastSelected.isSelected()) {
					lastSelected.setSelected(false);
				}

				stopPlayBack();
				Uf.gSB(view, R.id.audio_progress).setProgress(0);
				Uf.gV(view, R.id.playback_start).setSelected(false);

				displayAudioTime(view, element);

			}
		});
	}

	private void displayDownloadButton(View view, final ActionStep element) {

		View download = Uf.gV(view, R.id.download);
		// A file not yet downloaded gets its audio file string as tag, so the receiver can find
		// this button when the download finishes; a downloaded one is simply shown selected.
		if (!element.fileDownloaded(this)) {
			download.setTag(element.getValue(ActionStep.AUDIO_FILE).toString());
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadFile(ActionActivity.this,
							element.getValue(ActionStep.AUDIO_FILE).toString(),
							true);
				}
			});
		} else {
			download.setSelected(true);
		}
	}

	@SuppressLint("NewApi")
	private void displayAudioTime(final View view, final ActionStep element) {

		// The duration is read off the UI thread; any exception is logged and gives 0, shown as a
		// span of 0 over 0.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					return element.getAudioFileDuration(ActionActivity.this);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer duration) {
				super.onPostExecute(duration);
				TextView tv = Uf.gTV(view, R.id.player_text);
				tv.setText(Common.prepareAudioTimeSpan(0, duration));
			}
		};

		// From Honeycomb on, tasks go to the shared thread pool, so durations of several rows can
		// load at the same time; the pool's state is logged first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			Logger.t("executeOnExecutor")
					.d("getActiveCount: %d\ngetCompletedTaskCount: %d\ngetMaximumPoolSize: %d\ngetQueue().size(): %d\ngetCorePoolSize: %d\ngetPoolSize: %d\ngetTaskCount: %d\n",
							executor.getActiveCount(),
							executor.getCompletedTaskCount(),
							executor.getMaximumPoolSize(),
							executor.getQueue().size(),
							executor.getCorePoolSize(),
							executor.getPoolSize(),
							executor.getTaskCount());
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else
			task.execute();

	}

	private void cleanPlayButtons() {

		// Deselects the playing row's container; nothing happens when no row plays or the layout
		// is not there.
		if (currentPlayingView < 0) {
			return;
		}
		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_activity_container);
		if (mainContainer == null) {
			return;
		}
		View view = mainContainer.findViewWithTag(tagAction
				+ currentPlayingView);
		if (view != null) {
			view.setSelected(false);
		}
	}

	private String getAnalyticsLabel() {
		// Labels analytics events as action title and step title, for example "Title A - Step 1",
		// with "Nieznane" when either is missing.
		if (currentTitule == null || currentAction == null) {
			return "Nieznane";
		}
		String label = String.format(Locale.getDefault(), "%s - %s",
				currentAction.getValue(Action.TITLE), currentTitule);
		Logger.d("label " + label);
		return label;
	}
}
