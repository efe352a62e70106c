/*
 * Runs a timed game in turns, one per player, for subclasses that supply the game itself.
 * prepareTurn shows the start button. A click runs a 3 s countdown polled every 25 ms by
 * mUpdateStartTimer, then startTurn gives module.timeLimit seconds polled by mUpdateTime, which
 * calls onTurnTick. endTurn stores mCurrentScore in mScores, rates it, and 5 s later prepares the
 * next player. Once every player has played, the mean score is reported and the round ends. Engine
 * games send their scores through EventBus from a game thread.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.GameLoop;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Base of the games played in turns, one per player, the way ShakeContestModuleFragment plays its
 * contest: a countdown, module.timeLimit seconds of play, the turn's score rated against the
 * module's objective, then the next player. Subclasses run the game and keep mCurrentScore. With
 * more than one player the round ends on MultiplayerModuleScoreFragment; a solo round shows its
 * score and moves on. The module score is the mean against the objective, scaled to
 * getMaxScore().
 */
public abstract class MultiplayerGameModuleFragment<E extends MultiplayerModule> extends ModuleFragment<E> implements View.OnClickListener {
    private static final String TAG = MultiplayerGameModuleFragment.class.getSimpleName();

    /**
     * Delays in ms: the wait before the next module after a solo round, the wait before the big
     * score shows, the countdown, and the pause between turns.
     */
    private static final int TRANSITION_DELAY = 1750;
    private static final int SCORE_DELAY = 250;
    private static final int COUNTDOWN = 3000;
    private static final int TURN_INTERVAL = 5000;

    /**
     * Key used both in the arguments and in the saved state, so the player count survives a
     * recreate.
     */
    private static final String STATE_PLAYERS = "players";

    /**
     * EventBus ids the game models send.
     */
    protected static final int EVENT_SCORE = 1;
    /**
     * The base onGameEvent acts only on EVENT_SCORE and EVENT_SOUND and ignores EVENT_STATE.
     */
    protected static final int EVENT_STATE = 7;
    protected static final int EVENT_SOUND = 8;

    /**
     * Set at the first start and never cleared; canGoBack reads it.
     */
    private boolean mGameStarted = false;
    /**
     * Uptime in ms at which the running countdown or turn ends; both timer runnables compare
     * against it.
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

    private GameLoop mLoop;

    /**
     * Taken from the saved state or the arguments, and 0 when neither has it.
     */
    private int mPlayers = 0;
    /**
     * Index of the player whose turn it is; once it reaches mPlayers, prepareTurn ends the round.
     */
    private int mCurrentPlayerIndex = 0;
    /**
     * One score per player, filled in player order by endTurn.
     */
    private int[] mScores;

    /**
     * The current turn's score. The engine games set it from their game thread.
     */
    protected volatile int mCurrentScore = 0;

    /**
     * Takes the engine games' events, sent on their game thread: the score is kept at once, and
     * the event is handled on the main thread by onGameEvent.
     */
    private final EventBus.Listener mGameListener = new EventBus.Listener() {
        @Override
        public void onEvent(final int id, final Object data) {
            // Stored on the game thread at once, so endTurn reads the latest score even if the
            // posted event has not run yet. The data must be an Integer, or the cast throws on
            // that thread.
            if (id == EVENT_SCORE) {
                mCurrentScore = (Integer) data;
            }
            // Every event, scores included, is also posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onGameEvent(id, data);
                }
            });
        }
    };

    /**
     * Bundle with both ids and the player count that onCreate reads back.
     */
    protected static Bundle arguments(String scenario, String module, int players) {
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        args.putInt(STATE_PLAYERS, players);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a recreate the saved state wins over the arguments.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_PLAYERS)) {
                mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
            }
        } else if(getArguments() != null && getArguments().containsKey(STATE_PLAYERS)) {
            mPlayers = getArguments().getInt(STATE_PLAYERS);
        }

        // Allocated anew on each creation, so scores from before a recreate are lost.
        mScores = new int[mPlayers];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_PLAYERS, mPlayers);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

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

        // Without a module no game is created and no turn prepared.
        if(module == null) {
            return;
        }

        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.background), mBackground);
        }

        applyTheme();

        // createGame must lead to prepareTurn for this first player.
        mCurrentPlayerIndex = 0;
        createGame();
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
    public void onDestroyView() {
        // Removing the listener and quitting the loop keep game events from reaching this fragment
        // once its view is gone.
        EventBus.getInstance().removeListener(mGameListener);
        if(mLoop != null) {
            mLoop.quit();
        }
        if(mFabStartAnimator != null) {
            mFabStartAnimator.release();
        }
        super.onDestroyView();
    }

    /**
     * For the engine games, once their model is built: listens to the game's events and runs its
     * frame loop until the view goes, and prepares the first turn.
     */
    protected void startGame(Object model, View view, GameLoop.Game game) {
        // The listener is added before the loop starts, so the game's first events are not missed.
        EventBus.getInstance().addListener(mGameListener);
        mLoop = new GameLoop(model, view, game);
        mLoop.start();
        // Prepares the first player's turn right after the loop starts.
        prepareTurn();
    }

    /**
     * Sets the game up, then calls prepareTurn() for the first player, possibly later.
     */
    protected abstract void createGame();

    /**
     * Readies the game for a new turn, with no score.
     */
    protected abstract void onPrepareTurn();

    /**
     * Called once the turn's timer is running and the score has been zeroed.
     */
    protected abstract void onStartTurn();

    /**
     * Called about every 25 ms while a turn runs.
     */
    protected void onTurnTick() {
    }

    /**
     * Stops the game; mCurrentScore must not change afterwards.
     */
    protected abstract void onEndTurn();

    /**
     * The instruction shown while a turn runs.
     */
    protected abstract int getPlayInstruction();

    /**
     * The module score for a mean at the objective.
     */
    protected int getMaxScore() {
        return module.maxScore;
    }

    /**
     * Handles a game event on the main thread: shows the score, plays the sound (a raw sound id
     * or an experience resource id).
     */
    protected void onGameEvent(int id, Object data) {
        if(id == EVENT_SCORE) {
            updateScore();
        } else if(id == EVENT_SOUND) {
            if(data instanceof Integer) {
                playSound((Integer) data);
            } else if(data instanceof String) {
                playAudio((String) data, false);
            }
        }
    }

    private boolean isMultiplayer() {
        return mPlayers > 1;
    }

    protected void prepareTurn() {
        // onPrepareTurn runs before the index check, so it also runs once after the last turn.
        onPrepareTurn();
        mCurrentScore = 0;
        // While players remain, this shows the start button; otherwise it ends the round.
        if(mCurrentPlayerIndex < mPlayers) {
            updateScore();
            if(isMultiplayer()) {
                tvInstruction.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
            } else {
                tvInstruction.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
            }
            mTimerView.setVisibility(View.INVISIBLE);
            mStartButton.show();
            mFabStartAnimator.start();
        } else {
            // Drops pending handler callbacks, including the timer runnables, before the results.
            handler.removeCallbacksAndMessages(null);
            float totalScores = 0;
            for(int score : mScores) {
                totalScores += score;
            }
            // The mean against the objective, scaled to the max score and kept within 0..max.
            float rawScore = (totalScores / mScores.length) / module.objective;
            // Written back first, so the reported module carries the subclass's maximum.
            module.maxScore = getMaxScore();
            module.score = (int) (rawScore * module.maxScore);
            // Example: a raw score of 1.5 with a max of 50 gives 75, clamped to 50; negative
            // values become 0.
            module.score = Math.min(Math.max(module.score, 0), module.maxScore);
            SessionProvider.reportModuleScoreEvent(module);

            // Multiplayer rounds end on the per-player score screen; a solo round shows its score,
            // then loads the next module after TRANSITION_DELAY.
            if(isMultiplayer()) {
                releaseSoundPlayer();
                releaseAudioPlayer();
                try {
                    getFragmentManager().beginTransaction().replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(scenarioId, moduleId, mScores)).addToBackStack(null).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            } else {
                showScore(module.score);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextModule();
                    }
                }, TRANSITION_DELAY);
            }
        }
    }

    private void launchStartTimer() {
        mStartButton.hide();
        // From here on, canGoBack returns false.
        mGameStarted = true;
        tvInstruction.setText(R.string.shake_contest_message_ready);
        startTimer(COUNTDOWN);
        handler.post(mUpdateStartTimer);
        playSound(R.raw.countdown);
    }

    private void startTurn() {
        tvInstruction.setText(getPlayInstruction());
        VibrationUtil.vibratePattern(getActivity(), 0, 100);
        mCurrentScore = 0;
        updateScore();
        // Seconds to ms: a timeLimit of 30 gives a 30000 ms turn.
        startTimer(module.timeLimit * 1000);
        onStartTurn();
        handler.post(mUpdateTime);
    }

    private void startTimer(int duration) {
        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(duration);
        mTimerCircle.setPassedTime(0, true);
        mTimerText.setTime(duration, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);
        mTimerView.setVisibility(View.VISIBLE);
        // uptimeMillis is the clock both runnables read, so mEndTime must come from it too.
        mEndTime = SystemClock.uptimeMillis() + duration;
        mTimerCircle.startIntervalAnimation();
    }

    private void endTurn() {
        // The game is stopped first, so mCurrentScore is final when it is stored.
        onEndTurn();

        playSound(R.raw.buzzer);
        VibrationUtil.vibratePattern(getActivity(), 0, 100);

        mScores[mCurrentPlayerIndex] = mCurrentScore;
        updateScore();

        // Rated like the shake contest: from 1 perfect, from 0.75 good, from 0.33 average.
        float rawScore = (float) mCurrentScore / module.objective;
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

        // Advanced before the delayed prepareTurn so it serves the next player; the updateScore
        // call above still shows the finished player's number.
        mCurrentPlayerIndex++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareTurn();
            }
        }, TURN_INTERVAL);
    }

    protected void updateScore() {
        if(isMultiplayer()) {
            tvScore.setText(getString(R.string.multiplayer_module_player_score_template, mCurrentPlayerIndex + 1, mCurrentScore));
        } else {
            tvScore.setText(getString(R.string.multiplayer_module_solo_score_template, mCurrentScore));
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_start) {
            mFabStartAnimator.stop();
            launchStartTimer();
        }
    }

    private final Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            long left = mEndTime - SystemClock.uptimeMillis();
            // Reposted every 25 ms until mEndTime passes; then it shows 0 and calls endTurn
            // exactly once.
            if(left > 0) {
                mTimerText.setTime(left, left <= 10000, true);
                onTurnTick();
                handler.postDelayed(this, 25);
            } else {
                mTimerText.setTime(0, false, true);
                endTurn();
            }
        }
    };

    private final Runnable mUpdateStartTimer = new Runnable() {
        @Override
        public void run() {
            long left = mEndTime - SystemClock.uptimeMillis();
            if(left > 0) {
                mTimerText.setTime(left, false, true);
                handler.postDelayed(this, 25);
            } else {
                mTimerText.setTime(0, false, true);
                startTurn();
            }
        }
    };

    private void showScore(final int score) {
        // Runs SCORE_DELAY ms later. A score of 0 or less shows the wasted text with the buzzer; a
        // positive score shows the template with the ring.
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.module_score_wasted);
                int soundId = R.raw.buzzer;
                if(score > 0) {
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
        // As the shake contest: a multiplayer round until its first start, a solo one never.
        return module != null && isMultiplayer() && !mGameStarted;
    }
}
