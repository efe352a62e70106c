/*
 * Scale and alpha animate together from 0 to 1 over 500 ms, and the overshoot interpolator carries
 * the scale past 1 before it settles.
 */
package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

/**
 * Shows a score text by popping it in from nothing. Each start replaces the text and plays the
 * pop again.
 */
public class ScoreTextAnimator {

    private static final long POP_DURATION = 500;

    private TextView mTextView;
    private ObjectAnimator mAnimator;

    public ScoreTextAnimator(TextView textView) {
        mTextView = textView;
        mAnimator = ObjectAnimator.ofPropertyValuesHolder(textView,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        mAnimator.setDuration(POP_DURATION);
        mAnimator.setInterpolator(new OvershootInterpolator());
    }

    public void start(String text) {
        // Cancelling first stops a pop still running, so the new text always pops again from scale
        // 0.
        mAnimator.cancel();
        mTextView.setText(text);
        // Set on every call, so the text shows again even if something else hid it.
        mTextView.setVisibility(View.VISIBLE);
        mAnimator.start();
    }
}
