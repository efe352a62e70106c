/*
 * Shows a module's score screen. loadScore sets the action bar title and a result sound from the
 * module's score type, and a pager shows the module's pictures. Pictures are in timed mode when
 * all have times and the latest is above zero: a Timer then picks the page and swiping is off.
 * Otherwise they are shown in their order and the previous and next buttons wrap around.
 * startPlayer first downloads the sound, then calls itself again to start it. startPlayer,
 * pausePlayer, stopPlayer and releasePlayer share mMediaPlayer, mTimer and the inherited handler,
 * which reposts mUpdateTimeTask every 200 ms.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;
import net.melvirix.android.jade.ui.widgets.ViewPager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.Timer;

public class ScoreDiaporamaModuleFragment extends ModuleFragment<ScoreDiaporamaModule> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = ScoreDiaporamaModuleFragment.class.getSimpleName();
	private ViewPager mViewPager;
	private CirclePageIndicator mViewPagerIndicator;
	private PicturePagerAdapter mAdapter;
	private SeekBar mPlayerSeekbar;
	private ProgressBar mProgress;
	private TextView mTextView;
	private MediaPlayer mMediaPlayer;
	private Future mRequest;
	private ClickMeAnimator mPlayAnimator;
	private FloatingActionButton mFabPlay;
	private FloatingActionButton mFabNext;
	private FloatingActionButton mFabPrevious;
	private FloatingActionButton mFabContinue;
	private ArrayList<Picture> mPictures;
	private Timer mTimer;
	private int mPictureIndex;

	/**
	 * The identifiers go into the argument bundle rather than fields, so the system can recreate
	 * the fragment with the same arguments.
	 */
	public static ModuleFragment newInstance(String scenario, String module) {
		ScoreDiaporamaModuleFragment fragment = new ScoreDiaporamaModuleFragment();

		Bundle args = new Bundle();
		args.putString("scenario", scenario);
		args.putString("module", module);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_score_diaporama_module, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mViewPager = view.findViewById(R.id.viewpager);
		mViewPagerIndicator = view.findViewById(R.id.viewpager_indicator);
		mProgress = view.findViewById(android.R.id.progress);
		mTextView = view.findViewById(R.id.text);
		mFabPlay = view.findViewById(R.id.fab_play);
		mFabPrevious = view.findViewById(R.id.fab_previous);
		mFabNext = view.findViewById(R.id.fab_next);
		mFabContinue = view.findViewById(R.id.fab_continue);
		mPlayerSeekbar = view.findViewById(R.id.player_seekbar);
		mPlayAnimator = new ClickMeAnimator(mFabPlay);
		// The adapter starts on this empty list; mPictures is replaced below, so the new list must
		// be handed to mAdapter before notifyDataSetChanged.
		mPictures = new ArrayList<>();

		mAdapter = new PicturePagerAdapter(getActivity(), mPictures);
		mViewPager.setAdapter(mAdapter);
		mViewPagerIndicator.setViewPager(mViewPager);

		mFabPlay.setOnClickListener(this);
		mFabPrevious.setOnClickListener(this);
		mFabNext.setOnClickListener(this);
		mFabContinue.setOnClickListener(this);
		mPlayerSeekbar.setOnSeekBarChangeListener(this);

		// With no module, only the theme is applied and the screen stays empty.
		if (module!=null) {
			loadScore();
			if (!Strings.isNullOrEmpty(module.text)) {
				MarkdownUtils.applyMarkdown(mTextView, module.text);
				mTextView.setMovementMethod(LinkMovementMethod.getInstance());
				view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
			}

			if (module.pictures!=null) {
				// Cloning lets the null removal and sorting below leave the module's own list
				// unchanged.
				mPictures = (ArrayList<Picture>) module.pictures.clone();
			}
			// Every null entry is dropped here, so the loops below and loadPicture read
			// picture.time without null checks.
			mPictures.removeAll(Collections.singleton(null));
			// One negative time puts the whole set in order mode. Example: times 0, 5000, -1 give
			// order mode, and times all 0 also do because maxTime stays 0.
			boolean timedPictures = true;
			long maxTime = 0;
			for (Picture picture:mPictures) {
				if (picture.time < 0) { // Pictures must all be timed
					timedPictures = false;
					break;
				}
				else if (picture.time > maxTime) {
					maxTime = picture.time;
				}
			}

			// Example: times 3000, 0, 8000 sort to 0, 3000, 8000, and the timer length becomes
			// 8000 ms.
			if (timedPictures && maxTime > 0) {
				Collections.sort(mPictures, new Comparator<Picture>() {
					@Override
					public int compare(Picture o1, Picture o2) {
						if (o1.time > o2.time) {
							return 1;
						}
						else if (o1.time < o2.time) {
							return -1;
						}
						return 0;
					}
				});
				if (mPictures.size() > 0) {
					maxTime = mPictures.get(mPictures.size()-1).time;
				}
				// Swiping is turned off because in timed mode the page must follow the timer
				// through loadPicture, not the user.
				mTimer = new Timer(Timer.State.RESET, maxTime, maxTime, Long.MIN_VALUE, maxTime);
				mViewPager.setSwipeable(false);
			}
			else {
				Collections.sort(mPictures, new Comparator<Picture>() {
					@Override
					public int compare(Picture o1, Picture o2) {
						// Order mode sorts ascending by the order field, and the pager shows that
						// sequence.
						return o1.order - o2.order;
					}
				});
				// Previous and next buttons are only shown when there are at least two pictures to
				// move between.
				if (mPictures.size() > 1) {
					mFabPrevious.show();
					mFabNext.show();
				}
			}
			mAdapter.mPictures = mPictures;
			if (mPictures.size() > 1) {
				mViewPagerIndicator.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();

			// The player card shows when there is a timer or a sound. Autoplay starts at once;
			// otherwise the play button animates until clicked.
			if (mTimer != null || module.sound != null) {
				view.findViewById(R.id.player).setVisibility(View.VISIBLE);
				if (module.autoplay) {
					startPlayer();
				}
				else {
					mPlayAnimator.start();
				}
			}
		}

		// applyTheme finds the cards through getView(), so it runs after the view fields above are
		// set.
		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme.getInstance().apply(mProgress);
		Theme.getInstance().apply(mFabContinue);
		Theme.getInstance().applyPrimary(mFabPlay);
		Theme.getInstance().applyPrimary(mFabPrevious);
		Theme.getInstance().applyPrimary(mFabNext);
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
		Theme.getInstance().applyForCardviewText(mTextView);
		Theme.getInstance().apply(mPlayerSeekbar);
	}

	/**
	 * Works in two phases. With a sound and no player yet, it downloads the file and returns; the
	 * callback creates the player and calls back in, which then takes the else branch. Without a
	 * sound it goes straight to the else branch and runs only the timer.
	 */
	private void startPlayer() {
		if (mMediaPlayer==null && module.sound != null) {
			// A pending earlier download is cancelled so two callbacks cannot each create a
			// player.
			if (mRequest != null) {
				mRequest.cancel(true);
			}
			mProgress.setVisibility(View.VISIBLE);
			String filename = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.sound));
			mRequest = ResourceLoader.downloadFile(getActivity(), filename).setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File file) {
					mProgress.setVisibility(View.GONE);
					if (file!=null) {
						mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
						// A sound that cannot be opened leaves nothing playing.
						if (mMediaPlayer == null) {
							return;
						}
						// In timed mode with a sound, the timer is rebuilt with the sound's
						// length, so the seekbar and pictures follow the audio. Example: pictures
						// up to 8000 ms and a 30000 ms sound give a 30000 ms timer.
						if (mTimer != null) {
							long duration = mMediaPlayer.getDuration();
							mTimer = new Timer(Timer.State.RESET, duration, duration, Long.MIN_VALUE, duration);
						}
						mMediaPlayer.setOnErrorListener(ScoreDiaporamaModuleFragment.this);
						mMediaPlayer.setOnCompletionListener(ScoreDiaporamaModuleFragment.this);
						// mMediaPlayer is now set, so this call starts playback instead of
						// downloading again.
						startPlayer();
					}
				}
			});
		}
		else {
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			}
			if (mTimer != null) {
				// An expired timer, as left by stopPlayer or releasePlayer, is reset before it
				// starts again.
				if (mTimer.isExpired()) {
					mTimer.reset();
				}
				// Timer calls return a Timer that is stored back, so each state change must
				// reassign mTimer.
				mTimer = mTimer.start();
			}
			// Posting the task starts the update loop, which keeps reposting itself until it is
			// removed.
			if (handler!=null) {
				handler.post(mUpdateTimeTask);
			}
			updatePlayButton();
		}
	}

	private void pausePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		if (mTimer != null) {
			mTimer = mTimer.pause();
		}
		if (handler!=null) {
			handler.removeCallbacks(mUpdateTimeTask);
		}
		updatePlayButton();
	}

	/**
	 * When both exist, the timer's length replaces the player's duration, because in timed mode
	 * the seekbar is scaled to the timer. Example: seekTo(15000) with a 30000 ms timer puts the
	 * seekbar at half its maximum.
	 */
	private void seekTo(long timeMillis) {
		long duration = 0;
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo((int)timeMillis);
			duration = mMediaPlayer.getDuration();
		}
		if (mTimer != null) {
			mTimer = mTimer.seekTo(timeMillis);
			duration = mTimer.getLength();
		}
		updateProgress(timeMillis, duration);
	}

	/**
	 * The player object is kept, so a later startPlayer sees a non-null mMediaPlayer and calls
	 * start on it directly.
	 */
	private void stopPlayer() {
		if (mMediaPlayer!=null) {
			mMediaPlayer.stop();
		}
		if (mTimer != null) {
			mTimer = mTimer.expire();
		}
		if (handler!=null) {
			handler.removeCallbacks(mUpdateTimeTask);
		}
		updatePlayButton();
	}

	/**
	 * Unlike stopPlayer, this does not touch the play button because the view is going away. The
	 * completion listener is cleared so that no callback reaches the fragment after teardown, and
	 * the player is released; a later play creates a new one.
	 */
	private void releasePlayer() {
		if (mMediaPlayer!=null) {
			mMediaPlayer.stop();
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mTimer != null) {
			mTimer = mTimer.expire();
		}
		if (handler!=null) {
			handler.removeCallbacks(mUpdateTimeTask);
		}
	}

	/**
	 * Returning false makes MediaPlayer also call onCompletion, so after an error the screen is
	 * paused and rewound to 0 as well.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		stopPlayer();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		pausePlayer();
		if (handler!=null) {
			handler.removeCallbacks(mUpdateTimeTask);
		}
		seekTo(0);
	}

	private void updatePlayButton() {
		// Either source running counts as playing, so the button shows pause in timed mode even
		// without a sound.
		boolean playing = (mMediaPlayer != null && mMediaPlayer.isPlaying()) || (mTimer != null && mTimer.isRunning());
		if (playing) {
			mFabPlay.setImageResource(R.drawable.ic_pause);
		}
		else {
			mFabPlay.setImageResource(R.drawable.ic_play);
		}
	}

	private void loadScore() {
		// "experience" adds the first value of the total score to the stored score, "track" adds
		// it to the current track's score, and any other type grades the ratio of the module's
		// score.
		if ("experience".equals(module.scoreType)) {
			int score = DataProvider.getScore();
			Pair<Integer, Integer> totalScore = callbacks.getTotalScore();
			if (totalScore != null) {
				score += totalScore.first;
			}
			setActionBarTitle(getString(R.string.score_template, score));
			playAudio(R.raw.result_good, false);
		}
		else if ("track".equals(module.scoreType)) {
			Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
			if (track != null) {
				int score = track.score;
				Pair<Integer, Integer> totalScore = callbacks.getTotalScore();
				if (totalScore != null) {
					score += totalScore.first;
				}
				setActionBarTitle(getString(R.string.score_template, score));
				playAudio(R.raw.result_good, false);
			}
		}
		else {
			Pair<Integer, Integer> score = callbacks.getScore();
			float absolute = score.first;
			float total = score.second;
			// Math.max(total, 1) avoids dividing by zero. Examples: 6 of 8 gives 0.75, good; 1 of
			// 3 gives about 0.333, average; 3 of 10 gives 0.3, bad; 0 of 0 gives 0, bad.
			float relative = absolute/Math.max(total, 1);

			if (relative >= 0.75f) {
				setActionBarTitle(getString(R.string.score_result_good_title));
				playAudio(R.raw.result_good, false);
			} else if (relative >= 0.33f) {
				setActionBarTitle(getString(R.string.score_result_average_title));
				playAudio(R.raw.result_average, false);
			} else {
				setActionBarTitle(getString(R.string.score_result_bad_title));
				playAudio(R.raw.result_bad, false);
			}
		}
	}

	@Override
	public void onPause() {
		// Pausing here stops the sound and the update loop while the fragment is not in the
		// foreground.
		pausePlayer();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cancelling the download keeps its callback from creating a player for a view that is
		// being destroyed.
		if (mRequest != null) {
			mRequest.cancel(true);
		}
		releasePlayer();
		if (mPlayAnimator != null) {
			mPlayAnimator.release();
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==R.id.fab_play) {
			if (mPlayAnimator != null) {
				mPlayAnimator.release();
			}
			// The button toggles: pause if either the sound or the timer runs, otherwise start,
			// which may first download.
			if (mMediaPlayer!=null && mMediaPlayer.isPlaying() || (mTimer != null && mTimer.isRunning())) {
				pausePlayer();
			}
			else {
				startPlayer();
			}
		}
		else if (view.getId()==R.id.fab_previous) {
			loadPreviousPicture();
		}
		else if (view.getId()==R.id.fab_next) {
			loadNextPicture();
		}
		else if (view.getId()==R.id.fab_continue) {
			// Pausing first keeps the sound and the update loop from going on after leaving this
			// module.
			pausePlayer();
			loadNextModule();
		}
	}

	private void loadPreviousPicture() {
		if (mAdapter!=null && mViewPager!=null) {
			int currentItem = mViewPager.getCurrentItem();
			// Wraps around: from the first item it jumps to the last. Example: with 3 pictures,
			// item 0 goes to 2.
			if (currentItem <= 0) {
				currentItem = mAdapter.getCount() - 1;
			}
			else {
				currentItem -= 1;
			}
			mViewPager.setCurrentItem(currentItem);
		}
	}

	private void loadNextPicture() {
		if (mAdapter!=null && mViewPager!=null) {
			int currentItem = mViewPager.getCurrentItem();
			// Wraps around: from the last item it goes back to 0.
			if (currentItem >= mAdapter.getCount()-1) {
				currentItem = 0;
			}
			else {
				currentItem += 1;
			}
			mViewPager.setCurrentItem(currentItem);
		}
	}



	@Override
	protected void updateActionBar() {
		setActionBarTitle(null);
	}

	/**
	 * Seeks playback to the position where the user released the SeekBar.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mPlayerSeekbar == null) {
			return;
		}
		if (mTimer != null) {
			// The seekbar position is turned into a time as progress × length ÷ max. Example:
			// progress 250 of max 1000 on an 8000 ms timer seeks to 2000 ms. The timer takes
			// priority over the player.
			seekTo(seekBar.getProgress()*mTimer.getLength()/mPlayerSeekbar.getMax());
		}
		else if (mMediaPlayer != null) {
			seekTo(seekBar.getProgress() * mMediaPlayer.getDuration() / mPlayerSeekbar.getMax());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	private void updateProgress(long currentPosition, long totalDuration) {
		updatePlayButton();
		if (mPlayerSeekbar == null) {
			return;
		}
		// The float cast keeps the fraction; integer division would give 0 for any position before
		// the end. Example: 2000 of 8000 ms with max 1000 gives 250.
		int progress = (int) (((float)currentPosition / totalDuration)*mPlayerSeekbar.getMax());
		mPlayerSeekbar.setProgress(progress);
	}

	// Runnable to update time
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mTimer != null) {
				updateProgress(mTimer.getElapsedTime(), mTimer.getLength());
				loadPicture(mTimer.getElapsedTime());
			}
			else if (mMediaPlayer!=null) {
				updateProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
			}

			if (handler!=null) {
				handler.postDelayed(this, 200);
			}
		}
	};

	/**
	 * Picks the latest picture time not after the given time, which relies on the list being
	 * sorted. The first picture is always taken as a starting choice. Trace with times 0, 3000,
	 * 8000 at 5000: index 0, then 1, and 8000 is skipped, so index 1. Before the first time, index
	 * 0 stays. Equal times go to the later index because of >=.
	 */
	private void loadPicture(long time) {
		if (time < 0) {
			return;
		}
		long closestTime = -1;
		int index = -1;
		for (int i = 0; i < mPictures.size(); i++) {
			Picture picture = mPictures.get(i);
			if (closestTime <0 || (time >= picture.time && picture.time >= closestTime)) {
				closestTime = picture.time;
				index = i;
			}
		}
		// The page only changes when the index differs, so each 200 ms tick does not set the pager
		// again. mPictureIndex starts at 0, matching the pager's first page.
		if (index >= 0 && index != mPictureIndex) {
			mPictureIndex = index;
			mViewPager.setCurrentItem(index);
		}
	}

	/**
	 * Each page's view is also its key object, so isViewFromObject compares the two directly and
	 * destroyItem removes the same view.
	 */
	public static class PicturePagerAdapter extends PagerAdapter {
		/**
		 * The fragment replaces this list directly, so notifyDataSetChanged must follow each
		 * change.
		 */
		public List<Picture> mPictures;
		private Context mContext;
		private LayoutInflater mLayoutInflater;

		public PicturePagerAdapter(Context context, ArrayList<Picture> pictures) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPictures = pictures;
		}

		@Override public int getCount() {
			return mPictures.size();
		}

		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override public Object instantiateItem(ViewGroup container, int position) {
			View itemView = mLayoutInflater.inflate(R.layout.pager_picture_item, container, false);

			Picture picture = mPictures.get(position);

			TextView caption = itemView.findViewById(R.id.caption);
			TextView credits = itemView.findViewById(R.id.credits);
			ImageView imageView = itemView.findViewById(R.id.picture);

			// The image loads only when the picture's file maps to a resource. Caption and credits
			// are shown only when they are not empty; otherwise the layout's own visibility stays.
			Resource picture_resource = DataProvider.getResource(picture.file);
			if (picture_resource!=null) {
				ResourceLoader.loadPictureResource(mContext, picture_resource, imageView);
			}

			if (!Strings.isNullOrEmpty(picture.caption)) {
				caption.setText(picture.caption);
				caption.setVisibility(View.VISIBLE);
				caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
			}

			if (!Strings.isNullOrEmpty(picture.credits)) {
				credits.setText(picture.credits);
				credits.setVisibility(View.VISIBLE);
			}

			container.addView(itemView);

			return itemView;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
