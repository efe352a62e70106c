/*
 * Shows a conversation module as a sequence of dialogs, one at a time, over a background image,
 * with an optional sound and a bouncing icon per dialog. mIndex selects the current entry in
 * module.dialogs; taps move it forward and the Back key moves it back, and each move reloads the
 * background and rebuilds the dialog view. onResume loads the background, music and the current
 * dialog, and onPause releases them again, so the index survives a pause while views, requests and
 * players do not. The small and large layouts are filled by the same steps and differ only in how
 * the icon is placed and mirrored.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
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
import net.melvirix.android.jade.models.modules.ConversationModule;
import net.melvirix.android.jade.models.modules.Dialog;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class ConversationModuleFragment extends ModuleFragment<ConversationModule> implements View.OnClickListener {

    /**
     * Log tag shared by every error logged in this fragment.
     */
    private static final String TAG = ConversationModuleFragment.class.getSimpleName();

    /**
     * Resource string of the background last requested, compared in loadBackground so the same
     * image is not fetched twice; null after releaseBackground, which forces the next load.
     */
    private String mBackground;
    /**
     * Pending background image load, cancelled before a new one starts and on release.
     */
    private Future mBackgroundRequest;
    private MediaPlayer mMediaPlayer;
    /**
     * Pending download of the current dialog's sound; its callback creates mMediaPlayer once the
     * file arrives.
     */
    private Future mSoundRequest;
    private Future mIconRequest;
    private ConversationBounceAnimator mBounceAnimator;
    private FadeAnimator mFadeAnimator;

    /**
     * Position in module.dialogs of the dialog on screen; reset to 0 whenever the view is created,
     * kept across pause and resume.
     */
    private int mIndex;

    /**
     * Builds the fragment with the scenario and module identifiers stored in its arguments under
     * the keys "scenario" and "module".
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        ConversationModuleFragment fragment = new ConversationModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("scenario", scenario);
        bundle.putString("module", module);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clicks anywhere on the root view advance the conversation, as do clicks on the dialog
        // text, which also registers this listener.
        view.setOnClickListener(this);
        mIndex = 0;
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Background comes first because it reads mIndex on its own; loadDialog then rebuilds the
        // dialog for the same index.
        loadBackground();
        playMusic();
        loadDialog();
    }

    @Override
    public void onPause() {
        // Everything loaded in onResume is released here, so returning to the fragment rebuilds
        // the current dialog from scratch.
        releaseBackground();
        releaseDialog();
        releaseAudioPlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        releaseBackground();
        releaseDialog();
        super.onDestroyView();
    }

    /**
     * A dialog's own background replaces the module's; when mIndex is out of range the lookup
     * throws, is logged, and the module background is used instead.
     */
    private void loadBackground() {
        Dialog dialog = null;
        try {
            dialog = module.dialogs.get(mIndex);
        } catch (Exception e) {
            Log.e(TAG, "Error loading dialog", e);
        }
        Resource resource = DataProvider.getResource(module.background);
        if (dialog != null && !Strings.isNullOrEmpty(dialog.background)) {
            resource = DataProvider.getResource(dialog.background);
        }
        String bestResource = ResourceLoader.getBestAvailableResource(getContext(), resource);

        // Reloads only when the chosen resource string differs from the one already shown, so
        // stepping between dialogs that share a background keeps the image without a new request.
        if (Strings.isNullOrEmpty(mBackground) || !mBackground.equals(bestResource)) {
            if (mBackgroundRequest != null) {
                mBackgroundRequest.cancel(true);
            }
            mBackground = bestResource;
            ImageView backgroundView = getView() != null ? getView().findViewById(R.id.background) : null;
            // mBackground is updated even when no view exists, so a later call with the same
            // resource will not retry the load.
            if (backgroundView != null && resource != null) {
                try {
                    mBackgroundRequest = ResourceLoader.loadPictureResource(getContext(), resource, backgroundView, 0);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading background", e);
                }
            }
        }
    }

    /**
     * Cancels any background load still running and clears the image, then forgets mBackground so
     * the next loadBackground fetches again.
     */
    private void releaseBackground() {
        if (mBackgroundRequest != null) {
            mBackgroundRequest.cancel(true);
        }
        ImageView backgroundView = getView() != null ? getView().findViewById(R.id.background) : null;
        if (backgroundView != null) {
            backgroundView.setImageBitmap(null);
        }
        mBackground = null;
    }

    /**
     * Clears the previous dialog first so the container never holds more than one; a dialog size
     * of "large" uses the large layout and any other value, including null, the small one.
     */
    private void loadDialog() {
        releaseDialog();
        if (module != null && module.dialogs != null) {
            Dialog dialog = null;
            try {
                dialog = module.dialogs.get(mIndex);
            } catch (Exception e) {
                Log.e(TAG, "Error loading dialog", e);
            }
            // An out-of-range index leaves the container empty rather than failing.
            if (dialog == null) {
                return;
            }
            if ("large".equals(dialog.size)) {
                loadLargeDialog(dialog);
            } else {
                loadSmallDialog(dialog);
            }
        }
    }

    /**
     * Needs the fragment's view to exist, since getView() is used without a null check.
     */
    private void loadSmallDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        // Missing axes default to start and top; for example an alignment of Gravity.BOTTOM has no
        // horizontal bits, so it becomes BOTTOM|START.
        int textAlignment = dialog.getAlignment();
        if ((textAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            textAlignment |= Gravity.START;
        }
        if ((textAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            textAlignment |= Gravity.TOP;
        }

        // Same defaulting for where the dialog sits in the container; a position of Gravity.RIGHT
        // keeps its horizontal bits and only gains TOP.
        int position = dialog.getPosition();
        if ((position & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            position |= Gravity.START;
        }
        if ((position & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            position |= Gravity.TOP;
        }

        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        // Resolves START and END against the view's direction, so BOTTOM|START becomes BOTTOM|LEFT
        // in left-to-right and BOTTOM|RIGHT in right-to-left; the branches below test this
        // absolute value.
        int gravity = GravityCompat.getAbsoluteGravity(position, layoutDirection);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout container = getView().findViewById(R.id.dialog_container);
        View dialogContainer = inflater.inflate(R.layout.dialog_small, container, false);

        ImageView dialogIcon = dialogContainer.findViewById(R.id.dialog_icon);
        TextView dialogText = dialogContainer.findViewById(R.id.dialog_text);
        CardView dialogBubble = dialogContainer.findViewById(R.id.dialog_bubble);

        CoordinatorLayout.LayoutParams dialogContainerLayoutParams = (CoordinatorLayout.LayoutParams) dialogContainer.getLayoutParams();
        // The container uses the relative position, letting CoordinatorLayout resolve START and
        // END itself.
        dialogContainerLayoutParams.gravity = position;
        dialogContainer.setLayoutParams(dialogContainerLayoutParams);
        container.addView(dialogContainer);

        Animation entranceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);

        // A dialog on the right mirrors the whole row by forcing right-to-left, so the icon lands
        // on the outer edge, aligns to its end and slides in from the right.
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontalGravity == Gravity.RIGHT || horizontalGravity == GravityCompat.END) {
            ViewCompat.setLayoutDirection(dialogContainer, ViewCompat.LAYOUT_DIRECTION_RTL);
            dialogIcon.setScaleType(ImageView.ScaleType.FIT_END);
            entranceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        } else {
            ViewCompat.setLayoutDirection(dialogContainer, ViewCompat.LAYOUT_DIRECTION_LTR);
            dialogIcon.setScaleType(ImageView.ScaleType.FIT_START);
        }

        // The text gets the fragment's own direction back, so mirroring the row does not reverse
        // the reading direction of the text.
        ViewCompat.setLayoutDirection(dialogText, layoutDirection);

        LinearLayout.LayoutParams dialogIconLayoutParams = (LinearLayout.LayoutParams) dialogIcon.getLayoutParams();
        // Only a top position puts the icon at the top; centred and bottom positions both pin it
        // to the bottom.
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.TOP) {
            dialogIconLayoutParams.gravity = Gravity.TOP;
        } else {
            dialogIconLayoutParams.gravity = Gravity.BOTTOM;
        }
        dialogIcon.setLayoutParams(dialogIconLayoutParams);

        // Any playing sound is stopped before the download starts; the player is created and
        // started only once the file arrives, and a failed download leaves the dialog silent.
        if (!Strings.isNullOrEmpty(dialog.sound)) {
            releaseMediaPlayer();
            Resource resource = DataProvider.getResource(dialog.sound);
            String mediafile = ResourceLoader.getBestAvailableResource(getActivity(), resource);

            mSoundRequest = ResourceLoader.downloadFile(getActivity(), mediafile).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    if (file != null) {
                        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                        startPlayer();
                    }
                }
            });
        }

        // Stops the previous dialog's bounce animation before a new one may be created for this
        // icon.
        releaseAnimator();

        if (!Strings.isNullOrEmpty(dialog.icon)) {
            Resource resource = DataProvider.getResource(dialog.icon);
            String mediafile = ResourceLoader.getBestAvailableResource(getActivity(), resource);

            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), mediafile, dialogIcon, 0);
            dialogIcon.setVisibility(View.VISIBLE);
            mBounceAnimator = new ConversationBounceAnimator(dialogIcon);
            mBounceAnimator.start();
        } else {
            dialogIcon.setVisibility(View.GONE);
        }

        // The bubble starts hidden and is shown further down only when the dialog has text, so an
        // icon-only dialog shows no empty bubble.
        dialogBubble.setVisibility(View.GONE);
        Theme.getInstance().apply(dialogText);
        MarkdownUtils.applyMarkdown(dialogText, dialog.text);
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        int textColor = Theme.getInstance().colorDialogText;
        // A dialog text color overrides the theme color; if Color.parseColor rejects the string,
        // the theme color set above is kept and the error is logged.
        if(!Strings.isNullOrEmpty(dialog.textColor)){
            try {
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        dialogText.setTextColor(textColor);
        dialogText.setGravity(textAlignment);
        // Tapping the text advances the dialog too, since the link movement method would otherwise
        // take the click.
        dialogText.setOnClickListener(this);
        dialogBubble.setCardBackgroundColor(Theme.getInstance().colorDialogBackground);
        String dialogBubbleResource = Theme.getInstance().resDialogBackground;
        if(!Strings.isNullOrEmpty(dialogBubbleResource)) {
            // A theme background resource, when set, is drawn over the plain card color set just
            // before.
            Theme.loadStrechedBackgroundResource(getContext(), dialogBubbleResource, dialogBubble);
        }

        // The entrance slide runs only when the dialog asks for it; the side was chosen above from
        // the resolved gravity.
        if (dialog.animate){
            dialogContainer.startAnimation(entranceAnimation);
        }
        if(!Strings.isNullOrEmpty(dialog.text)){
            dialogBubble.setVisibility(View.VISIBLE);
        }
        // Stops any earlier fade before a new fade-in starts on this bubble, which happens even
        // when the bubble stayed hidden.
        if (mFadeAnimator != null) {
            mFadeAnimator.stop();
        }
        mFadeAnimator = new FadeAnimator(dialogBubble);
        mFadeAnimator.fadeIn();
    }

    /**
     * Same steps as loadSmallDialog with the large layout, except that the icon is placed inside a
     * FrameLayout instead of mirroring the row.
     */
    private void loadLargeDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        int textAlignment = dialog.getAlignment();
        if ((textAlignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            textAlignment |= Gravity.START;
        }
        if ((textAlignment & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            textAlignment |= Gravity.TOP;
        }

        // Missing axes of the position default to start and top, as in the small layout.
        int position = dialog.getPosition();
        if ((position & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            position |= Gravity.START;
        }
        if ((position & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            position |= Gravity.TOP;
        }

        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        int gravity = GravityCompat.getAbsoluteGravity(position, layoutDirection);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout container = getView().findViewById(R.id.dialog_container);
        View dialogContainer = inflater.inflate(R.layout.dialog_large, container, false);

        ImageView dialogIcon = dialogContainer.findViewById(R.id.dialog_icon);
        TextView dialogText = dialogContainer.findViewById(R.id.dialog_text);
        CardView dialogBubble = dialogContainer.findViewById(R.id.dialog_bubble);

        CoordinatorLayout.LayoutParams dialogContainerLayoutParams = (CoordinatorLayout.LayoutParams) dialogContainer.getLayoutParams();
        dialogContainerLayoutParams.gravity = position;
        dialogContainer.setLayoutParams(dialogContainerLayoutParams);
        container.addView(dialogContainer);

        Animation entranceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);

        // The icon always sits at the bottom, on the right when the resolved position is on the
        // right, which also selects the slide from the right, and on the left otherwise.
        FrameLayout.LayoutParams dialogIconLayoutParams = (FrameLayout.LayoutParams) dialogIcon.getLayoutParams();
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontalGravity == Gravity.RIGHT || horizontalGravity == GravityCompat.END) {
            dialogIconLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            entranceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        } else {
            dialogIconLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }
        dialogIcon.setLayoutParams(dialogIconLayoutParams);

        // The text keeps the fragment's layout direction whichever side the icon is on.
        ViewCompat.setLayoutDirection(dialogText, layoutDirection);

        // Stops any current sound, then plays this dialog's sound once its download completes.
        if (!Strings.isNullOrEmpty(dialog.sound)) {
            releaseMediaPlayer();
            Resource resource = DataProvider.getResource(dialog.sound);
            String mediafile = ResourceLoader.getBestAvailableResource(getActivity(), resource);

            mSoundRequest = ResourceLoader.downloadFile(getActivity(), mediafile).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    if (file != null) {
                        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                        startPlayer();
                    }
                }
            });
        }

        // The previous bounce animation is released before a new one may start.
        releaseAnimator();

        if (!Strings.isNullOrEmpty(dialog.icon)) {
            Resource resource = DataProvider.getResource(dialog.icon);
            String mediafile = ResourceLoader.getBestAvailableResource(getActivity(), resource);

            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), mediafile, dialogIcon, 0);
            dialogIcon.setVisibility(View.VISIBLE);
            mBounceAnimator = new ConversationBounceAnimator(dialogIcon);
            mBounceAnimator.start();
        } else {
            dialogIcon.setVisibility(View.GONE);
        }

        // Hidden until the text check below, so a dialog without text shows no bubble.
        dialogBubble.setVisibility(View.GONE);
        Theme.getInstance().apply(dialogText);
        MarkdownUtils.applyMarkdown(dialogText, dialog.text);
        dialogText.setMovementMethod(LinkMovementMethod.getInstance());
        int textColor = Theme.getInstance().colorDialogText;
        // Falls back to the theme text color when parsing fails.
        if(!Strings.isNullOrEmpty(dialog.textColor)){
            try {
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        dialogText.setTextColor(textColor);
        dialogText.setGravity(textAlignment);
        dialogText.setOnClickListener(this);
        dialogBubble.setCardBackgroundColor(Theme.getInstance().colorDialogBackground);
        String dialogBubbleResource = Theme.getInstance().resDialogBackground;
        if(!Strings.isNullOrEmpty(dialogBubbleResource)) {
            Theme.loadStrechedBackgroundResource(getContext(), dialogBubbleResource, dialogBubble);
        }

        // The entrance animation plays only when the dialog sets animate.
        if (dialog.animate){
            dialogContainer.startAnimation(entranceAnimation);
        }
        if(!Strings.isNullOrEmpty(dialog.text)){
            dialogBubble.setVisibility(View.VISIBLE);
        }
        // Only one fade animator is kept; the old one is stopped before replacing it.
        if (mFadeAnimator != null) {
            mFadeAnimator.stop();
        }
        mFadeAnimator = new FadeAnimator(dialogBubble);
        mFadeAnimator.fadeIn();
    }

    /**
     * Cancelling requests first keeps late callbacks from the old dialog to a minimum before its
     * views are removed and its player released.
     */
    private void releaseDialog() {
        cancelPendingRequests();
        releaseAnimator();
        CoordinatorLayout container = getView() != null ? getView().findViewById(R.id.dialog_container) : null;
        if (container != null) {
            container.removeAllViews();
        }
        releaseMediaPlayer();
    }

    private void releaseAnimator() {
        if (mBounceAnimator != null) {
            mBounceAnimator.release();
            mBounceAnimator = null;
        }
    }

    /**
     * Only requests still running are cancelled; finished ones are left alone.
     */
    private void cancelPendingRequests() {
        if (mSoundRequest != null && !mSoundRequest.isDone()) {
            mSoundRequest.cancel(true);
        }
        if (mIconRequest != null && !mIconRequest.isDone()) {
            mIconRequest.cancel(true);
        }
    }

    private void startPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    private void pausePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stops and releases the player and clears the field, so startPlayer and pausePlayer do
     * nothing until a new sound loads.
     */
    private void releaseMediaPlayer(){
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Advances while a later dialog exists; for example with three dialogs, indexes 0 and 1 move
     * forward and index 2 hands over to the next module, as does a module with no dialog list.
     */
    @Override
    public void onClick(View view) {
        if (module != null && module.dialogs != null && mIndex < module.dialogs.size() - 1) {
            mIndex += 1;
            // Background is reloaded before the dialog because each dialog may name its own
            // background.
            loadBackground();
            loadDialog();
        } else {
            loadNextModule();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps to the previous dialog and consumes the key; on the first dialog the key goes
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIndex > 0) {
            mIndex -= 1;
            loadBackground();
            loadDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back steps back by one dialog, the same as a single press.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIndex > 0) {
            mIndex -= 1;
            loadBackground();
            loadDialog();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

}
