package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Shows a time as "m:ss", with hundredths added ("m:ss.hh") when asked, as in the last seconds of
 * a countdown. Text size and colour are those of a TextView.
 */
public class CountingTimerView extends AppCompatTextView {

    private long mTime = 0;
    private boolean mShowHundredths = false;

    public CountingTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param time the time to show, in ms
     * @param showHundredths whether hundredths of a second are shown
     * @param update whether the text is updated now
     */
    public void setTime(long time, boolean showHundredths, boolean update) {
        mTime = time;
        mShowHundredths = showHundredths;
        if(update) elapsedTimeStr(true, true);
    }

    /**
     * The time as text. Without showMinutes only the seconds are shown ("75" for 1:15); with
     * update the view shows the text.
     */
    public String elapsedTimeStr(boolean showMinutes, boolean update) {
        long seconds = mTime / 1000;
        String str = showMinutes
                ? String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
                : String.valueOf(seconds);
        if(mShowHundredths) {
            str += String.format(Locale.US, ".%02d", (mTime % 1000) / 10);
        }
        if(update) setText(str);
        return str;
    }

    public void showTime(boolean show) {
        setVisibility(show ? VISIBLE : INVISIBLE);
    }
}
