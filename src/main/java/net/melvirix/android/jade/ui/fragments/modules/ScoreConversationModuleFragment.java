/*
 * Shows a score result followed by a sequence of conversation dialogs from the module, one at a
 * time, over a background picture. When the view is created, loadScore picks a title and result
 * clip from one of three score sources. onResume then loads the background, music and the dialog
 * at mIndex. Taps advance mIndex and the back key steps it back, each time reloading background
 * and dialog. The pause, destroy-view and detach callbacks cancel in-flight futures, stop
 * animators, clear views and release audio. All of these paths share mIndex, the request futures,
 * the animators and the media player.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ConversationBounceAnimator;
import net.melvirix.android.jade.anim.FadeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Dialog;
import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * A module fragment that is also its own click listener: taps on the root view or on dialog text
 * both go to onClick.
 */
public class ScoreConversationModuleFragment extends ModuleFragment<ScoreConversationModule> implements View.OnClickListener {
    private static final String TAG = ScoreConversationModuleFragment.class.getSimpleName();

    /**
     * Player for the current dialog's sound. It is created only in the download callback and
     * dropped by releaseMediaPlayer, which runs before each new sound and whenever the dialog is
     * released.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Resolved path of the background now shown. loadBackground compares against it to skip
     * reloading the same picture; releaseBackground sets it to null so the next load always runs.
     */
    private String mBackground;
    /**
     * Pending background load, cancelled before a different background is requested and on
     * release.
     */
    private Future mBackgroundRequest;
    private ConversationBounceAnimator mBounceAnimator;
    private FadeAnimator mFadeAnimator;
    /**
     * Pending sound download and icon load for the current dialog, cancelled together by
     * cancelPendingRequests.
     */
    private Future mSoundRequest;
    private Future mIconRequest;

    /**
     * Position in module.dialogs. onClick only increments it while it is below size - 1, and the
     * back key only decrements it while it is above 0, so it stays within the list.
     */
    private int mIndex;

    /**
     * Builds the fragment with the scenario and module ids stored in its arguments under the keys
     * "scenario" and "module".
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        ScoreConversationModuleFragment fragment = new ScoreConversationModuleFragment();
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
        return inflater.inflate(R.layout.fragment_score_conversation_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(this);

        // Each new view restarts at the first dialog, so a recreated view does not resume at the
        // old index.
        mIndex = 0;
        loadScore();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The background is resolved before the dialog. loadDialog clears any previous dialog view
        // itself, so calling it again on resume leaves only one dialog in the container.
        loadBackground();
        playMusic();
        loadDialog();
    }

    @Override
    public void onPause() {
        // releaseDialog also stops the dialog sound player, while releaseAudioPlayer handles the
        // separate music started in onResume.
        releaseBackground();
        releaseDialog();
        releaseAudioPlayer();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // releaseBackground and releaseDialog check getView() for null, so these repeat calls
        // still run after the view is gone.
        releaseBackground();
        releaseDialog();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        releaseBackground();
        releaseDialog();

        super.onDetach();
    }

    /**
     * Chooses the dialog's own background when it names one and otherwise the module background.
     * For example, if dialogs 0 and 1 both leave background empty, both resolve to the module's
     * path, so advancing returns early and the picture stays. An out-of-range index is logged and
     * treated like a dialog without a background.
     */
    private void loadBackground() {
        String backgroundPath = null;
        Dialog dialog = null;
        try {
            dialog = module.dialogs.get(mIndex);
        } catch (Exception e) {
            Log.e(TAG, "Error loading dialog", e);
        }
        Resource backgroundResource = DataProvider.getResource(module.background);
        if(dialog != null && !Strings.isNullOrEmpty(dialog.background)) {
            backgroundResource = DataProvider.getResource(dialog.background);
        }
        backgroundPath = ResourceLoader.getBestAvailableResource(getContext(), backgroundResource);
        // This check comes before the cancel below, so a load that is still running for the same
        // path is allowed to finish.
        if(!Strings.isNullOrEmpty(mBackground) && mBackground.equals(backgroundPath)) {
            return;
        }
        if(mBackgroundRequest != null) {
            mBackgroundRequest.cancel(true);
        }

        // The path is recorded even when the view or resource is missing and nothing gets loaded.
        mBackground = backgroundPath;

        ImageView background = getView() != null ? getView().findViewById(R.id.background) : null;
        if (background != null && backgroundResource != null) {
            try {
                mBackgroundRequest = ResourceLoader.loadPictureResource(getContext(), backgroundResource, background);
            } catch (Exception e) {
                Log.e(TAG, "Error loading background", e);
            }
        }
    }
    /**
     * Clears the image and forgets the path, which forces the next loadBackground to reload even
     * an unchanged picture.
     */
    private void releaseBackground() {
        if(mBackgroundRequest != null) {
            mBackgroundRequest.cancel(true);
        }

        ImageView background = getView() != null ? getView().findViewById(R.id.background) : null;

        if(background != null) {
            background.setImageBitmap(null);
        }

        mBackground = null;
    }

    /**
     * Sets the action bar title and plays a result clip. "experience" adds DataProvider.getScore()
     * to the first value of the total score. "track" adds the current track's score to it, and
     * shows nothing if there is no current track. Any other scoreType grades the module's own
     * score.
     */
    private void loadScore() {
        if("experience".equals(module.scoreType)) {
            int experienceScore = DataProvider.getScore();
            Pair<Integer, Integer> totalScore = callbacks.getTotalScore();
            if(totalScore != null) {
                experienceScore += totalScore.first;
            }

            setActionBarTitle(getString(R.string.score_template, experienceScore));
            playAudio(R.raw.result_good, false);
        } else if("track".equals(module.scoreType)) {
            Track currentTrack = DataProvider.getTrack(DataProvider.getCurrentTrack());
            if(currentTrack != null) {
                int trackScore = currentTrack.score;

                Pair<Integer, Integer> totalScore = callbacks.getTotalScore();
                if(totalScore != null) {
                    trackScore += totalScore.first;
                }

                setActionBarTitle(getString(R.string.score_template, trackScore));
                playAudio(R.raw.result_good, false);
            }
        } else {
            // Module score
            Pair<Integer, Integer> score = callbacks.getScore();
            // Ratio of first to second as a float, with the divisor at least 1. For example, 3 of
            // 4 gives 0.75, which is good; 1 of 3 gives about 0.333, which is average; and 0 of 0
            // becomes 0/1 = 0, which is bad.
            float successRate = ((float) score.first) / Math.max(score.second, 1);
            if (successRate >= 0.75) {
                setActionBarTitle(getString(R.string.score_result_good_title));
                playAudio(R.raw.result_good, false);
            } else if (successRate >= 0.33) {
                setActionBarTitle(getString(R.string.score_result_average_title));
                playAudio(R.raw.result_average, false);
            } else {
                setActionBarTitle(getString(R.string.score_result_bad_title));
                playAudio(R.raw.result_bad, false);
            }
        }
    }

    /**
     * Always clears the previous dialog first, so an empty or missing list leaves the container
     * empty. A size of "large" picks the large layout, and every other value, including null,
     * picks the small one.
     */
    private void loadDialog() {
        releaseDialog();
        if (module == null || module.dialogs == null || module.dialogs.size() == 0) {
            return;
        }
        Dialog dialog = null;
        try {
            dialog = module.dialogs.get(mIndex);
        } catch (Exception e) {
            Log.e(TAG, "Error loading dialog", e);
        }
        if (dialog == null) {
            return;
        }
        if("large".equals(dialog.size)) {
            loadLargeDialog(dialog);
        } else {
            loadSmallDialog(dialog);
        }
    }

    private void loadSmallDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        // Text alignment gets START when it has no horizontal bits and TOP when it has no vertical
        // bits. For example, CENTER_VERTICAL alone becomes CENTER_VERTICAL | START.
        int textGravity = dialog.getAlignment();
        if((textGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            textGravity |= Gravity.START;
        }
        if((textGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            textGravity |= Gravity.TOP;
        }

        // Screen position of the dialog, with the same START/TOP defaults, later used as its
        // gravity in the coordinator layout.
        int gravity = dialog.getPosition();
        if((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.START;
        }
        if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }

        int direction = ViewCompat.getLayoutDirection(getView());
        // Resolves START/END into LEFT/RIGHT using the fragment's layout direction, so the switch
        // below sees absolute sides. In an RTL layout, START resolves to RIGHT.
        int absoluteGravity = GravityCompat.getAbsoluteGravity(gravity, direction);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout container = getView().findViewById(R.id.dialog_container);

        // Inflating against the container without attaching gives the view
        // CoordinatorLayout.LayoutParams, which makes the cast after addView valid.
        View dialogView = inflater.inflate(R.layout.dialog_small, container, false);

        ImageView iconView = dialogView.findViewById(R.id.dialog_icon);
        TextView textView = dialogView.findViewById(R.id.dialog_text);
        CardView bubbleView = dialogView.findViewById(R.id.dialog_bubble);

        container.addView(dialogView);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) dialogView.getLayoutParams();
        params.gravity = gravity;
        dialogView.setLayoutParams(params);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        switch(absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
            case Gravity.END:
                // A right-side dialog mirrors its row to RTL so the icon sits at the right edge,
                // fits its image to the end and slides in from the right. The left side and every
                // other value use LTR and the left slide.
                ViewCompat.setLayoutDirection(dialogView, ViewCompat.LAYOUT_DIRECTION_RTL);
                iconView.setScaleType(ImageView.ScaleType.FIT_END);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                break;
            case Gravity.LEFT:
            case Gravity.START:
            default:
                ViewCompat.setLayoutDirection(dialogView, ViewCompat.LAYOUT_DIRECTION_LTR);
                iconView.setScaleType(ImageView.ScaleType.FIT_START);
        }
        // Restores the screen's own direction on the text, so mirroring the row does not flip the
        // text direction.
        ViewCompat.setLayoutDirection(textView, direction);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        // The icon is aligned to the bottom of the row unless the dialog itself is positioned at
        // the top.
        if((absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
            linearParams.gravity = Gravity.BOTTOM;
        } else {
            linearParams.gravity = Gravity.TOP;
        }
        iconView.setLayoutParams(linearParams);

        // Any earlier player is released before the download starts. On success the callback
        // creates and starts a new player; on failure result is null and no sound plays.
        if (!Strings.isNullOrEmpty(dialog.sound)) {
            releaseMediaPlayer();
            Resource soundResource = DataProvider.getResource(dialog.sound);
            String soundPath = ResourceLoader.getBestAvailableResource(getActivity(), soundResource);
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), soundPath)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (result != null) {
                                mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
                                startPlayer();
                            }
                        }

                    });
        }

        // Drops the previous bounce animator so only one runs, whether or not this dialog has an
        // icon.
        releaseAnimator();
        if (!Strings.isNullOrEmpty(dialog.icon)) {
            Resource iconResource = DataProvider.getResource(dialog.icon);
            String iconPath = ResourceLoader.getBestAvailableResource(getActivity(), iconResource);

            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), iconPath, iconView);

            iconView.setVisibility(View.VISIBLE);

            mBounceAnimator = new ConversationBounceAnimator(iconView);
            mBounceAnimator.start();
        } else {
            iconView.setVisibility(View.GONE);
        }
        // The bubble starts hidden and is shown only when the dialog has text, but the fade-in
        // below runs either way.
        bubbleView.setVisibility(View.GONE);

        Theme.getInstance().apply(textView);
        MarkdownUtils.applyMarkdown(textView, dialog.text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Uses the theme's dialog text color unless the dialog gives one that Color.parseColor
        // accepts. An invalid string such as "notacolor" throws, is logged, and the theme color is
        // kept.
        int textColor = Theme.getInstance().colorDialogText;
        if(!Strings.isNullOrEmpty(dialog.textColor)) {
            try {
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        textView.setTextColor(textColor);
        textView.setGravity(textGravity);
        // Routes taps on the text to onClick as well, so tapping the bubble advances the
        // conversation.
        textView.setOnClickListener(this);

        bubbleView.setCardBackgroundColor(Theme.getInstance().colorDialogBackground);
        String bubbleBackgroundResource = Theme.getInstance().resDialogBackground;
        if(!Strings.isNullOrEmpty(bubbleBackgroundResource)) {
            Theme.loadStrechedBackgroundResource(getContext(), bubbleBackgroundResource, bubbleView);
        }

        if(dialog.animate) {
            dialogView.startAnimation(animation);
        }
        if(!Strings.isNullOrEmpty(dialog.text)) {
            bubbleView.setVisibility(View.VISIBLE);
        }

        // Stops the previous fade before replacing it, so two fades never drive the bubble at
        // once.
        if (mFadeAnimator != null) {
            mFadeAnimator.stop();
        }
        mFadeAnimator = new FadeAnimator(bubbleView);
        mFadeAnimator.fadeIn();
    }

    /**
     * Same steps as loadSmallDialog but with the large layout. The icon is placed by FrameLayout
     * gravity at bottom-left or bottom-right instead of by mirroring the row, and there is no
     * scale-type or vertical icon rule.
     */
    private void loadLargeDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        int textGravity = dialog.getAlignment();
        if((textGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            textGravity |= Gravity.START;
        }
        if((textGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            textGravity |= Gravity.TOP;
        }

        int gravity = dialog.getPosition();
        if((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.START;
        }
        if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }

        int direction = ViewCompat.getLayoutDirection(getView());
        int absoluteGravity = GravityCompat.getAbsoluteGravity(gravity, direction);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout container = getView().findViewById(R.id.dialog_container);

        View dialogView = inflater.inflate(R.layout.dialog_large, container, false);

        ImageView iconView = dialogView.findViewById(R.id.dialog_icon);
        TextView textView = dialogView.findViewById(R.id.dialog_text);
        CardView bubbleView = dialogView.findViewById(R.id.dialog_bubble);

        container.addView(dialogView);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) dialogView.getLayoutParams();
        params.gravity = gravity;
        dialogView.setLayoutParams(params);

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        switch(absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
            case Gravity.END:
                // Uses absolute RIGHT/LEFT so the icon corner matches the side resolved above,
                // whatever the text direction.
                iconParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                break;
            case Gravity.LEFT:
            case Gravity.START:
            default:
                iconParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }
        iconView.setLayoutParams(iconParams);
        ViewCompat.setLayoutDirection(textView, direction);

        if (!Strings.isNullOrEmpty(dialog.sound)) {
            releaseMediaPlayer();
            Resource soundResource = DataProvider.getResource(dialog.sound);
            String soundPath = ResourceLoader.getBestAvailableResource(getActivity(), soundResource);
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), soundPath)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (result != null) {
                                mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
                                startPlayer();
                            }
                        }

                    });
        }

        releaseAnimator();
        if (!Strings.isNullOrEmpty(dialog.icon)) {
            Resource iconResource = DataProvider.getResource(dialog.icon);
            String iconPath = ResourceLoader.getBestAvailableResource(getActivity(), iconResource);

            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), iconPath, iconView);

            iconView.setVisibility(View.VISIBLE);

            mBounceAnimator = new ConversationBounceAnimator(iconView);
            mBounceAnimator.start();
        } else {
            iconView.setVisibility(View.GONE);
        }
        bubbleView.setVisibility(View.GONE);

        Theme.getInstance().apply(textView);
        MarkdownUtils.applyMarkdown(textView, dialog.text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        int textColor = Theme.getInstance().colorDialogText;
        if(!Strings.isNullOrEmpty(dialog.textColor)) {
            try {
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        textView.setTextColor(textColor);
        textView.setGravity(textGravity);
        textView.setOnClickListener(this);

        bubbleView.setCardBackgroundColor(Theme.getInstance().colorDialogBackground);
        String bubbleBackgroundResource = Theme.getInstance().resDialogBackground;
        if(!Strings.isNullOrEmpty(bubbleBackgroundResource)) {
            Theme.loadStrechedBackgroundResource(getContext(), bubbleBackgroundResource, bubbleView);
        }

        if(dialog.animate) {
            dialogView.startAnimation(animation);
        }
        if(!Strings.isNullOrEmpty(dialog.text)) {
            bubbleView.setVisibility(View.VISIBLE);
        }

        if (mFadeAnimator != null) {
            mFadeAnimator.stop();
        }
        mFadeAnimator = new FadeAnimator(bubbleView);
        mFadeAnimator.fadeIn();
    }

    /**
     * Cancels the sound and icon futures, stops the bounce animation, removes every dialog view,
     * and then releases the dialog sound player.
     */
    private void releaseDialog() {
        cancelPendingRequests();

        releaseAnimator();

        CoordinatorLayout container = getView() != null ? getView().findViewById(R.id.dialog_container) : null;
        if(container != null) {
            container.removeAllViews();
        }

        releaseMediaPlayer();
    }

    /**
     * Nulls the field after release, so later calls do nothing until a new animator is created.
     */
    private void releaseAnimator() {
        if (mBounceAnimator != null) {
            mBounceAnimator.release();
            mBounceAnimator = null;
        }
    }

    private void cancelPendingRequests() {
        if(mSoundRequest != null) {
            mSoundRequest.cancel(true);
        }
        if(mIconRequest != null) {
            mIconRequest.cancel(true);
        }
    }

    private void startPlayer() {
        // MediaPlayer.create returns null when the file can't be played, so a failed creation is
        // skipped here.
        if(mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    private void pausePlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stops and releases the player, then nulls the field so later calls do nothing.
     */
    private void releaseMediaPlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Moves to the next module when there are no dialogs or the last one is shown. With 3
        // dialogs, index 1 advances to 2, and index 2 meets 2 >= 2 and moves on. An empty list
        // gives size - 1 = -1, so it moves on at once.
        if(module == null || module.dialogs == null || mIndex >= module.dialogs.size() - 1) {
            loadNextModule();
        } else {
            mIndex++;
            loadBackground();
            loadDialog();
        }
    }

    @Override
    protected void updateActionBar() {
        // Clears the title whenever the base class refreshes the action bar; the score title
        // itself comes from loadScore.
        setActionBarTitle(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps to the previous dialog and consumes the key. On the first dialog the key
        // falls through to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Show previous dialog
            if(mIndex > 0) {
                mIndex--;
                loadBackground();
                loadDialog();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long back press behaves like a short one: it moves back one dialog, or defers to the
        // superclass on the first.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Show previous dialog
            if(mIndex > 0) {
                mIndex--;
                loadBackground();
                loadDialog();
                return true;
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }
}
