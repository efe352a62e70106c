/*
 * Runs a scratch-off exercise in which the user rubs away a cover layer, and the widget's progress
 * reports drive scoring. onViewCreated loads the cover and background art and registers this
 * fragment as the scratch listener. When a time limit is set, it also starts a 25 ms loop on the
 * shared handler that updates the countdown and plays ticks that come faster as time runs down.
 * Reaching the objective or running out of time calls validate, which scores once, reports the
 * score, animates the result and then moves on. The start time is kept in saved state, so a
 * recreated fragment keeps counting from the first start.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ScratchModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.ScratchImageView;
import net.melvirix.android.jade.util.MarkdownUtils;

public class ScratchModuleFragment extends ModuleFragment<ScratchModule>
		implements ScratchImageView.ScratchListener{

	private static final String TAG = ScratchModuleFragment.class.getSimpleName();

	/**
	 * Bundle key for mStartTime, so a recreated fragment resumes the countdown instead of
	 * restarting it.
	 */
	private static final String STATE_START_TIME = "start_time";

	private ImageView mBackground;
	private ScratchImageView mScratch;
	private CardView instructionCard;
	private TextView tvInstruction;
	private CountingTimerView mTimerText;
	private CircleTimerView mTimerCircle;
	private ScoreTextAnimator mScoreAnimator;
	private TextView mBigScore;
	private ViewGroup mExtraUI;

	/**
	 * Set by the first validate so the score is computed and reported only once.
	 */
	private boolean mValidated;
	/**
	 * Wall-clock start in milliseconds; 0 means not yet set.
	 */
	private long mStartTime = 0;
	private long mLastBeep = 0;
	private long mBeepInterval = BEEP_INTERVAL_MAX;
	private Easing mBeepEasing = new Linear();

	private static final int SCORE_DELAY = 250;
	private static final int TRANSITION_DELAY = 1750;
	private static final int BEEP_INTERVAL_MIN = 200;
	private static final int BEEP_INTERVAL_MAX = 2000;

	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		ScratchModuleFragment f = new ScratchModuleFragment();

		Bundle args = new Bundle();
		args.putString("scenario", scenarioId);
		args.putString("module", moduleId);
		f.setArguments(args);

		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring before the fallback below keeps the original start after recreation; only a
        // fresh fragment takes the current time.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped while unset, so a later restore falls back to a new start.
        if(mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scratch_module, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(savedInstanceState !=null && savedInstanceState.containsKey(STATE_START_TIME)) {
			mStartTime = savedInstanceState.getLong(STATE_START_TIME);
		}

		mBackground = view.findViewById(R.id.background);
		mScratch = view.findViewById(R.id.scratch);
		instructionCard = view.findViewById(R.id.instruction_card);
		tvInstruction = view.findViewById(R.id.instruction);
		mTimerText = view.findViewById(R.id.timer_text);
		mTimerCircle = view.findViewById(R.id.timer_circle);
		mExtraUI = view.findViewById(R.id.extra_ui);
		mBigScore = view.findViewById(R.id.big_score);
		mScoreAnimator = new ScoreTextAnimator(mBigScore);

		// Views are bound before this check so applyTheme and the score animator have targets;
		// without a module nothing else is set up.
		if(module == null) return;

		playMusic();

		// The scratch layer starts as a flat theme-colored cover, which the foreground bitmap
		// replaces once it loads.
		mScratch.setImageDrawable(new ColorDrawable(Theme.getInstance().colorPrimary));

		if(!Strings.isNullOrEmpty(module.foreground)) {

			// The background stays hidden until the foreground load completes, so it is not seen
			// uncovered. It is shown again even if the load fails and the colored cover stays.
			mBackground.setVisibility(View.GONE);

			Resource r = DataProvider.getResource(module.foreground);
			String assetPath = ResourceLoader.getBestAvailableResource(getActivity(), r);
			ResourceLoader.loadBitmap(getActivity(), assetPath).setCallback(new FutureCallback<Bitmap>() {
					@Override
					public void onCompleted(Exception e, Bitmap result) {
						if(result!=null) {
							mScratch.setImageBitmap(result);
						}
						mBackground.setVisibility(View.VISIBLE);
					}
				});
		}

		mBackground.setImageBitmap(null);
		if(!Strings.isNullOrEmpty(module.background)) {
			Resource bgRes = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), bgRes, mBackground);
		}

		mScratch.setScratchObjective(module.objective);
		mScratch.setScratchListener(this);
		MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);

		if(module.timeLimit > 0) {
			mTimerCircle.setTimerMode(true);
			mTimerCircle.setIntervalTime(module.timeLimit*1000);
			// Passing the time already elapsed since mStartTime lets the circle resume partway
			// after recreation.
			mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
			mTimerText.setTime(module.timeLimit*1000, false, true);
            mTimerCircle.startIntervalAnimation();
			mTimerText.elapsedTimeStr(true, true);
			mTimerText.showTime(true);
			view.findViewById(R.id.timer).setVisibility(View.VISIBLE);
			mExtraUI.setVisibility(View.VISIBLE);

			// Posting with zero delay starts mUpdateTime, which then reposts itself.
			if(handler!=null) {
				handler.postDelayed(mUpdateTime, 0);
			}
		}

		applyTheme();
	}

	@Override
	protected void applyTheme(){
		super.applyTheme();
		Theme.getInstance().apply(instructionCard);
		Theme.getInstance().applyForCardviewText(tvInstruction);
		Theme.getInstance().apply(mTimerText);
		Theme.getInstance().apply(mTimerCircle);
		Theme.getInstance().applyAccent(mBigScore);
	}

	@Override
	public void onScratchProgress(ScratchImageView iv, float progress, float remaining) {
		// Fires on every progress report. Once progress reaches the objective, each further report
		// calls validate again, and that second call skips the pending transition and loads the
		// next module at once.
		if(progress >= this.module.objective) {
			validate();
		}
	}

	private void validate() {
		if(this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
		}

		mTimerCircle.stopIntervalAnimation();

		if(mValidated) {
			loadNextModule();
		} else {
			mValidated = true;

			module.score = 0;
			module.maxScore = module.points;

			//calculate score
			final float progress = mScratch.getScratchProgess();
			// Dividing by the larger of progress and objective caps the ratio at 1. With objective
			// 0.8 and 100 points, progress 0.4 gives 0.5 and 50 points, while progress 0.9 gives 1
			// and 100 points. If both are 0 the ratio is NaN, and the int cast turns it into 0.
			final float ratio = progress/Math.max(progress, this.module.objective);
			module.score = (int) (ratio * module.points);
			module.score = Math.min(Math.max(module.score, 0), module.maxScore);

			//save answer state
			SessionProvider.reportModuleScoreEvent(module);

			// Clears the timer loop and any earlier pending transition, so only the delayed step
			// posted below remains.
			if(this.handler != null) {
				this.handler.removeCallbacksAndMessages(null);
			}

			showScore(module.score);

			// Leaves room for the delayed score animation before the next module loads.
			if(this.handler != null) {
				this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadNextModule();
					}
				}, TRANSITION_DELAY);
			}
		}


	}

	/**
	 * After SCORE_DELAY ms, shows the points with a ring sound, or the wasted text with a buzzer
	 * when the score is 0.
	 */
	private void showScore(final int score) {
		mBigScore.postDelayed(new Runnable() {
			@Override
			public void run() {

				String text = getString(R.string.module_score_wasted);

				int sound = R.raw.buzzer;

				if (score > 0) {
					text = getString(R.string.module_score_template, score);
					sound = R.raw.score_ring;
				}

				playSound(sound);
				mScoreAnimator.start(text);
			}
		}, SCORE_DELAY);
	}

	/**
	 * Timer loop that reposts itself every 25 ms until validate clears the handler's queue or time
	 * runs out.
	 */
	private Runnable mUpdateTime = new Runnable() {

		@Override
		public void run() {

			if(mStartTime > 0 && module!=null && module.timeLimit > 0) {
				// The easeIn arguments are elapsed time, a start of 2000 ms, a change of -1800 ms
				// and the limit as duration, so the tick gap shrinks from 2000 toward 200 ms. For
				// example, with linear easing, 30 s into a 60 s limit gives 1100 ms.
				long now = System.currentTimeMillis();
				long elapsed = now - mStartTime;
				long remaining = module.timeLimit*1000 - elapsed;

				// ticks speed up as the time limit approaches
				mBeepInterval = (long) mBeepEasing.easeIn(
					elapsed, BEEP_INTERVAL_MAX,
					BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, 
					module.timeLimit*1000);

				// With more than ten seconds left, the countdown is set with its second flag
				// false; in the last ten seconds it is set with the flag true.
				if(remaining > 10000) {
					if(mTimerText != null) mTimerText.setTime(remaining, false, true);
				} else if(remaining <= 0) {
					// At or past the limit it shows zero, buzzes and validates, then returns
					// without reposting.
					if(mTimerText != null) mTimerText.setTime(0, false, true);
					playSound(R.raw.buzzer);
					validate();
					return;
				} else {
					if(mTimerText != null) mTimerText.setTime(remaining, true, true);
				}

				// The first pass always ticks because mLastBeep is 0; after that, a tick plays
				// once the current gap has passed.
				if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
					mLastBeep = now;
					playSound(R.raw.timer_tick);
				}
			}

			// Reposts even when the guard above fails, so the loop runs until the handler's queue
			// is cleared.
			if(handler != null) {
				handler.postDelayed(this, 25);
			}
		}
	};

	@Override
	public boolean canGoBack() {
		// A module with a time limit never allows going back; other modules defer to the base
		// rule.
		if(module != null && module.timeLimit > 0) {
			return false;
		} else {
			return super.canGoBack();
		}
	}
}
