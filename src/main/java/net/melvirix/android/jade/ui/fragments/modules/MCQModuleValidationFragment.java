/*
 * Shows how a multiple-choice question was answered and scores it. The shuffled propositions and
 * the chosen texts arrive as fragment arguments. 300 ms after the view is created they are rebuilt
 * in that order, with correct propositions in the confirm color and wrongly chosen ones in the
 * error color. Building the list triggers validate, which computes the score once, reports it and
 * animates it with a sound. The continue button moves to the next module, and back navigation is
 * always refused.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * A fragment to present the result from a MCQ module.
 */
public class MCQModuleValidationFragment extends ModuleFragment<MCQModule> implements View.OnClickListener {
    private static final String TAG = MCQModuleValidationFragment.class.getSimpleName();

    /**
     * Argument keys shared by newInstance and onCreate for the ordered propositions and the chosen
     * texts.
     */
    private static final String STATE_PROPOSITIONS = "propositions";
    private static final String STATE_ANSWERS = "answers";

    /**
     * Delay in ms between scoring and showing the score.
     */
    private static final int SCORE_DELAY = 250;

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private TextView mBigScore;
    private ClickMeAnimator mFabContinueAnimator;
    private ScoreTextAnimator mScoreAnimator;
    private ViewGroup mPropositionContainer;

    private ArrayList<String> mPropositions = new ArrayList<>();
    private ArrayList<String> mAnswers = new ArrayList<>();

    /**
     * Set after the first scoring, so a later validate call moves on instead of scoring twice.
     */
    private boolean mValidated;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param scenarioId the scenario id.
     * @param moduleId the MCQ module id.
     * @param propositions the list of propositions.
     * @param answers the answers checked by the user.
     * @return A new instance of fragment MCQModuleValidationFragment.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId, ArrayList<String> propositions, ArrayList<String> answers) {
        MCQModuleValidationFragment fragment = new MCQModuleValidationFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        args.putStringArrayList(STATE_PROPOSITIONS, propositions);
        args.putStringArrayList(STATE_ANSWERS, answers);
        fragment.setArguments(args);
        return fragment;
    }

    public MCQModuleValidationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lists are read from the fragment arguments, which the framework keeps across
        // recreation, so no instance state is needed.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(STATE_ANSWERS)) {
                mAnswers = args.getStringArrayList(STATE_ANSWERS);
            }
            if (args.containsKey(STATE_PROPOSITIONS)) {
                mPropositions = args.getStringArrayList(STATE_PROPOSITIONS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mcq_module_validation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mPropositionContainer = view.findViewById(R.id.propositions);
        mBigScore = view.findViewById(R.id.big_score);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);
        mFabContinue.setOnClickListener(this);

        // Without a module nothing is built, so scoring never runs.
        if (module == null) {
            return;
        }

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            Resource backgroundResource = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), backgroundResource, mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        if (handler != null) {
            // Scoring is started from mLoadPropositions once the list is built, not from here.
            handler.postDelayed(mLoadPropositions, 300);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyAccent(mBigScore);
    }

    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            // Stops the pulsing animation and moves on without waiting for the score animation.
            loadNextModule();
        }
    }

    private void validate() {
        // Cancel handler Runnables
        if (handler != null) {
            // The score display is posted on mBigScore's own queue, not on handler, so clearing
            // here does not cancel it.
            handler.removeCallbacksAndMessages(null);
        }

        if (mValidated) {
            loadNextModule();
        } else {
            mValidated = true;
            module.score = 0;
            // Full marks are correct answers times points; two correct answers at 5 points give
            // 10.
            module.maxScore = module.answers.size() * module.points;
            // Each chosen text adds points if correct and subtracts them otherwise; with correct
            // answers A and B at 5 points, choosing A and C nets 0, and choosing A and B nets 10.
            if (mAnswers != null) {
                for (String answer : mAnswers) {
                    if (module.answers != null && module.answers.contains(answer)) {
                        module.score += module.points;
                    } else {
                        module.score -= module.points;
                    }
                }
            }

            // Clamps into 0 to maxScore, so choosing only C above gives 0 rather than -5.
            module.score = Math.min(Math.max(module.score, 0), module.maxScore);

            SessionProvider.reportModuleScoreEvent(module);
            showScore(module.score);
        }
    }

    /**
     * After SCORE_DELAY, a positive score is formatted into the template with the ring sound; a
     * score of 0 shows the wasted text with the buzzer.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreTextStr = getString(R.string.module_score_wasted);
                int sound = R.raw.score_ring;
                if (score > 0) {
                    scoreTextStr = getString(R.string.module_score_template, score);
                } else {
                    sound = R.raw.buzzer;
                }
                playSound(sound);
                mScoreAnimator.start(scoreTextStr);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    private Runnable mLoadPropositions = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            mPropositionContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_wave_scale));
            
            mPropositionContainer.removeAllViews();
            for (String proposition : mPropositions) {
                View propositionView = inflater.inflate(R.layout.mcq_proposition_item, mPropositionContainer, false);
                Theme.getInstance().applyCheckStates(propositionView);
                ((TextView) propositionView.findViewById(android.R.id.title)).setText(proposition);

                // Every item starts in the primary color; correct propositions turn
                // confirm-colored whether or not they were chosen, and chosen wrong ones turn
                // error-colored.
                propositionView.setBackgroundColor(Theme.getInstance().colorPrimary);

                if (module.answers != null && module.answers.contains(proposition)) {
                    if (mAnswers != null && mAnswers.contains(proposition)) {
                        propositionView.setBackgroundColor(Theme.getInstance().colorConfirm);
                    } else {
                        propositionView.setBackgroundColor(Theme.getInstance().colorConfirm);
                    }
                } else if (mAnswers != null && mAnswers.contains(proposition)) {
                    propositionView.setBackgroundColor(Theme.getInstance().colorError);
                }

                propositionView.setTag(proposition);
                mPropositionContainer.addView(propositionView);
            }

            // Scores only after the list is built, so the result appears alongside the colored
            // propositions.
            validate();
        }
    };
}
