/*
 * Shows the results of a multiplayer round: the average of the players' scores judged against the
 * module objective, a ranked list of players, and then the module's own score with a sound. The
 * score array comes in through the arguments and is carried across recreation in saved state.
 * loadScores writes the average and the verdict right away. It then posts mLoadScores, which
 * builds the ranking and calls showScore, which posts the final reveal, so the results appear in
 * steps SCORE_DELAY apart. Back is refused, and continue stops the pulse, clears the handler and
 * loads the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;

public class MultiplayerModuleScoreFragment extends ModuleFragment<MultiplayerModule> implements View.OnClickListener {

    private static final String TAG = MultiplayerModuleScoreFragment.class.getSimpleName();

    /**
     * The delay in milliseconds before the ranking appears, and again before the big score.
     */
    private static final int SCORE_DELAY = 250;
    private static final String STATE_SCORES = "scores";

    private ImageView mBackground;
    private TextView tvScore;
    private TextView tvMessage;
    private LinearLayout mScoreContainer;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;

    private int[] mScores;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;

    /**
     * The scores are stored under STATE_SCORES, the same key used for saved state, so onCreate
     * reads both sources alike.
     */
    public static ModuleFragment newInstance(String scenario, String module, int[] scores) {
        MultiplayerModuleScoreFragment fragment = new MultiplayerModuleScoreFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        args.putIntArray(STATE_SCORES, scores);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so after recreation the array is the
        // one onSaveInstanceState wrote.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_SCORES))
                mScores = savedInstanceState.getIntArray(STATE_SCORES);
        } else if(getArguments() != null && getArguments().containsKey(STATE_SCORES)) {
            mScores = getArguments().getIntArray(STATE_SCORES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiplayer_module_score, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current array is written as is, which is null if none was supplied.
        outState.putIntArray(STATE_SCORES, mScores);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackground = view.findViewById(R.id.background);
        tvScore = view.findViewById(R.id.score);
        tvMessage = view.findViewById(R.id.message);
        mScoreContainer = getView().findViewById(R.id.scores);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mBigScore = view.findViewById(R.id.big_score);

        // Both animators are created before the null-module check so that onClick, onDetach and
        // onDestroyView can rely on the FAB animator existing.
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabContinue.setOnClickListener(this);

        if (module == null)
            return;

        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.background), mBackground);
        }

        mFabContinueAnimator.start();
        applyTheme();

        loadScores();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Apply theme
        Theme.getInstance().apply((CardView)getView().findViewById(R.id.score_card));
        Theme.getInstance().applyForCardviewText(tvScore);
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onDetach() {
        if(mFabContinueAnimator != null)
            mFabContinueAnimator.release();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if(mFabContinueAnimator != null)
            mFabContinueAnimator.release();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fab_continue:
                if(mFabContinueAnimator != null)
                    mFabContinueAnimator.release();
                // Pending score runnables are dropped so they don't touch this fragment's views
                // after moving on.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                loadNextModule();
                break;
        }
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    private void loadScores() {
        // The average is kept as a float and truncated only for display: for example, {10, 20, 40}
        // sums to 70, which over 3 gives 23.33, shown as 23. An empty array gives 0/0 = NaN, which
        // the int cast shows as 0.
        float average = 0;
        for(int i=0; i<mScores.length; ++i) {
            average += mScores[i];
        }
        average /= mScores.length;
        tvScore.setText(getString(R.string.multiplayer_module_average_score_template, (int) average));

        int msg;
        // The verdict is the ratio of average to objective: for example, 23.33 / 30 ≈ 0.78, which
        // selects good. A NaN ratio fails every comparison and falls to bad.
        float performance = average / module.objective;
        if(performance >= 1.0f) {
            msg = R.string.multiplayer_module_result_perfect;
        } else if(performance >= 0.75f) {
            msg = R.string.multiplayer_module_result_good;
        } else if(performance >= 0.33f) {
            msg = R.string.multiplayer_module_result_average;
        } else {
            msg = R.string.multiplayer_module_result_bad;
        }
        tvMessage.setText(msg);
        // Display players' scores
        if(handler != null) {
            handler.postDelayed(mLoadScores, SCORE_DELAY);
        }
    }
    private Runnable mLoadScores = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Names are built from the 1-based array index before sorting, so each player keeps
            // their own number after reordering.
            ArrayList<PlayerScore> scores = new ArrayList<>();
            for(int i=0; i<mScores.length; ++i) {
                String player = getString(R.string.multiplayer_module_score_name_template, i+1);
                scores.add(new PlayerScore(player, mScores[i]));
            }
            Collections.sort(scores, new Comparator<PlayerScore>() {
                @Override
                public int compare(PlayerScore lhs, PlayerScore rhs) {
                    // rhs minus lhs sorts in descending order: for rhs 40 and lhs 10 the result is
                    // 30, which places 40 first.
                    return rhs.getScore() - lhs.getScore();
                }
            });

            // Old rows are removed so a rerun doesn't duplicate the list.
            mScoreContainer.removeAllViews();
            for(PlayerScore score : scores) {
                View scoreView = inflater.inflate(R.layout.multiplayer_score_item, mScoreContainer, false);
                scoreView.setBackgroundColor(Theme.getInstance().colorPrimary);

                TextView tvPlayer = scoreView.findViewById(android.R.id.text1);
                TextView tvPlayerScore = scoreView.findViewById(android.R.id.text2);
                tvPlayer.setText(score.getPlayer());
                tvPlayerScore.setText(getString(R.string.multiplayer_module_score_template, score.getScore()));
                mScoreContainer.addView(scoreView);
            }
            // Chains the big score reveal one more SCORE_DELAY later.
            showScore(module.score);
        }
    };
    private void showScore(final int score) {
        // No null check is needed here, because this is reached only from mLoadScores, which runs
        // only when the handler was non-null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.module_score_wasted);
                // A score of 0 or below shows the wasted text with a buzzer, while a positive
                // score shows the template with a ring.
                if(score > 0) {
                    text = getString(R.string.module_score_template, score);
                    playSound(R.raw.score_ring);
                } else {
                    playSound(R.raw.buzzer);
                }
                mScoreAnimator.start(text);
            }
        }, SCORE_DELAY);
    }

    /**
     * Pairs a player label with a score so the rows can be sorted together. The initial 0 is
     * always replaced by the constructor.
     */
    public static class PlayerScore {
        private String mPlayer;
        private int mScore = 0;

        public PlayerScore(String player, int score) {
            mPlayer = player;
            mScore = score;
        }

        public String getPlayer() {
            return mPlayer;
        }

        public int getScore() {
            return mScore;
        }
    }
}
