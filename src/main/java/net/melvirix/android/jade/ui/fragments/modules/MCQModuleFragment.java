/*
 * Presents one multiple-choice question and hands the user's choice to
 * MCQModuleValidationFragment. Once the view is created it loads the background and instruction,
 * then posts a runnable that builds the propositions in shuffled order. When the module has a time
 * limit, it also starts a countdown runnable that re-posts itself every 25 ms, updates the timer
 * and plays ticks that come closer together as time runs out. Tapping a proposition toggles its
 * selection in mAnswers, and the continue button demands at least one selection before showing a
 * confirmation overlay. Confirming, or the countdown reaching zero, replaces this fragment with
 * the validation fragment.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import java.util.Collections;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Fragment for presenting MCQ modules.
 */
public class MCQModuleFragment extends ModuleFragment<MCQModule> implements View.OnClickListener {
    private static final String TAG = MCQModuleFragment.class.getSimpleName();

    /**
     * Bundle key for mStartTime, so a recreated fragment keeps counting from when the question
     * first appeared instead of restarting the countdown.
     */
    private static final String STATE_START_TIME = "start_time";

    /**
     * Tick spacing in ms: ticks start about 2000 ms apart and move toward 200 ms as the time limit
     * nears.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;
    /**
     * How long, in ms, the "answer required" warning stays visible before mResetMessage hides it.
     */
    private static final int MESSAGE_RESET_DELAY = 3000;

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private CardView messageCard;
    private TextView tvMessage;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mExtraUI;
    private ViewGroup mPropositionContainer;
    private View mModuleConfirmation;

    /**
     * Propositions in their shuffled display order, passed to the validation fragment so results
     * keep the same order.
     */
    private ArrayList<String> mPropositions = new ArrayList<>();
    /**
     * Proposition views currently selected, with no view listed twice; each view's tag is its
     * proposition string.
     */
    private ArrayList<View> mAnswers = new ArrayList<>();

    /**
     * Wall-clock ms when the question first appeared; 0 means not yet set.
     */
    private long mStartTime = 0;
    /**
     * Time of the last tick sound; 0 forces a tick on the first countdown update.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param scenarioId the scenario id.
     * @param moduleId the MCQ module id.
     * @return A new instance of fragment MCQModuleFragment.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        MCQModuleFragment fragment = new MCQModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }


    public MCQModuleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the start time only when the fragment is being recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_START_TIME)) {
                mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
        }

        // On a first creation nothing was restored, so the question's clock starts now.
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A zero start time is never stored, so onCreate treats a missing key as a fresh start.
        if (mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mcq_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the same saved start time again from the bundle passed to this view creation.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabContinue = view.findViewById(R.id.fab_continue);
        messageCard = view.findViewById(R.id.message_card);
        tvMessage = view.findViewById(R.id.message);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mExtraUI = view.findViewById(R.id.extra_ui);
        mPropositionContainer = view.findViewById(R.id.propositions);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        // Listeners are wired before the module check, so the buttons respond even when no module
        // is loaded.
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);

        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module the views stay empty and neither the propositions nor the timer are
        // started.
        if (module == null) {
            return;
        }

        playMusic();

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // Clears any previous bitmap first, so a module without a background shows none.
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
            // Propositions are built 300 ms later on the handler; mLoadPropositions reselects
            // earlier choices by their text.
            handler.postDelayed(mLoadPropositions, 300);
        }

        // timeLimit is in seconds and is multiplied by 1000 for every millisecond API below.
        if (module.timeLimit > 0) { // We have a timed question
            // Setup timer
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            // Passes the time already elapsed, so after recreation the circle resumes partway: a
            // 60 s limit with 15 s gone starts it at 15000 of 60000 ms.
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(module.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();

            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            view.findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);

            if (handler != null) {
                handler.postDelayed(mUpdateTime, 0);
            }
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // extra_ui is cast to CardView, so the layout must declare it as one or this throws
        // ClassCastException.
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing the callback first keeps a single countdown loop; otherwise each resume would
        // add another 25 ms chain.
        if (module != null && module.timeLimit > 0 && handler != null) {
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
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
            // Stops the pulsing animation once the user presses continue.
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            checkAnswers();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Removes through the iterator while deselecting, which avoids ConcurrentModificationException
     * and leaves mAnswers empty.
     */
    private void uncheckAll() {
        Iterator<View> iterator = mAnswers.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSelected(false);
            iterator.remove();
        }
    }

    /**
     * Deselects and removes only the first recorded entry equal to the view; an unrecorded view is
     * left untouched.
     */
    private void uncheckView(View view) {
        Iterator<View> iterator = mAnswers.iterator();
        while (iterator.hasNext()) {
            View v = iterator.next();
            if (v.equals(view)) {
                v.setSelected(false);
                iterator.remove();
                return;
            }

        }
    }

    /**
     * Toggles a proposition: a selected view is unselected, and when the module has exactly one
     * correct answer a new pick clears every other selection first.
     */
    private void checkView(View view) {
        if (module == null) {
            return;
        }
        if (view.isSelected()) {
            uncheckView(view);
            return;
        }

        if (module.answers.size() == 1) {
            uncheckAll();
        }

        // Drops any stale entry so the view is recorded at most once before it is added again.
        uncheckView(view);

        view.setSelected(true);
        mAnswers.add(view);
    }

    /**
     * Countdown loop, re-posted every 25 ms. It ends only when the remaining time reaches zero,
     * because validate clears the handler and the loop returns without re-posting.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - mStartTime;
                // Example: a 30 s limit with 25500 ms elapsed leaves 4500 ms.
                long remaining = module.timeLimit*1000 - elapsed;

                // Passes the elapsed time, a start of 2000 ms, a change of -1800 ms and the full
                // duration, so the interval moves from BEEP_INTERVAL_MAX toward BEEP_INTERVAL_MIN
                // over the time limit.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit*1000);

                if (remaining > 10000) { // Longer than 10 seconds remaining
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                } else if (remaining > 0) { // There is still some time left
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                } else { // Display 00:00
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                }

                // Ticks on the first update or once mBeepInterval has passed; with the last tick
                // at 10000 and an interval of 1200, the next comes at or after 11200.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }
            // Re-posts even when the guard fails, so the loop keeps polling until a start time and
            // module are present.
            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    private void checkAnswers() {
        // Cancels a pending hide, so a repeated warning gets its full 3 s again.
        if (handler != null) {
            handler.removeCallbacks(mResetMessage);
        }
        if (mAnswers == null || mAnswers.size() <= 0) {
            tvMessage.setText(R.string.quizz_answer_required_warning);
            messageCard.setVisibility(View.VISIBLE);
            if (handler != null) {
                handler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
            }
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        } else {
            if (handler != null) {
                // Posting without delay hides any visible warning before the confirmation appears.
                handler.post(mResetMessage);
            }
            showConfirmation();
        }
    }

    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Submits the answer. Clearing every handler message stops the countdown, any pending
     * proposition build and the message reset, so none of them runs against this fragment
     * afterwards.
     */
    private void validate() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        ArrayList<String> answers = new ArrayList<>();
        if (mAnswers != null && mAnswers.size() > 0) {
            for (View answer : mAnswers) {
                answers.add((String) answer.getTag());
            }
        }

        releaseSoundPlayer();
        releaseAudioPlayer();

        try {
            // commitAllowingStateLoss lets the switch happen even after the state has been saved,
            // for example when the countdown expires in the background; failures are only logged.
            getFragmentManager().beginTransaction().replace(R.id.container, MCQModuleValidationFragment.newInstance(scenarioId, moduleId, mPropositions, answers)).addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }

    /**
     * Rebuilds the proposition list, keeping the texts that were checked before so a rebuild
     * reselects them in the new shuffled order.
     */
    private Runnable mLoadPropositions = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            mPropositionContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_wave_scale));

            ArrayList<String> checked = new ArrayList<>();
            for (View answer : mAnswers) {
                checked.add((String) answer.getTag());
            }

            // A fresh list is needed because the old views are removed below and must not stay
            // recorded as answers.
            mAnswers = new ArrayList<>();
            mPropositionContainer.removeAllViews();
            // Shuffles a clone so module.propositions keeps its own order.
            mPropositions = (ArrayList<String>) module.propositions.clone();
            Collections.shuffle(mPropositions);
            for (String proposition : mPropositions) {
                View propositionView = inflater.inflate(R.layout.mcq_proposition_item, mPropositionContainer, false);
                Theme.getInstance().applyCheckStates(propositionView);
                ((TextView) propositionView.findViewById(android.R.id.title)).setText(proposition);


                if (checked.contains(proposition)) {
                    checkView(propositionView);
                }

                propositionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkView(v);
                    }
                });
                // The tag holds the proposition text, which validate and later rebuilds read back.
                propositionView.setTag(proposition);
                mPropositionContainer.addView(propositionView);
            }
        }
    };

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean canGoBack() {
        // A timed question blocks back navigation so the countdown cannot be left.
        if (module != null && module.timeLimit > 0) {
            return false;
        } else {
            return super.canGoBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open confirmation, and the key is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back is handled the same way as a short one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
