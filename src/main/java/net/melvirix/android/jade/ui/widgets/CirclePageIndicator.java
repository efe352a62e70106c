/*
 * Draws a centred row of dots, one per page of a ViewPager, with the current page's dot in the
 * opaque paint. setViewPager hooks a page-change listener that only redraws and an adapter
 * observer that also remeasures, since the page count sets the width. onMeasure and onDraw share
 * one layout: each dot is two radii wide with two radii of gap, so dot i's centre sits 4·i radii
 * right of the first.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the current page's dot filled and the others faded. It
 * redraws when the page changes and remeasures when the adapter's data changes.
 */
public class CirclePageIndicator extends View {

    private static final float RADIUS_DP = 4f;

    private final float mRadius;
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is stored in pixels, so at density 2 it is 8px.
        mRadius = RADIUS_DP * getResources().getDisplayMetrics().density;
        mPagePaint.setColor(0x80FFFFFF);
        mCurrentPaint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        // The pager's adapter must already be set, because the observer below is registered on it
        // directly.
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page change only moves the filled dot, so no new layout is needed.
                invalidate();
            }
        });
        viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The page count may have changed, and with it the measured width.
                requestLayout();
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // Before setViewPager, or without an adapter, the count is 0, which gives a zero-width
        // view and lets onDraw return before touching mViewPager.
        if(mViewPager == null || mViewPager.getAdapter() == null) return 0;
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Dots are 2 radii wide with 2 radii between them.
        int width = (int) (Math.max(count * 4 - 2, 0) * mRadius) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if(count == 0) return;
        int current = mViewPager.getCurrentItem();
        float dotsWidth = (count * 4 - 2) * mRadius;
        // x is the first dot's centre, with the dots centred in the padded width: for width 100,
        // no padding and 80px of dots, x = 10 + 8 = 18, giving centres 18, 50 and 82.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for(int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * 4 * mRadius, y, mRadius, i == current ? mCurrentPaint : mPagePaint);
        }
    }
}
