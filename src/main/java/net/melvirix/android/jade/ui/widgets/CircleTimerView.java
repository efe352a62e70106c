package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows how much of an interval has passed. In timer mode the arc shows the time
 * left and shrinks; otherwise it shows the time passed and grows. While the interval animation
 * runs the arc follows the clock until the interval is over.
 */
public class CircleTimerView extends View {

    private static final float STROKE_DP = 4f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    private boolean mTimerMode = false;
    private long mIntervalTime = 0;
    private long mPassedTime = 0;
    private boolean mRunning = false;
    /**
     * Clock time (uptime) at which the passed time was mPassedTime.
     */
    private long mRunningSince = 0;

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(0x33000000);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(0xFFFF4081);
    }

    public void setColor(int color) {
        mArcPaint.setColor(color);
        invalidate();
    }

    public void setTimerMode(boolean timerMode) {
        mTimerMode = timerMode;
    }

    public void setIntervalTime(long intervalTime) {
        mIntervalTime = intervalTime;
    }

    /**
     * Sets how much of the interval has already passed, for example after the view was recreated.
     */
    public void setPassedTime(long passedTime, boolean redraw) {
        mPassedTime = passedTime;
        mRunningSince = SystemClock.uptimeMillis();
        if(redraw) invalidate();
    }

    public void startIntervalAnimation() {
        mRunningSince = SystemClock.uptimeMillis();
        mRunning = true;
        invalidate();
    }

    /**
     * Freezes the arc where it is.
     */
    public void stopIntervalAnimation() {
        mPassedTime = getPassedTime();
        mRunning = false;
        invalidate();
    }

    private long getPassedTime() {
        if(!mRunning) return mPassedTime;
        return mPassedTime + SystemClock.uptimeMillis() - mRunningSince;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mArcPaint.getStrokeWidth() / 2;
        mArcRect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(mArcRect, mTrackPaint);

        long passed = getPassedTime();
        float fraction = mIntervalTime > 0 ? Math.min(Math.max(passed / (float) mIntervalTime, 0f), 1f) : 1f;
        float shown = mTimerMode ? 1f - fraction : fraction;
        canvas.drawArc(mArcRect, -90f, 360f * shown, false, mArcPaint);

        if(mRunning && fraction < 1f) {
            postInvalidateOnAnimation();
        }
    }
}
