/*
 * Runs a timed or untimed picture multiple-choice quiz screen. The player taps image cards in a
 * grid to tick them, presses continue, and confirms in an overlay. The answers are then scored
 * against the module's answer ids, the score is reported and animated, and the next module is
 * loaded after a delay. When the module has a time limit, a runnable reposts itself on the
 * inherited handler every 25 ms. It updates the countdown, plays ticks that come faster as time
 * runs out, and forces validation when the limit is reached. The start time survives recreation
 * through the saved instance state.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.MCQImage;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class ImageMCQModuleFragment extends ModuleFragment<ImageMCQModule> implements View.OnClickListener {

    private static final String TAG = ImageMCQModuleFragment.class.getSimpleName();
    /**
     * Bundle key for the quiz start time, so a recreated fragment keeps counting from the original
     * start instead of restarting the countdown.
     */
    private static final String STATE_START_TIME = "start_time";

    private ImageView mBackground;
    private CardView mInstructionCard;
    private FloatingActionButton mFabContinue;
    private View mModuleConfirmation;
    private CardView messageCard;
    private TextView tvInstruction;
    private TextView tvMessage;
    private TextView mBigScore;
    private RecyclerView mRecyclerView;
    private MCQImageAdapter mAdapter;
    private ViewGroup mExtraUI;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;

    /**
     * Starts empty so the adapter can be built before the module is known; onViewCreated replaces
     * it with a copy of the module's images.
     */
    private ArrayList<MCQImage> mImages = new ArrayList<>();
    private ClickMeAnimator mFabContinueAnimator;
    private ScoreTextAnimator mScoreAnimator;
    /**
     * Milliseconds between validation and the score animation; TRANSITION_DELAY is the wait before
     * the next module loads.
     */
    private static final int SCORE_DELAY = 250;
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Set on the first validation so that a second call, from the timer or the confirm button,
     * skips scoring and only advances.
     */
    private boolean mValidated;
    /**
     * Wall-clock millis when the quiz began; 0 means not yet set.
     */
    private long mStartTime = 0;
    /**
     * Time of the last tick sound; 0 makes the first timer pass tick at once.
     */
    private long mLastBeep = 0;
    /**
     * Current gap between tick sounds, recomputed on every timer pass so it shrinks from
     * BEEP_INTERVAL_MAX toward BEEP_INTERVAL_MIN.
     */
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ImageMCQModuleFragment f = new ImageMCQModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the saved start time first and only takes the current time when none was saved,
        // so rotation does not reset the countdown.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the key only when a start time exists, so a restore never reads a zero back as a
        // real start.
        if (mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_mcq_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mRecyclerView = view.findViewById(android.R.id.list);
        mFabContinue = view.findViewById(R.id.fab_continue);
        messageCard = view.findViewById(R.id.message_card);
        tvMessage = view.findViewById(R.id.message);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mExtraUI = view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        mBigScore = view.findViewById(R.id.big_score);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        mAdapter = new MCQImageAdapter(getActivity(), mImages);
        mRecyclerView.setAdapter(mAdapter);

        if (module == null) {
            return;
        }

        playMusic();

        // The span count is changed only when the module asks for columns and the inflated layout
        // already uses a grid manager; otherwise the layout's own setting stays.
        if (module.columns > 0 && mRecyclerView.getLayoutManager() != null && mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager)mRecyclerView.getLayoutManager()).setSpanCount(module.columns);
        }

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }
        // Clears any previous bitmap before loading, so an image is shown only when the module
        // names a background.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            Resource r = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), r, mBackground);
        }

        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // timeLimit is in seconds and the widgets take milliseconds. With a 30 s limit and a start
        // 12 s ago, the circle is told 12000 ms of 30000 ms have passed, so it resumes mid-way.
        if (module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit*1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis()-mStartTime, true);
            mTimerText.setTime(module.timeLimit*1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);
            if (handler != null) {
                // Starts the countdown loop immediately; onResume restarts it the same way.
                handler.postDelayed(mUpdateTime, 0);
            }
        }

        // ArrayList.clone is shallow, so the list is new but holds the module's own MCQImage
        // objects, and ticked flags set here live on those objects.
        mImages = (ArrayList<MCQImage>)module.images.clone();
        mAdapter.mImageList = mImages;
        mAdapter.notifyDataSetChanged();

        applyTheme();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes any pending copy before reposting so that only one 25 ms loop runs; without
        // this, onViewCreated and onResume would each start one.
        if (module != null && module.timeLimit > 0 && handler != null) {
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyAccent(mBigScore);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);

    }

    /**
     * How long, in milliseconds, the "answer required" warning card stays visible.
     */
    private static final int MESSAGE_RESET_DELAY = 3000;

    /**
     * Timer loop body. It stops reposting only after the limit is reached, because it returns
     * before reaching the repost at the end. Otherwise it runs every 25 ms while the handler
     * exists, even when it has nothing to update.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long timePassed = now - mStartTime;
                long timeLeft = module.timeLimit * 1000 - (now - mStartTime);
                // The easing gets the elapsed time, a start of 2000 ms, a change of -1800 ms and
                // the limit in ms as duration, so the tick gap goes from 2000 toward 200 ms over
                // the quiz.
                mBeepInterval = (long)mBeepEasing.easeIn(timePassed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN-BEEP_INTERVAL_MAX, module.timeLimit*1000);

                // Above 10 s left the text is set with its second flag off; in the last 10 s that
                // flag is on.
                if (timeLeft > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(timeLeft, false, true);
                    }
                } else if (timeLeft <= 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    // Time is up: a buzzer sounds and validation scores whatever is ticked,
                    // whether or not it was confirmed.
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(timeLeft, true, true);
                    }
                }
                // Ticks when none has played yet or when the current interval has elapsed since
                // the last one.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }
            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Continue leads to checkAnswers, and confirm leads to validate. Cancel and a tap on the
        // overlay itself both hide the confirmation.
        if (view.getId() ==  R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            checkAnswers();
        }
        else if (view.getId() == R.id.fab_confirm) {
            validate();
        }
        else if (view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        }
        else if (view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    private void checkAnswers() {
        if (mImages == null) {
            return;
        }
        // Cancels a pending hide of the message card so that an earlier timer cannot hide a
        // warning shown by this press.
        if(handler != null) {
            handler.removeCallbacks(mResetMessage);
        }
        boolean atLeastOneTicked = false;
        for (MCQImage checkable : mImages) {
            if (checkable.ticked) {
                atLeastOneTicked = true;
                break;
            }
        }

        // With at least one tick, any warning is hidden at once and the confirmation overlay
        // opens. With none, the warning shows for MESSAGE_RESET_DELAY and the device vibrates.
        if (atLeastOneTicked) {
            if(handler != null) {
                handler.post(mResetMessage);
            }
            showConfirmation();
        } else {
            tvMessage.setText(R.string.quizz_answer_required_warning);
            messageCard.setVisibility(View.VISIBLE);
            if(handler != null) {
                handler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
            }
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        }
    }

    private void validate() {
        if (handler != null) {
            // Drops every pending callback and message on the handler, including the timer loop
            // and message reset, so nothing runs against a finished quiz.
            handler.removeCallbacksAndMessages(null);
        }

        if (mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        // Calculate score

        module.score = 0;
        // Each correct tick adds points and each wrong tick subtracts them, and the total is
        // clamped to 0..maxScore. Example: answers {a, b} with 10 points gives maxScore 20.
        // Ticking a and c gives 10 − 10 = 0; ticking a, b and c gives 20 − 10 = 10.
        module.maxScore = module.answers != null ? module.answers.size() * module.points : 0;
        if (module.answers != null) {
            for (MCQImage checkable: mImages) {
                if (checkable.ticked && module.answers.contains(checkable._id)) {
                    module.score += module.points;
                } else if (checkable.ticked && !module.answers.contains(checkable._id)) {
                    module.score -= module.points;
                }
            }
            module.score = Math.min(Math.max(module.score, 0), module.maxScore);
        }

        // Store score in session provider

        SessionProvider.reportModuleScoreEvent(module);

        // Show page advance animation

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // showScore posts on the score view rather than the handler, so the clearing just above
        // does not cancel it.
        showScore(module.score);
        if (handler != null) {
            // Advances after TRANSITION_DELAY, letting the score animation play first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageMCQModuleFragment.this.loadNextModule();
                }
            }, TRANSITION_DELAY);
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Waits SCORE_DELAY ms, then animates the score. A positive score uses the score template and
     * ring sound; zero uses the "wasted" text and the buzzer.
     */
    private void showScore(int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                int soundId;
                String msg;
                if (score > 0) {
                    msg = getString(R.string.module_score_template, score);
                    soundId = R.raw.score_ring;
                } else {
                    soundId = R.raw.buzzer;
                    msg = getString(R.string.module_score_wasted);
                }
                playSound(soundId);
                mScoreAnimator.start(msg);
            }
        }, SCORE_DELAY);
    }

    @Override
    public boolean canGoBack() {
        // Timed modules block going back, so the countdown cannot be escaped that way.
        if (module != null && module.timeLimit > 0) {
            return false;
        }
        return super.canGoBack();
    }

    /**
     * Binds the image list to grid cards. It also acts as the click listener its holders call,
     * toggling ticks on the shared MCQImage objects.
     */
    private class MCQImageAdapter extends RecyclerView.Adapter<MCQImageViewHolder> implements ItemClickListener {
        private Context mContext;
        public List<MCQImage> mImageList;

        @Override
        public MCQImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View card = LayoutInflater.from(mContext).inflate(R.layout.mcq_image_card, parent, false);
            return new MCQImageViewHolder(card, this);
        }

        @Override
        public void onViewRecycled(MCQImageViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
        }

        @Override
        public void onBindViewHolder(MCQImageViewHolder holder, int position) {
            MCQImage image = mImageList.get(position);
            // Shows the placeholder and cancels the holder's earlier load before starting a new
            // one, so a quickly rebound card never shows the previous item's picture. When the
            // resource cannot be found, the placeholder stays.
            holder.mImageView.setImageResource(R.drawable.empty_picture);
            if (holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
            Resource r =  DataProvider.getResource(image.picture);
            if (r != null) {
                holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, r, holder.mImageView);
            }
            if (Strings.isNullOrEmpty(image.caption)) {
                holder.mCaptionView.setVisibility(View.GONE);
            } else {
                holder.mCaptionView.setText(image.caption);
                holder.mCaptionView.setVisibility(View.VISIBLE);
            }
            if(image.ticked) {
                holder.mConfirmButton.show();
            } else {
                holder.mConfirmButton.hide();
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is derived from the image's _id hash, so two images with equal _id strings
            // get equal ids.
            return mImageList.get(position)._id.hashCode();
        }

        public MCQImageAdapter(Context c, List<MCQImage> imgList) {
            mContext = c;
            mImageList = imgList;
        }

        @Override
        public int getItemCount() {
            return mImageList == null ? 0 : mImageList.size();
        }

        @Override
        public void onItemClick(View view, int position) {
            // Clicks are ignored while the module or its answer set is absent, so nothing can be
            // ticked without answers to score against.
            if (module == null || module.answers == null) {
                return;
            }
            MCQImage image = null;
            try {
                // getAdapterPosition can return -1 for a card being removed; the resulting
                // exception is caught and the click is dropped.
                image = mImageList.get(position);
            } catch (Exception e) {
                // Ignore
            }
            if (image == null) {
                return;
            }
            // With exactly one correct answer, ticking an image first unticks all others, so at
            // most one stays ticked. Clicking an already ticked image just unticks it.
            if (!image.ticked && module.answers.size() == 1) {
                // exclusive mode
                untickAll();
            }
            image.ticked = !image.ticked;
            notifyItemChanged(position);
        }

        /**
         * Clears every tick and rebinds all cards so their confirm marks hide.
         */
        private void untickAll() {
            if (mImageList == null) {
                return;
            }
            for (MCQImage img : mImageList) {
                img.ticked = false;
            }

            notifyDataSetChanged();
        }
    }

    interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Holds one card's views and its pending image load, and reports taps on the whole card to the
     * adapter with the card's current position.
     */
    private static class MCQImageViewHolder extends RecyclerView.ViewHolder {
        ImageView   mImageView;
        TextView    mCaptionView;
        FloatingActionButton mConfirmButton;
        ItemClickListener mItemClickListener;
        Future mImageRequest;

        public MCQImageViewHolder(final View itemView, ItemClickListener listener) {
            super(itemView);
            mItemClickListener = listener;
            mImageView = itemView.findViewById(R.id.picture);
            mCaptionView = itemView.findViewById(R.id.caption);
            mConfirmButton = itemView.findViewById(R.id.fab_confirm);
            // The confirm mark is tinted with the theme's confirm color once, when the holder is
            // created, rather than on each bind.
            Theme.getInstance().applyColor(mConfirmButton, Theme.getInstance().colorConfirm);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItemClickListener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the confirmation overlay if it is open and is still passed on to the parent
        // handling. A long press of back does the same.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mModuleConfirmation.getVisibility() == View.VISIBLE) {
                dismissConfirmation();
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

}
