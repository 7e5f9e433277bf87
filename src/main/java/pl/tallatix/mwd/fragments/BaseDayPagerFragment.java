/*
 * Base fragment for one day page of a pager. It fills a page view from an MWDData record: title,
 * sigla, HTML full text and up to four music entries. It also wires the page's controls to the
 * host DayActivity, which every handler reaches by casting the view's context.
 * setCommonDataToElement is the entry point: it fills the text, sets up the expand/collapse
 * panels, then runs the share, seek bar, play/stop, download and time helpers in that order.
 * Playback position lives in the element's player progress, which the seek bar and skip buttons
 * update before refreshing the time label. Subclasses supply the play/stop wiring and the share
 * message.
 */
package pl.tallatix.mwd.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.activity.DayActivity;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.util.Uf;
import pl.tallatix.mwd.view.ExpandAndColapseView;
import pl.renvivo.android.model.RowData;

public abstract class BaseDayPagerFragment extends Fragment {

	private static final String TAG = "DayPagerAdapter";

	/**
	 * Skip step for the previous/next buttons; it is compared directly with seek bar progress, so
	 * progress must use the same unit.
	 */
	public static final int FIFTEEN_SEC_MILI = 15000;

	public static final int MAX_COUNT = 2000;

	/**
	 * Half of MAX_COUNT.
	 */
	public static final int MIDDLE_POSITION = 1000;

	/**
	 * Date strings of elements whose duration lookup is running; displayAudioTime skips starting a
	 * second lookup for a date that is listed here.
	 */
	protected List<String> quedTask = new ArrayList<String>();

	protected int startDay = 0;

	protected int position;

	protected String currentTime;

	/**
	 * The clicked view's selected flag doubles as the favourite flag, so the button's initial
	 * selection must match the stored favourite state or the first click will do the opposite
	 * action.
	 */
	protected OnClickListener createFavBtnClickListener(final ViewGroup container, final String dateForPosition) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					v.setSelected(true);
					((DayActivity) container.getContext()).setFavoritesDate(dateForPosition);
				} else {
					v.setSelected(false);
					((DayActivity) container.getContext()).deleteFavoritesDate(dateForPosition);
				}
			}
		};
	}

	/**
	 * Stopping is left to the activity; the clicked view's context must be a DayActivity.
	 */
	protected OnClickListener createStopPlaybackClickListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				((DayActivity) v.getContext()).stopPlayBack();
			}
		};
	}

	/**
	 * The arrows only ask the activity to move its pager; this fragment does not track the page
	 * change.
	 */
	protected void setSwipeArrows(final View view) {
		view.findViewById(R.id.day_pager_left_arrow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((DayActivity) v.getContext()).swipeViewPagerLeft();
			}
		});
		view.findViewById(R.id.day_pager_right_arrow).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((DayActivity) v.getContext()).swipeViewPagerRight();
			}
		});
	}

	/**
	 * Three toggles share state through their views' selected flags: the unfold label, the
	 * full-text container and the music header. While the text or music section is open, the main
	 * panel and share buttons are hidden and the unfold label is shown so the user can bring them
	 * back. Each handler checks the other section's flag so that closing one section does not
	 * restore the player while the other is still open.
	 */
	protected void setContentAnimationButtons(View view) {
		final ExpandAndColapseView main = (ExpandAndColapseView) view.findViewById(R.id.day_main_container);
		final ExpandAndColapseView buttons = (ExpandAndColapseView) view.findViewById(R.id.share_buttons);
		final ExpandAndColapseView unfoldLabel = (ExpandAndColapseView) view.findViewById(R.id.show_label_unfold);

		final ExpandAndColapseView fullTextCollapse = (ExpandAndColapseView) view
				.findViewById(R.id.calendar_item_full_text_colapse);
		final View mainTextView = view.findViewById(R.id.calendar_item_full_text_tv_container);
		final View musicHeader = view.findViewById(R.id.calendar_item_text_music_titule_container);
		final ExpandAndColapseView musicElement = (ExpandAndColapseView) view
				.findViewById(R.id.calendar_item_music_linear_container);

		unfoldLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Not selected means the player is folded: change the label to "fold", show the
				// panel and buttons, and mark the label selected.
				if (!v.isSelected()) {
					((TextView) unfoldLabel.findViewById(R.id.unfold_label_tv)).setText(R.string.fold_player);
					main.startShowAnimation();
					buttons.startShowAnimation();
					v.setSelected(true);
				} else {
					((TextView) unfoldLabel.findViewById(R.id.unfold_label_tv)).setText(R.string.unfold_player);
					main.startHideAnimation();
					buttons.startHideAnimation();
					v.setSelected(false);
				}
			}
		});

		mainTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opening the text hides the player and shows the unfold label, unless the music
				// section already did that.
				if (!v.isSelected()) {
					if (!musicHeader.isSelected()) {
						main.startHideAnimation();
						unfoldLabel.startShowAnimation();
						buttons.startHideAnimation();
					}
					fullTextCollapse.startShowAnimation();
					v.setSelected(true);
				} else {

					// If the user already unfolded the player through the label and music is
					// closed, the panel stays visible and only the label is reset. Otherwise the
					// panel and buttons are reshown, but not while music is open.
					if (unfoldLabel.isVisable && main.isVisable && !musicHeader.isSelected()) {
						((TextView) unfoldLabel.findViewById(R.id.unfold_label_tv)).setText(R.string.unfold_player);
						unfoldLabel.setSelected(false);
					} else {
						if (!musicHeader.isSelected()) {
							main.startShowAnimation();
							buttons.startShowAnimation();
						}
					}
					// The label is hidden only when music is also closed, because an open music
					// section still needs it.
					fullTextCollapse.startHideAnimation();
					if (!musicHeader.isSelected()) {
						unfoldLabel.startHideAnimation();
					}
					v.setSelected(false);
				}
			}
		});

		musicHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mirrors the full-text handler with the roles of the text and music sections
				// swapped.
				if (!v.isSelected()) {
					v.setSelected(true);
					if (!mainTextView.isSelected()) {
						main.startHideAnimation();
						buttons.startHideAnimation();
						unfoldLabel.startShowAnimation();
					}
					musicElement.startShowAnimation();
				} else {

					if (unfoldLabel.isVisable && main.isVisable && !mainTextView.isSelected()) {
						((TextView) unfoldLabel.findViewById(R.id.unfold_label_tv)).setText(R.string.unfold_player);
						unfoldLabel.setSelected(false);
					} else {
						if (!mainTextView.isSelected()) {
							main.startShowAnimation();
							buttons.startShowAnimation();
						}
					}
					if (!mainTextView.isSelected()) {
						unfoldLabel.startHideAnimation();
					}

					v.setSelected(false);
					musicElement.startHideAnimation();
				}
			}
		});
	}

	/**
	 * Subclasses wire the play and stop controls for this element and date; this runs after the
	 * seek bar is set up.
	 */
	protected abstract void setPlayStopButtons(DayActivity activity, final View view, final MWDData element, final String date);

	/**
	 * If getValue returns null for the title or sigla, toString throws, so both values are
	 * required. The full text is joined with "" instead, so a missing value becomes the text
	 * "null" and is passed on to Common.
	 */
	protected void setCommonDataToElement(final View view, final MWDData element, String date) {
		String title = element.getValue(MWDData.TITLE).toString();
		String sigla = element.getValue(MWDData.SIGLA).toString();

		String textFull = "" + element.getValue(MWDData.AUDIO_FILE_TEXT);

		TextView titleTV = Uf.gTV(view, R.id.calendar_item_fragment_title_tv);
		titleTV.setText(title);
		titleTV.setTypeface(Uf.getBoldFont(view.getContext()));
		TextView siglaTV = Uf.gTV(view, R.id.calendar_item_fragment_sigla_tv);
		siglaTV.setText(sigla);
		siglaTV.setTypeface(Uf.getBasicFont(view.getContext()));

		TextView textFullTV = Uf.gTV(view, R.id.calendar_item_full_text);
		TextView textFullTVTitule = Uf.gTV(view, R.id.calendar_item_full_text_titule);
		TextView musicTitule = Uf.gTV(view, R.id.calendar_item_text_music_titule);

		textFullTVTitule.setTypeface(Uf.getBasicFont(view.getContext()));
		musicTitule.setTypeface(Uf.getBasicFont(view.getContext()));

		textFullTV.setText(Html.fromHtml(Common.changeHtmlToValidDataForTextView(textFull)));
		textFullTV.setTypeface(Uf.getBasicFont(view.getContext()));

		// The panel listeners are attached before the helpers run, so the toggles work however the
		// helpers change the view.
		setContentAnimationButtons(view);
		LinearLayout musicData = (LinearLayout) view.findViewById(R.id.calendar_item_music_linear_container);
		view.findViewById(R.id.progress_spiner).setVisibility(View.INVISIBLE);
		// Rows are added only to an empty container, so binding the same view again does not
		// duplicate the music list.
		if ((musicData.getChildCount() == 0)) {
			createAndInsertMusicData(element, musicData);
		}


		// The view's context must be a DayActivity, or this cast throws.
		final DayActivity activity = (DayActivity) view.getContext();
		displayFacebookButton(activity, view, element);
		displaySeekBar(activity, view, date, element);
		setPlayStopButtons(activity, view, element, date);
		displayDownloadButton(activity, view, element);
		displayAudioTime(activity, view, element);
	}

	/**
	 * The share link is built from the element's UDID with a string resource pattern. The message
	 * is made at click time by the subclass.
	 */
	protected void displayFacebookButton(final DayActivity activity, final View view, final MWDData element) {
		View fb = Uf.gV(view, R.id.day_share_fb);
		fb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String udid = element.getValueString(MWDData.UDID);
				String prayLink = view.getContext().getString(R.string.pray_details_url_pattern, udid);
				String msg = getFacebookShareMsg(view.getContext(), prayLink, element);
				((DayActivity) v.getContext()).sendShareMessage(msg);
			}


		});
	}

	protected abstract String getFacebookShareMsg(Context context, String prayLink, MWDData element);

	/**
	 * Only changes made by the user seek playback. The setProgress call below reports fromUser as
	 * false, so loading the saved position does not trigger a seek.
	 */
	protected void displaySeekBar(final DayActivity activity, final View view, final String date, final MWDData element) {
		final SeekBar seekBar = Uf.gSB(view, R.id.audio_progress);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					seekMediaPlayerTo(activity, progress, date, element);
					element.setPlayerProgress(progress);
					displayAudioTime(activity, view, element);
				}
			}
		});
		seekBar.setMax(element.getPlayerDuration());
		seekBar.setProgress(element.getPlayerProgress());

		view.findViewById(R.id.playback_previus).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is clamped at zero. For example, 10000 is below 15000 and goes to
				// 0, while 40000 goes to 25000.
				if (seekBar.getProgress() < FIFTEEN_SEC_MILI) {
					seekMediaPlayerTo(activity, 0, date, element);
					element.setPlayerProgress(0);
					displayAudioTime(activity, view, element);
				} else {
					int progress = seekBar.getProgress() - FIFTEEN_SEC_MILI;
					seekMediaPlayerTo(activity, progress, date, element);
					element.setPlayerProgress(progress);
					displayAudioTime(activity, view, element);
				}
			}
		});

		view.findViewById(R.id.playback_next).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is clamped at the bar maximum. For example, with a max of 100000, a
				// progress of 90000 would reach 105000, so the seek goes to 100000 instead.
				if (seekBar.getProgress() + FIFTEEN_SEC_MILI > seekBar.getMax()) {
					seekMediaPlayerTo(activity, seekBar.getMax(), date, element);
					element.setPlayerProgress(seekBar.getMax());
					displayAudioTime(activity, view, element);
				} else {
					int progress = seekBar.getProgress() + FIFTEEN_SEC_MILI;
					seekMediaPlayerTo(activity, progress, date, element);
					element.setPlayerProgress(progress);
					displayAudioTime(activity, view, element);
				}
			}
		});
	}

	/**
	 * A file already present gets only the selected (checked) state and no listener. Otherwise the
	 * audio file value is stored as the tag, and a click asks the activity to download it.
	 */
	protected void displayDownloadButton(final DayActivity activity, final View view, final MWDData element) {
		// set download button action or checked state
		View downloadButton = Uf.gV(view, R.id.download);
		if (!element.fileDownloaded(getContext())) {
			downloadButton.setTag(element.getValue(MWDData.AUDIO_FILE).toString());
			downloadButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.downloadFile(activity, element.getValue(MWDData.AUDIO_FILE).toString(), false);
				}
			});
		} else {
			downloadButton.setSelected(true);
		}
	}

	/**
	 * The progress is captured before any background work, so the label shows the position at
	 * request time, not at completion. A stored duration is used directly; otherwise it is read
	 * from the audio file off the main thread.
	 */
	@SuppressLint({"NewApi"})
	protected void displayAudioTime(final DayActivity activity, final View view, final MWDData element) {
		final int currentProgress = element.getPlayerProgress();
		if (element.checkIfFileGotFileDuration()) {
			int duration = (Integer) element.getValue(MWDData.DURATION);
			Uf.gTV(view, R.id.player_text).setText(Common.prepareAudioTimeSpan(currentProgress, duration));
		} else {
			final String dateStart = element.getDateString();
			// A lookup for this date is already running and will set the label, so the method
			// returns.
			if (quedTask.contains(dateStart)) {
				return;
			}
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

				protected void onPreExecute() {
					// onPreExecute runs on the calling thread, so the date is listed before
					// execute returns, which closes the window for a duplicate task.
					quedTask.add(dateStart);
					super.onPreExecute();
				}

				protected Integer doInBackground(Void... voids) {
					try {
						return element.getAudioFileDuration(activity);
					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
						// A failed read is logged and reported as a duration of 0, so the label is
						// still updated.
						return 0;
					}
				}

				protected void onPostExecute(Integer duration) {
					super.onPostExecute(duration);
					// The date is removed before the label is set, so a later call can retry the
					// lookup.
					quedTask.remove(dateStart);
					Uf.gTV(view, R.id.player_text).setText(Common.prepareAudioTimeSpan(currentProgress, duration));
				}
			};
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
			// named to let lookups for several pages run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Each entry is {title, author, performer, link}. A row shows "title, author" in bold with the
	 * performer below it. The title and author open the link only when it is neither empty nor
	 * "null", which is what a missing value becomes after string joining.
	 */
	protected void createAndInsertMusicData(MWDData element, final ViewGroup container) {
		List<String[]> musicList = createListForMusicData(element);
		for (int i = 0; i < musicList.size(); i++) {
			final String[] musicListElement = musicList.get(i);
			LinearLayout musicContainer = (LinearLayout) LayoutInflater.from(container.getContext()).inflate(
					R.layout.calendar_music_item, container, false);
			TextView titule = Uf.gTV(musicContainer, R.id.calendar_music_item_titule_tv);
			TextView autor = Uf.gTV(musicContainer, R.id.calendar_music_item_autor_tv);

			titule.setText(musicListElement[0] + ", " + musicListElement[1]);
			titule.setTypeface(Uf.getBoldFont(container.getContext()));
			autor.setText(musicListElement[2]);
			autor.setTypeface(Uf.getBasicFont(container.getContext()));

			if (!musicListElement[3].equals("") && !musicListElement[3].equals("null")) {
				if (!musicListElement[3].startsWith("http://") && !musicListElement[3].startsWith("https://")) {
					musicListElement[3] = "http://" + musicListElement[3];
				}

				titule.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent musicIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(musicListElement[3]));
						startActivity(musicIntent);

					}
				});

				autor.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.d("URL in onClick", Uri.parse(musicListElement[3]).toString());
						Intent musicIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(musicListElement[3]));
						startActivity(musicIntent);

					}
				});
			}

			container.addView(musicContainer);
			// The last row hides its separator line; with no entries, no row is added at all.
			if (i == (musicList.size() - 1)) {
				musicContainer.findViewById(R.id.calendar_music_item_line).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The four fixed slots are checked in order and invalid ones are skipped, so the list holds 0
	 * to 4 entries in slot order.
	 */
	private List<String[]> createListForMusicData(final MWDData element) {
		List<String[]> musicDatas = new ArrayList<String[]>();
		putValidMusicDataToList(musicDatas, element, MWDData.AUDIO_TITLE_1, MWDData.AUDIO_AUTOR_1, MWDData.AUDIO_PERFORMER_1,
				MWDData.AUDIO_SHOP_LINK_1);

		putValidMusicDataToList(musicDatas, element, MWDData.AUDIO_TITLE_2, MWDData.AUDIO_AUTOR_2, MWDData.AUDIO_PERFORMER_2,
				MWDData.AUDIO_SHOP_LINK_2);

		putValidMusicDataToList(musicDatas, element, MWDData.AUDIO_TITLE_3, MWDData.AUDIO_AUTOR_3, MWDData.AUDIO_PERFORMER_3,
				MWDData.AUDIO_SHOP_LINK_3);

		putValidMusicDataToList(musicDatas, element, MWDData.AUDIO_TITLE_4, MWDData.AUDIO_AUTOR_4, MWDData.AUDIO_PERFORMER_4,
				MWDData.AUDIO_SHOP_LINK_4);

		return musicDatas;

	}

	private void putValidMusicDataToList(List<String[]> musicData, final MWDData element,
			final RowData audioTitle1Rd, final RowData audioAutor1Rd,
			final RowData audioPerformer1Rd, final RowData audioShopLink1Rd) {
		// Joining with "" turns a missing value into the text "null", so the checks below look for
		// both "" and "null". The link is not checked here; createAndInsertMusicData handles it.
		String title = "" + element.getValue(audioTitle1Rd);
		String autor = "" + element.getValue(audioAutor1Rd);
		String performer = "" + element.getValue(audioPerformer1Rd);
		String link = "" + element.getValue(audioShopLink1Rd);
		if (!title.equals("null") && !autor.equals("null") && !title.equals("") && !autor.equals("") && !performer.equals("")
				&& !performer.equals("null")) {
			musicData.add(new String[]{title, autor, performer, link});
		}
	}

	/**
	 * Seeking goes through this method so that subclasses can override it; by default the activity
	 * does the seek for this date and element.
	 */
	protected void seekMediaPlayerTo(DayActivity activity, int progress, String date, MWDData element) {
		activity.seekPlayBack(progress, date, element);
	}

	/**
	 * Shows "no data" in both title fields, hides the spinner and clears the checkbox listener so
	 * the empty page cannot change favourites.
	 */
	protected void setElementNoData(View view) {

		view.findViewById(R.id.progress_spiner).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.day_pager_check_box).setOnClickListener(null);

		TextView titleTV = Uf.gTV(view, R.id.calendar_item_fragment_title_tv);
		titleTV.setText(titleTV.getContext().getString(R.string.no_data));
		titleTV.setTypeface(Uf.getBoldFont(view.getContext()));
		TextView siglaTV = Uf.gTV(view, R.id.calendar_item_fragment_sigla_tv);
		siglaTV.setText(titleTV.getContext().getString(R.string.no_data));
		siglaTV.setTypeface(Uf.getBasicFont(view.getContext()));

	}

}
