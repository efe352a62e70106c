package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * A repeating pulse that invites a tap on a button. It can be stopped and started again;
 * release stops it for good and may be called any number of times.
 */
public class ClickMeAnimator {

    private static final long PULSE_DURATION = 800;
    private static final float PULSE_SCALE = 1.2f;

    private View mView;
    private ObjectAnimator mAnimator;

    public ClickMeAnimator(View view) {
        mView = view;
        mAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, PULSE_SCALE, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, PULSE_SCALE, 1f));
        mAnimator.setDuration(PULSE_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void start() {
        if(mAnimator != null && !mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    /**
     * Stops the pulse and puts the view back to its normal size.
     */
    public void stop() {
        if(mAnimator != null) {
            mAnimator.cancel();
            mView.setScaleX(1f);
            mView.setScaleY(1f);
        }
    }

    public void release() {
        stop();
        mAnimator = null;
    }
}
