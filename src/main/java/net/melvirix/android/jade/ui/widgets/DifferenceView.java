package net.melvirix.android.jade.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round marker over a difference spot: a half-transparent disc in the given colour, so the spot
 * shows through. It fills its bounds and draws at full size unless it is growing, so it can also
 * be drawn at a fixed size without being attached to a window.
 */
public class DifferenceView extends View {

    private static final long GROW_DURATION = 400;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mScale = 1f;

    public DifferenceView(Context context) {
        this(context, null);
    }

    public DifferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        mPaint.setAlpha(Color.alpha(color) / 2);
        invalidate();
    }

    /**
     * Grows the marker from nothing to its full size.
     */
    public void startGrowAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(GROW_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mScale = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * mScale, mPaint);
    }
}
