/*
 * Runs a shake contest game: each player in turn taps the start button, waits through a
 * three-second countdown, then shakes the device for the module's time limit while accelerometer
 * movement is summed into a score. prepareTurn, launchStartTimer, startTurn and endTurn form a
 * loop, driven by the handler and the two polling runnables, and they share mCurrentPlayerIndex,
 * mCurrentScore, mEndTime and mScores. Once mCurrentPlayerIndex reaches the player count, a
 * multiplayer module averages the scores and opens a score screen. A solo module instead scores
 * the first entry, shows it, and then loads the next module. ShakeListener turns each
 * accelerometer reading into an intensity that it passes to an OnShakeListener.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.models.modules.ShakeContestModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.VibrationUtil;

public class ShakeContestModuleFragment extends ModuleFragment<ShakeContestModule> implements View.OnClickListener {
    private static final String TAG = ShakeContestModuleFragment.class.getSimpleName();

    /**
     * Delays in milliseconds: TRANSITION_DELAY separates the solo score from the next module,
     * SCORE_DELAY comes before the big score appears, COUNTDOWN is the pre-turn countdown, and
     * TURN_INTERVAL separates a turn's result from the next player's preparation.
     */
    private static final int TRANSITION_DELAY = 1750;
    private static final int SCORE_DELAY = 250;
    private static final int COUNTDOWN = 3000;
    private static final int TURN_INTERVAL = 5000;

    /**
     * Set when the start button is pressed; canGoBack reads it to block going back in a
     * multiplayer game once play has begun.
     */
    private boolean mGameStarted = false;
    /**
     * Wall-clock end of the running countdown or turn. Both timer runnables treat 0 as no timer,
     * and they set it to 0 when time runs out so the end action fires once.
     */
    private long mEndTime = 0;

    private ImageView mBackground;

    private TextView tvInstruction;
    private TextView tvScore;

    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;
    private View mTimerView;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;

    private FloatingActionButton mStartButton;
    private ClickMeAnimator mFabStartAnimator;

    private ShakeListener mShakeListener;

    private AudioPlayer mAudioPlayer;
    private Future mSoundRequest;

    /**
     * Number of turns to play. onCreate sizes mScores from it, and prepareTurn finishes the game
     * once mCurrentPlayerIndex reaches it.
     */
    private int mPlayers = 0;

    private int mCurrentPlayerIndex = 0;

    /**
     * Running sum of shake intensities for the current turn, truncated to int when shown or
     * stored.
     */
    private float mCurrentScore = 0;

    private static final String STATE_PLAYERS = "players";

    private int[] mScores;

    /**
     * Defaults to a single player.
     */
    public static ModuleFragment newInstance(String scenarioUid, String moduleUid) {
        return newInstance(scenarioUid, moduleUid, 1);
    }

    /**
     * The player count is stored under STATE_PLAYERS so onCreate can read it back.
     */
    public static ModuleFragment newInstance(String scenarioUid, String moduleUid, int players) {
        ModuleFragment fragment = new ShakeContestModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioUid);
        args.putString("module", moduleUid);
        args.putInt(STATE_PLAYERS, players);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments, so the player count survives recreation. If
        // neither holds the key, mPlayers stays 0.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_PLAYERS)) {
                mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
            }
        } else {
            if(getArguments() != null) {
                if (getArguments().containsKey(STATE_PLAYERS)) {
                    mPlayers = getArguments().getInt(STATE_PLAYERS);
                }
            }
        }

        // Only the player count is saved, so a recreated fragment starts with all scores at zero.
        mScores = new int[mPlayers];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_PLAYERS, mPlayers);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shake_contest_module, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mAudioPlayer = new AudioPlayer(getActivity().getApplicationContext());

        mBackground = rootView.findViewById(R.id.background);
        tvInstruction = rootView.findViewById(R.id.instruction);
        tvScore = rootView.findViewById(R.id.score);
        mTimerView = rootView.findViewById(R.id.timer);
        mTimerText = rootView.findViewById(R.id.timer_text);
        mTimerCircle = rootView.findViewById(R.id.timer_circle);
        mStartButton = rootView.findViewById(R.id.fab_start);
        mBigScore = rootView.findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabStartAnimator = new ClickMeAnimator(mStartButton);

        mStartButton.setOnClickListener(this);

        soundPlayer.loadSound(R.raw.countdown);

        // Without a module, the rest of the setup is skipped and mShakeListener stays null, which
        // onDetach and onDestroyView check for.
        if(module == null) {
            return;
        }

        mShakeListener = new ShakeListener(getActivity());
        // Each accelerometer reading adds its intensity to the turn's score and refreshes the
        // score label.
        mShakeListener.setOnShakeListener(new OnShakeListener() {
            @Override
            public void onShake(float intensity) {
                mCurrentScore += intensity;
                updateScore();
            }
        });

        // Clears any earlier picture before the optional background load.
        mBackground.setImageBitmap(null);

        if(!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.background), mBackground);
        }

        // Must come after mShakeListener is created, because prepareTurn deactivates it.
        mCurrentPlayerIndex = 0;
        prepareTurn();

        // The music download starts ahead of the first turn; startTurn cancels it and requests the
        // file again with a callback that plays it.
        cancelPendingRequests();
        if(!Strings.isNullOrEmpty(module.music)) {
            String musicUrl = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music));
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), musicUrl);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mStartButton);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyAccent(mBigScore);
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.score_card));

        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().applyForCardviewText(tvScore);
    }

    @Override
    public void onDetach() {
        // deactivate returns early once its sensor manager is cleared, so this call and the one in
        // onDestroyView can both run safely.
        if(mShakeListener != null) {
            mShakeListener.deactivate();
        }
        if(mFabStartAnimator != null) {
            mFabStartAnimator.release();
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        cancelPendingRequests();
        if(mShakeListener != null) {
            mShakeListener.deactivate();
        }

        if(mFabStartAnimator != null) {
            mFabStartAnimator.release();
        }
        super.onDestroyView();
    }

    private void cancelPendingRequests() {
        if(mSoundRequest != null) {
            mSoundRequest.cancel(true);
        }
    }

    /**
     * Called from onViewCreated and then TURN_INTERVAL after each endTurn. It either shows the
     * start button for the player at mCurrentPlayerIndex or, once every turn is done, ends the
     * game.
     */
    private void prepareTurn() {
        mShakeListener.deactivate();
        mCurrentScore = 0;
        if(mCurrentPlayerIndex < mPlayers) {
            updateScore();
            if(module.multiplayer) {
                tvInstruction.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
            } else {
                tvInstruction.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
            }
            mTimerView.setVisibility(View.INVISIBLE);
            mStartButton.show();
            if(mFabStartAnimator != null) {
                mFabStartAnimator.start();
            }
        } else {
            // Drops pending timer and turn callbacks so no runnable fires after the game has
            // ended.
            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if(module.multiplayer) {
                float totalScores = 0;
                for(int i = 0; i < mScores.length; i++) {
                    totalScores += mScores[i];
                }

                // Example: scores 60 and 100 with objective 100 give a mean of 80, a ratio of 0.8,
                // and with 50 points a score of 40. The clamp keeps a mean above the objective
                // from scoring more than points.
                float meanScore = (totalScores / mScores.length) / module.objective;
                module.maxScore = module.points;
                module.score = (int) (meanScore * module.maxScore);
                module.score = Math.min(Math.max(module.score, 0), module.maxScore);

                releaseSoundPlayer();
                releaseAudioPlayer();
                SessionProvider.reportModuleScoreEvent(module);
                try {
                    // commitAllowingStateLoss lets the switch go through even after state is
                    // saved; any failure is logged instead of thrown.
                    getFragmentManager().beginTransaction().replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(scenarioId, moduleId, mScores)).addToBackStack(null).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            } else {
                validate();
            }
        }
    }

    /**
     * Starts the COUNTDOWN-millisecond pre-turn countdown. mUpdateStartTimer polls mEndTime and
     * calls startTurn when the countdown has passed.
     */
    private void launchStartTimer() {
        mStartButton.hide();
        mGameStarted = true;
        tvInstruction.setText(R.string.shake_contest_message_ready);
        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(COUNTDOWN);
        mTimerCircle.setPassedTime(0, true);
        mTimerText.setTime(COUNTDOWN, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);
        mTimerView.setVisibility(View.VISIBLE);
        mEndTime = System.currentTimeMillis() + COUNTDOWN;
        mTimerCircle.startIntervalAnimation();

        if(handler != null) {
            handler.post(mUpdateStartTimer);
        }
        playSound(R.raw.countdown);
    }

    /**
     * Runs the timed shaking phase. It plays the module's downloaded music or the bundled track,
     * sets both timers to the time limit, and enables the sensor; mUpdateTime calls endTurn once
     * the time is up.
     */
    private void startTurn() {
        tvInstruction.setText(R.string.shake_contest_message_shake);
        VibrationUtil.vibratePattern(getActivity(), 0, 100);
        if(mAudioPlayer != null) {
            cancelPendingRequests();
            if (!Strings.isNullOrEmpty(module.music)) {
                String musicUrl = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music));
                // The track starts only when the download callback delivers a file; a failed
                // download leaves the turn silent.
                mSoundRequest = ResourceLoader.downloadFile(getActivity(), musicUrl).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if(result != null) {
                            try {
                                mAudioPlayer.playTrack("ambiance_music", Uri.fromFile(result), true);
                            } catch (Exception e1) {
                                Log.e(TAG, "Error loading music", e1);
                            }
                        }
                    }
                });
            } else {
                try {
                    mAudioPlayer.playTrack("ambiance_music", R.raw.shake_contest_music, true);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading music", e);
                }
            }
        }

        mTimerCircle.setTimerMode(true);
        // timeLimit is in seconds: 10 gives 10000 ms for the circle, the text and mEndTime.
        mTimerCircle.setIntervalTime(module.timeLimit * 1000);
        mTimerCircle.setPassedTime(0, true);
        mTimerText.setTime(module.timeLimit * 1000, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);
        mStartButton.hide();
        mTimerView.setVisibility(View.VISIBLE);
        // The score is reset before the sensor is activated below, so only readings taken during
        // the turn count.
        mCurrentScore = 0;

        mEndTime = System.currentTimeMillis() + (module.timeLimit * 1000);
        mTimerCircle.startIntervalAnimation();

        if(handler != null) {
            handler.postDelayed(mUpdateTime, 0);
        }

        mShakeListener.activate();
    }

    /**
     * Stops the sensor and the music, stores the truncated score in the current player's slot, and
     * shows a rating. It then advances the player index and schedules prepareTurn after
     * TURN_INTERVAL.
     */
    private void endTurn() {
        handler.removeCallbacks(mUpdateTime);
        mShakeListener.deactivate();

        cancelPendingRequests();
        if(mAudioPlayer != null) {
            mAudioPlayer.stop("ambiance_music");
        }

        playSound(R.raw.buzzer);
        VibrationUtil.vibratePattern(getActivity(), 0, 100);

        mScores[mCurrentPlayerIndex] = (int) mCurrentScore;
        // Runs before the index is incremented, so the label still shows the finishing player's
        // number and score.
        updateScore();

        // The rating uses the ratio to the objective. With objective 200, a score of 160 gives
        // 0.8, which is good, and a score of 60 gives 0.3, which is bad.
        float rawScore = mCurrentScore / module.objective;

        int resultLabel;
        if(rawScore >= 1) {
            resultLabel = R.string.multiplayer_module_result_perfect;
        } else if(rawScore >= 0.75) {
            resultLabel = R.string.multiplayer_module_result_good;
        } else if(rawScore >= 0.33) {
            resultLabel = R.string.multiplayer_module_result_average;
        } else {
            resultLabel = R.string.multiplayer_module_result_bad;
        }

        tvInstruction.setText(resultLabel);

        mCurrentPlayerIndex++;
        mCurrentScore = 0;

        if(handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareTurn();
                }
            }, TURN_INTERVAL);
        }
    }

    private void updateScore() {
        if(module.multiplayer) {
            tvScore.setText(getString(R.string.multiplayer_module_player_score_template, mCurrentPlayerIndex + 1, (int) mCurrentScore));
        } else {
            tvScore.setText(getString(R.string.multiplayer_module_solo_score_template, (int) mCurrentScore));
        }

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fab_start:
                if(mFabStartAnimator != null) {
                    mFabStartAnimator.stop();
                }
                launchStartTimer();
                break;
        }
    }

    /**
     * Polls every 25 ms. During the last 10 seconds it passes true as the second setTime argument.
     * When time runs out it clears mEndTime, shows zero, calls endTurn and returns without
     * reposting, which stops the loop.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if(mEndTime > 0) {
                long left = mEndTime - System.currentTimeMillis();
                if (left > 10000) {
                    if(mTimerText != null) {
                        mTimerText.setTime(left, false, true);
                    }
                } else if (left > 0) {
                    if(mTimerText != null) {
                        mTimerText.setTime(left, true, true);
                    }
                } else {
                    mEndTime = 0;
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    endTurn();
                    return;
                }
            }
            if(handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * The same polling for the countdown, without the 10-second split. It hands over to startTurn,
     * which posts mUpdateTime.
     */
    private Runnable mUpdateStartTimer = new Runnable() {
        @Override
        public void run() {
            if(mEndTime > 0) {
                long left = mEndTime - System.currentTimeMillis();
                if (left > 0) {
                    if(mTimerText != null) {
                        mTimerText.setTime(left, false, true);
                    }
                } else {
                    mEndTime = 0;
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    startTurn();
                    return;
                }
            }
            if(handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Receives accelerometer readings only between activate and deactivate. Each reading is
     * reported as its change from the previous reading.
     */
    public static class ShakeListener implements SensorEventListener {

        private SensorManager mSensorManager;

        /**
         * Starts at -1 on each axis, so the first reading is measured against (-1, -1, -1). The
         * values persist across deactivate and activate, so a new turn's first reading is compared
         * with the last reading of the previous turn.
         */
        private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;

        private Context mContext;

        private OnShakeListener mShakeListener;

        public ShakeListener(Context context) {
            mContext = context;
        }

        public void setOnShakeListener(OnShakeListener listener) {
            this.mShakeListener = listener;
        }

        /**
         * Throws when the system returns no sensor service. The manager is looked up again on each
         * activation.
         */
        public void activate() {
            mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager == null) {
                throw new UnsupportedOperationException("Sensors not supported");
            }
            Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        /**
         * Clearing the reference makes repeated calls do nothing.
         */
        public void deactivate() {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x, y, z;

            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
            //get sensor data
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            //calculate movement
            float totalMovement = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);

            if (mShakeListener != null) {
                mShakeListener.onShake(Math.abs(totalMovement / 100F));
            }

            //save previous measures
            mLastX = event.values[0];
            mLastY = event.values[1];
            mLastZ = event.values[2];
        }
    }

    public interface OnShakeListener {
        public void onShake(float intensity);
    }

    /**
     * Solo ending: scores mScores[0] against the objective with the same scaling and clamping,
     * reports and shows it, then loads the next module after TRANSITION_DELAY. Example: 150 with
     * objective 100 and 30 points gives 45, which is clamped to 30.
     */
    private void validate() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        float rawScore = (float) mScores[0] / module.objective;
        module.maxScore = module.points;
        module.score = (int) (rawScore * module.maxScore);
        module.score = Math.min(Math.max(module.score, 0), module.maxScore);
        SessionProvider.reportModuleScoreEvent(module);
        showScore(module.score);
        if(handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
        }
    }

    /**
     * After SCORE_DELAY, it animates the score text with the ring sound; a score of zero shows the
     * wasted message with the buzzer.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {

                String text = getString(R.string.module_score_wasted);
                int soundId = R.raw.buzzer;

                if (score > 0) {
                    text = getString(R.string.module_score_template, score);
                    soundId = R.raw.score_ring;
                }

                playSound(soundId);
                mScoreAnimator.start(text);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        // True only for a non-null multiplayer module whose start button hasn't been pressed; solo
        // modules never allow going back.
        return module != null && module.multiplayer ? !mGameStarted : false;
    }
}
