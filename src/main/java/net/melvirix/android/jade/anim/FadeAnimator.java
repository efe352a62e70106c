package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades a view in from transparent.
 */
public class FadeAnimator {

    private static final long FADE_DURATION = 300;

    private ObjectAnimator mAnimator;

    public FadeAnimator(View view) {
        mAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        mAnimator.setDuration(FADE_DURATION);
    }

    public void fadeIn() {
        mAnimator.start();
    }

    /**
     * Ends a running fade at once, leaving the view opaque.
     */
    public void stop() {
        mAnimator.end();
    }
}
