package net.melvirix.android.jade.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationUtil {

    /**
     * Two short buzzes, for a wrong answer.
     */
    public static final long[] PATTERN_BAD = {0, 150, 100, 150};

    /**
     * Vibrates once with the pattern: alternating off and on durations in milliseconds, starting
     * with an off time. Needs the VIBRATE permission.
     */
    public static void vibratePattern(Context context, long... pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator == null || !vibrator.hasVibrator()) return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }
}
