package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The demo's picture is 4:3 with differences at (0.25, 0.3) and (0.7, 0.65), 5 points each. A
 * tap finds a difference lying in the square centred on it whose side is sqrt(area / 20) of the
 * drawn picture: about 0.097 of its width and 0.129 of its height either side.
 */
@RunWith(RobolectricTestRunner.class)
public class DifferencesModuleTest extends ExperienceServiceTest {

    /** Taps in the drawn picture, as fractions, to the validation screen that scores them. */
    @Test
    public void tapsInThePictureAreValidated() {
        ScenarioActivity host = play();
        DifferencesModuleFragment screen = show(host, "differences");
        ImageView picture = screen.getView().findViewById(R.id.picture);
        View taps = screen.getView().findViewById(R.id.differences_container);
        // The picture is the drawable once it has a size (a null bitmap makes a drawable too).
        waitFor(() -> picture.getDrawable().getIntrinsicWidth() > 0);
        RectF drawn = new RectF(0, 0, picture.getDrawable().getIntrinsicWidth(), picture.getDrawable().getIntrinsicHeight());
        picture.getImageMatrix().mapRect(drawn);
        assertTrue(drawn.top >= 2);

        tap(taps, drawn.left + 0.25f * drawn.width(), drawn.top + 0.3f * drawn.height());
        tap(taps, drawn.centerX(), drawn.top / 2);
        tap(taps, drawn.left + 0.5f * drawn.width(), drawn.top + 0.95f * drawn.height());
        host.findViewById(R.id.fab_continue).performClick();

        DifferencesModuleValidationFragment validation = (DifferencesModuleValidationFragment) shownScreen(host);
        ArrayList<Difference> sent = validation.getArguments().getParcelableArrayList("differences");
        assertEquals(2, sent.size());
        assertEquals(0.25f, sent.get(0).left, 0.01f);
        assertEquals(0.3f, sent.get(0).top, 0.01f);
        assertEquals(0.5f, sent.get(1).left, 0.01f);
        assertEquals(0.95f, sent.get(1).top, 0.01f);
        assertScored(host, 5, "1 of 2 differences found");
    }

    /** A difference is found only within the tap's square, and at most once. */
    @Test
    public void eachDifferenceIsFoundOnceWithinTheTolerance() {
        ScenarioActivity host = play();
        // 0.12 of the width right of the first difference (out of reach), 0.06 and 0.07 from the
        // second (in reach), then on the second again.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                DifferencesModuleValidationFragment.newInstance("tour", "differences", new ArrayList<>(Arrays.asList(
                        difference(0.37f, 0.3f), difference(0.76f, 0.72f), difference(0.7f, 0.65f))))).commitNow();
        assertScored(host, 5, "1 of 2 differences found");
    }

    /** Once the player moves on, neither screen keeps listening to the window's layout passes. */
    @Test
    public void leftScreensStopListeningToLayoutPasses() {
        ScenarioActivity host = play();
        DifferencesModuleFragment screen = show(host, "differences");
        ImageView picture = screen.getView().findViewById(R.id.picture);
        waitFor(() -> picture.getDrawable().getIntrinsicWidth() > 0);
        assertTrue(layoutListeners(host).contains(screen));
        host.findViewById(R.id.fab_continue).performClick();
        Object validation = shownScreen(host);
        assertScored(host, 0, "0 of 2 differences found");
        assertFalse(layoutListeners(host).contains(screen));
        assertTrue(layoutListeners(host).contains(validation));

        host.findViewById(R.id.fab_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(layoutListeners(host).contains(validation));
    }

    private static List<?> layoutListeners(ScenarioActivity host) {
        Object listeners = ReflectionHelpers.getField(host.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.getField(listeners, "mData");
    }

    /** Waits for the validation screen's picture, which it scores as soon as it is drawn. */
    private static void assertScored(ScenarioActivity host, int score, String counter) {
        ImageView picture = host.findViewById(R.id.picture);
        waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() > 0);
        Module module = DataProvider.getModule("tour", "differences");
        assertEquals(score, module.score);
        assertEquals(10, module.maxScore);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(counter, ((TextView) host.findViewById(R.id.message)).getText().toString());
    }

    private static Difference difference(float left, float top) {
        Difference difference = new Difference();
        difference.left = left;
        difference.top = top;
        return difference;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets layout passes run (they come with frames) while waiting. */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
