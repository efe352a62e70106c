/*
 * Builds a horizontal row of a minus button, the value text and a plus button, with the bounds
 * read once from XML and fixed for the view's life. Every change, from a button or from code, goes
 * through setValue, which clamps the value and then calls updateValueView. That method rewrites
 * the text, through the Formatter if one is set, and disables whichever button would step past a
 * bound.
 */
package net.melvirix.android.jade.ui.widgets.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import net.melvirix.android.jade.R;

/**
 * A value between a minimum and a maximum, shown between a minus and a plus button. The bounds
 * come from the XML attributes minValue and maxValue (1 and 10 when absent); setValue clamps to
 * them. A Formatter, when set, turns the value into the shown text.
 */
public class NumberPicker extends LinearLayout {

    public interface Formatter {
        String format(int value);
    }

    private final int mMinValue;
    private final int mMaxValue;
    private int mValue;
    private Formatter mFormatter;

    private final Button mDecrementButton;
    private final Button mIncrementButton;
    private final TextView mValueView;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled as soon as both bounds are read, as obtainStyledAttributes
        // requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
        mMinValue = a.getInt(R.styleable.NumberPicker_minValue, 1);
        mMaxValue = a.getInt(R.styleable.NumberPicker_maxValue, 10);
        a.recycle();
        // The picker starts at the minimum until setValue is called.
        mValue = mMinValue;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mDecrementButton = new Button(context);
        // A Unicode minus sign is used rather than a hyphen, so it matches the width of the plus.
        mDecrementButton.setText("\u2212");
        mDecrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through setValue keeps a click inside the bounds even if the button were
                // still enabled.
                setValue(mValue - 1);
            }
        });

        mValueView = new TextView(context);
        mValueView.setGravity(Gravity.CENTER);
        TextViewCompat.setTextAppearance(mValueView, android.R.style.TextAppearance_Medium);

        mIncrementButton = new Button(context);
        mIncrementButton.setText("+");
        mIncrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(mValue + 1);
            }
        });

        addView(mDecrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 gives the value text all the space left over, keeping the
        // buttons at the two edges.
        addView(mValueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mIncrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The first call also disables the minus button, since the value starts at the minimum.
        updateValueView();
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        // Reformats the current value at once; passing null goes back to the plain number.
        updateValueView();
    }

    public void setValue(int value) {
        // With bounds 1 and 10, setValue(15) gives min(15, 10) = 10 and setValue(0) gives max(0,
        // 1) = 1.
        mValue = Math.min(Math.max(value, mMinValue), mMaxValue);
        updateValueView();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Colours the value and the buttons' signs.
     */
    public void setColor(int color) {
        mValueView.setTextColor(color);
        mDecrementButton.setTextColor(color);
        mIncrementButton.setTextColor(color);
    }

    private void updateValueView() {
        mValueView.setText(mFormatter != null ? mFormatter.format(mValue) : String.valueOf(mValue));
        // At value 10 of 1..10 the plus button is disabled and the minus enabled; if min equals
        // max, both are disabled.
        mDecrementButton.setEnabled(mValue > mMinValue);
        mIncrementButton.setEnabled(mValue < mMaxValue);
    }
}
