package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

/**
 * Bounces the speaker's icon up and down while its dialog is shown.
 */
public class ConversationBounceAnimator {

    private static final long BOUNCE_DURATION = 600;
    private static final float BOUNCE_HEIGHT_DP = 6f;

    private ImageView mView;
    private ObjectAnimator mAnimator;

    public ConversationBounceAnimator(ImageView view) {
        mView = view;
        float height = BOUNCE_HEIGHT_DP * view.getResources().getDisplayMetrics().density;
        mAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -height, 0f);
        mAnimator.setDuration(BOUNCE_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void start() {
        mAnimator.start();
    }

    /**
     * Stops the bounce and puts the icon back in place.
     */
    public void release() {
        mAnimator.cancel();
        mView.setTranslationY(0f);
    }
}
