package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its drawable as a layer the finger scratches off with a round brush, revealing what lies
 * under the view. The scratched fraction is counted on a coarse grid of cells: a cell counts once
 * the brush has passed over its centre. When the fraction reaches the objective the whole layer
 * is cleared and scratching ends.
 */
public class ScratchImageView extends AppCompatImageView {

    public interface ScratchListener {
        /**
         * @param progress the fraction scratched off, 0..1
         * @param remaining the fraction still covered, 1 - progress
         */
        void onScratchProgress(ScratchImageView view, float progress, float remaining);
    }

    private static final int GRID_SIZE = 20;
    private static final float BRUSH_RADIUS_DP = 24f;

    private final float mBrushRadius;
    private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mErasePath = new Path();
    private final boolean[] mScratchedCells = new boolean[GRID_SIZE * GRID_SIZE];
    private int mScratchedCount = 0;
    private float mObjective = 1f;
    private boolean mRevealed = false;
    private float mLastX;
    private float mLastY;
    private ScratchListener mListener;

    public ScratchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBrushRadius = BRUSH_RADIUS_DP * getResources().getDisplayMetrics().density;
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeWidth(2 * mBrushRadius);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The fraction (0..1) at which the whole layer is cleared.
     */
    public void setScratchObjective(float objective) {
        mObjective = objective;
    }

    public void setScratchListener(ScratchListener listener) {
        mListener = listener;
    }

    /**
     * The fraction of the view scratched off, 0..1.
     */
    public float getScratchProgess() {
        return mScratchedCount / (float) mScratchedCells.length;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mRevealed) return false;
        float x = event.getX();
        float y = event.getY();
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mErasePath.moveTo(x, y);
                mErasePath.lineTo(x, y);
                scratch(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mErasePath.lineTo(x, y);
                scratch(mLastX, mLastY, x, y);
                break;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    /**
     * Marks the cells the brush covers along the segment, in steps of half a brush radius, and
     * tells the listener when the count changed.
     */
    private void scratch(float fromX, float fromY, float toX, float toY) {
        int before = mScratchedCount;
        double length = Math.hypot(toX - fromX, toY - fromY);
        int steps = Math.max(1, (int) Math.ceil(length / (mBrushRadius / 2)));
        for(int i = 0; i <= steps; i++) {
            markCells(fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps);
        }
        if(mScratchedCount == before) return;

        float progress = getScratchProgess();
        if(progress >= mObjective) {
            mRevealed = true;
        }
        if(mListener != null) {
            mListener.onScratchProgress(this, progress, 1f - progress);
        }
    }

    private void markCells(float x, float y) {
        float cellWidth = getWidth() / (float) GRID_SIZE;
        float cellHeight = getHeight() / (float) GRID_SIZE;
        if(cellWidth <= 0 || cellHeight <= 0) return;
        int left = Math.max(0, (int) ((x - mBrushRadius) / cellWidth));
        int right = Math.min(GRID_SIZE - 1, (int) ((x + mBrushRadius) / cellWidth));
        int top = Math.max(0, (int) ((y - mBrushRadius) / cellHeight));
        int bottom = Math.min(GRID_SIZE - 1, (int) ((y + mBrushRadius) / cellHeight));
        for(int row = top; row <= bottom; row++) {
            for(int column = left; column <= right; column++) {
                float dx = (column + 0.5f) * cellWidth - x;
                float dy = (row + 0.5f) * cellHeight - y;
                int cell = row * GRID_SIZE + column;
                if(!mScratchedCells[cell] && dx * dx + dy * dy <= mBrushRadius * mBrushRadius) {
                    mScratchedCells[cell] = true;
                    mScratchedCount++;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mRevealed) return;
        // The layer is drawn offscreen so the brush strokes clear it without clearing what lies
        // under the view.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawPath(mErasePath, mErasePaint);
        canvas.restoreToCount(saveCount);
    }
}
