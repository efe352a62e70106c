/*
 * Shows one choice module: it draws the module's background, instruction and choices, lets the
 * user select a choice by tapping it, and moves on when the continue button is pressed.
 * mCurrentChoice is shared state: the adapter toggles it on taps and uses it to draw the selection
 * overlay, and validate() reads it to find the chosen Choice. With a positive time limit,
 * mUpdateTime reposts itself every 25 ms on the inherited handler to update the countdown, play
 * ticks that come faster as time passes, and force validate() at zero. validate() calls
 * loadNextModule() and then passes the chosen choice's actions to handleActions(). mStartTime
 * survives saved state, so a recreated fragment resumes the countdown instead of restarting it.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Choice;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class ChoiceModuleFragment extends ModuleFragment<ChoiceModule> implements View.OnClickListener {

    private static final String
            TAG = ChoiceModuleFragment.class.getSimpleName();
    private static final String
            STATE_START_TIME = "start_time";
    /**
     * Times are in milliseconds: the warning card stays visible for 3000 ms, and the tick spacing
     * is eased from 2000 ms down toward 200 ms as the time limit runs out.
     */
    private static final int
            MESSAGE_RESET_DELAY = 3000,
            BEEP_INTERVAL_MIN = 200,
            BEEP_INTERVAL_MAX = 2000;
    private ImageView mBackground;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mExtraUI;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private CardView messageCard;
    private TextView tvMessage;
    private RecyclerView mRecyclerView;
    private ChoiceAdapter mAdapter;
    /**
     * Replaced in onViewCreated by a copy of module.choices, and the adapter's list is pointed at
     * that copy.
     */
    private ArrayList<Choice> mChoices = new ArrayList<>();
    /**
     * Set by the first validate() call, so a later call only loads the next module again and skips
     * the choice's actions.
     */
    private boolean mValidated;
    /**
     * The _id of the selected choice, or null when nothing is selected; a second tap on the same
     * item clears it.
     */
    private String mCurrentChoice;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private View mModuleConfirmation;

    /**
     * Puts the scenario and module ids into the fragment arguments under the "scenario" and
     * "module" keys.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ChoiceModuleFragment fragment = new ChoiceModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wall-clock milliseconds when the module was first shown, where 0 means not set yet;
     * mLastBeep uses 0 to mean no tick has played.
     */
    private long mStartTime = 0;
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored start time wins, so the countdown keeps running across recreation; otherwise
        // the clock starts now.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if(mStartTime == 0)
            mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only once the start time is set, so a restore never reads back the 0 sentinel.
        if(mStartTime != 0)
            outState.putLong(STATE_START_TIME, mStartTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choice_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME))
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        messageCard = view.findViewById(R.id.message_card);
        tvMessage = view.findViewById(R.id.message);
        mRecyclerView = view.findViewById(android.R.id.list);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mExtraUI = view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        // Created before the null-module return, so onDestroyView and the continue click can
        // always release it.
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        mAdapter = new ChoiceAdapter(getActivity(), mChoices);
        mRecyclerView.setAdapter(mAdapter);

        // Without a module the views stay wired but empty, and no music, timer or choices are set
        // up.
        if(module == null)
            return;

        playMusic();

        if(mFabContinueAnimator != null)
            mFabContinueAnimator.start();

        // Clears any earlier bitmap, so a module without a background shows none.
        mBackground.setImageBitmap(null);

        if(!Strings.isNullOrEmpty(module.background)) {
            Resource bg = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), bg, mBackground);
        }

        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // timeLimit is in seconds, so a limit of 30 gives 30000 ms; the circle is given the time
        // already passed so that it resumes part way through.
        if(module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

            mTimerText.setTime(module.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);

            // A zero delay runs the first tick at once, and each tick schedules the next one.
            if(handler != null)
                handler.postDelayed(mUpdateTime, 0);
        }

        // ArrayList.clone makes a new list of the same Choice objects, so the adapter's list is
        // separate from the module's list.
        mChoices = (ArrayList<Choice>) module.choices.clone();
        mAdapter.mChoiceList = mChoices;
        mAdapter.notifyDataSetChanged();

        applyTheme();
    }

    private Runnable mUpdateTime = new Runnable() {

        @Override
        public void run() {
            // Does nothing until start time and time limit are set, but still reschedules itself
            // at the end.
            if(mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - mStartTime;
                long remaining = module.timeLimit * 1000 - elapsed;
                // The easing gets the elapsed time, a start value of 2000, a change of -1800 and
                // the limit in milliseconds as its duration, so the tick spacing moves from 2000
                // ms toward 200 ms over the limit.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

                // For a 30 s limit with 25000 ms elapsed, remaining is 5000, so this takes the
                // else branch and passes true as the second timer argument.
                if(remaining > 10000) {
                    if(mTimerText != null)
                        mTimerText.setTime(remaining, false, true);
                }
                else {
                    // At or past zero the timer shows 0 and the buzzer plays, then validate()
                    // clears the handler, and the return skips rescheduling, so the loop stops.
                    if(remaining <= 0) {
                        if(mTimerText != null)
                            mTimerText.setTime(0, false, true);
                        playSound(R.raw.buzzer);
                        validate();
                        return;
                    }

                    if(mTimerText != null)
                        mTimerText.setTime(remaining, true, true);
                }

                // The first tick plays at once because mLastBeep is 0; after that, a tick plays
                // when at least mBeepInterval ms have passed since the last one.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            // Reschedule the next tick
            if(handler != null)
                handler.postDelayed(this, 25);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single tick chain running even if one is already queued.
        if(module != null && module.timeLimit > 0 && handler != null) {
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // extra_ui must be a CardView in the layout, or this cast throws ClassCastException.
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onDestroyView() {
        if(mFabContinueAnimator != null)
            mFabContinueAnimator.release();
        super.onDestroyView();
    }

    /**
     * Continue stops the attention animation and starts the answer check, confirm validates, and
     * cancel or a tap on the overlay only hides the confirmation.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null)
                mFabContinueAnimator.release();
            checkAnswers();
        }
        else if(v.getId() == R.id.fab_confirm) {
            validate();
        }
        else if(v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        }
        else if(v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Posted by checkAnswers to hide the warning card after MESSAGE_RESET_DELAY.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * If confirmation is required, an empty selection shows a warning and a bad-pattern vibration,
     * and a selection opens the overlay. If it is not required, validation happens at once, even
     * with no selection, and the module default is then used.
     */
    private void checkAnswers() {
        if(module.askForConfirmation) {
            if(Strings.isNullOrEmpty(mCurrentChoice)) {
                tvMessage.setText(R.string.choice_answer_required_warning);
                messageCard.setVisibility(View.VISIBLE);

                if(handler != null)
                    handler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

                VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
            }
            else {
                showConfirmation();
            }
        }
        else {
            validate();
        }
    }

    private void validate() {
        // removeCallbacksAndMessages(null) drops every pending runnable on the handler, which
        // stops the timer tick and the message reset.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);

        if(mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        if(handler != null)
            handler.removeCallbacksAndMessages(null);

        // If the user picked nothing, the module's default choice id is used.
        if(Strings.isNullOrEmpty(mCurrentChoice))
            mCurrentChoice = module.defaultChoice;

        Choice choice = null;
        if(mChoices != null) {
            // Choices are matched by _id, so each choice needs a non-null _id for equals to be
            // called.
            for (Choice c : mChoices) {
                if (c._id.equals(mCurrentChoice)) {
                    choice = c;
                    break;
                }
            }

            // Only when confirmation is required and no id matched, a random choice from the list
            // is used; nextInt(size) gives an index from 0 to size - 1.
            if(choice == null && module.askForConfirmation && mChoices.size() > 0) {
                Random r = new Random(System.currentTimeMillis());
                choice = mChoices.get(r.nextInt(mChoices.size()));
            }
        }

        // The next module is loaded before the actions run, and any exception from the actions is
        // logged and swallowed so it does not undo navigation.
        loadNextModule();
        if(choice != null && choice.actions != null) {
            ArrayList actions = new ArrayList<>(choice.actions);
            try {
                handleActions(actions);
            }
            catch (Exception e) {
                Log.e(TAG, "Error occurred handling choice actions", e);
            }
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    /**
     * A timed module blocks back navigation; an untimed one or a null module defers to the base
     * class.
     */
    @Override
    public boolean canGoBack() {
        if(module == null || module.timeLimit <= 0)
            return super.canGoBack();
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides an open confirmation but is still passed on to the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mModuleConfirmation.getVisibility() == View.VISIBLE)
                dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mModuleConfirmation.getVisibility() == View.VISIBLE)
                dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * getAdapterPosition can return -1 while the item is being rebound; the adapter's onItemClick
     * catches the resulting get(-1) failure.
     */
    private static class ChoiceImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public Future mImageRequest;
        public View mOverlay;
        ItemClickListener mItemClickListener;
        public ChoiceImageViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.picture);
            mOverlay = itemView.findViewById(R.id.overlay);
            mItemClickListener = itemClickListener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }

    private static class ChoiceLabelViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public View mOverlay;
        ItemClickListener mItemClickListener;
        public ChoiceLabelViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            mTextView = itemView.findViewById(android.R.id.title);
            mOverlay = itemView.findViewById(R.id.overlay);
            mItemClickListener = itemClickListener;
            // Label items take the theme's primary color as their background when they are
            // created.
            itemView.setBackgroundColor(Theme.getInstance().colorPrimary);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }

    interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ItemClickListener {

        private Context mContext;
        public List<Choice> mChoiceList;

        public ChoiceAdapter(Context context, List<Choice> list) {
            mContext = context;
            mChoiceList = list;
        }

        /**
         * Type 0 is a text label and type 1 is a picture; a missing list, a null choice or an
         * empty picture all give type 0.
         */
        @Override
        public int getItemViewType(int position) {
            if(mChoiceList == null)
                return 0;
            Choice choice = mChoiceList.get(position);
            if(choice == null)
                return 0;
            return Strings.isNullOrEmpty(choice.picture) ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if(viewType == 0) {
                View view = inflater.inflate(R.layout.choice_label_item, parent, false);
                return new ChoiceLabelViewHolder(view, this);
            }
            else {
                View view = inflater.inflate(R.layout.choice_image_item, parent, false);
                return new ChoiceImageViewHolder(view, this);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);

            // Cancels a picture load that has not finished, so it cannot land in the view after
            // the view is reused.
            if(holder.getItemViewType() == 1) {
                final ChoiceImageViewHolder h = (ChoiceImageViewHolder) holder;
                if(h.mImageRequest != null && !h.mImageRequest.isDone())
                    h.mImageRequest.cancel(true);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Choice choice = mChoiceList.get(position);

            if(holder.getItemViewType() == 1) {
                final ChoiceImageViewHolder h = (ChoiceImageViewHolder) holder;

                // The placeholder is shown first, and any earlier request is cancelled, so a
                // recycled view does not briefly show or later receive another choice's picture.
                h.mImageView.setImageResource(R.drawable.empty_picture);

                if(h.mImageRequest != null)
                    h.mImageRequest.cancel(true);

                // The overlay marks the selected choice; clicks rebind every item, so this is the
                // only place it is set.
                if(choice._id.equals(mCurrentChoice))
                    h.mOverlay.setVisibility(View.VISIBLE);
                else
                    h.mOverlay.setVisibility(View.GONE);

                Resource picture = DataProvider.getResource(choice.picture);
                // With no resource found for the picture id, the placeholder stays and no request
                // is stored.
                if(picture != null)
                    h.mImageRequest = ResourceLoader.loadPictureResource(mContext, picture, h.mImageView);
            }
            else {
                final ChoiceLabelViewHolder h = (ChoiceLabelViewHolder) holder;
                h.mTextView.setText(choice.label);

                if(choice._id.equals(mCurrentChoice))
                    h.mOverlay.setVisibility(View.VISIBLE);
                else
                    h.mOverlay.setVisibility(View.GONE);
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the choice's _id, so two ids with the same hash would report
            // the same item id.
            return mChoiceList.get(position)._id.hashCode();
        }

        @Override
        public int getItemCount() {
            return mChoiceList == null ? 0 : mChoiceList.size();
        }

        @Override
        public void onItemClick(View view, int position) {
            Choice choice = null;
            try {
                // A bad position such as -1 throws, leaves choice null and skips the toggle, but
                // the list still refreshes.
                choice = mChoiceList.get(position);
            }
            catch (Exception e) {}

            if(choice != null) {
                // Tapping the selected choice again clears the selection, and tapping another one
                // replaces it.
                if(choice._id.equals(mCurrentChoice))
                    mCurrentChoice = null;
                else
                    mCurrentChoice = choice._id;
            }

            // A full refresh rebinds every item, so the overlay moves from the old selection to
            // the new one.
            notifyDataSetChanged();
        }
    }
}
