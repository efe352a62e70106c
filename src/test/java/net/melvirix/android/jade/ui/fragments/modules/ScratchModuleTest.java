package net.melvirix.android.jade.ui.fragments.modules;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.ScratchModule;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.ui.widgets.ScratchImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The demo's scratch card: objective 0.6, 10 points, 30 s. The screens' package is instrumented so
 * that their clock (System.currentTimeMillis) is the one the looper advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade.ui.fragments.modules")
public class ScratchModuleTest extends ExperienceServiceTest {

    /** Scratching below the objective does nothing; reaching it scores all and moves on. */
    @Test
    public void scratchingToTheObjectiveScoresAllPoints() {
        ScenarioActivity host = play();
        ScratchModuleFragment screen = show(host, "scratch");
        ScratchImageView scratch = host.findViewById(R.id.scratch);
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return scratch.getWidth() > 0;
        });
        ScratchModule module = screen.module;

        touch(scratch, MotionEvent.ACTION_DOWN, scratch.getWidth() / 2f, scratch.getHeight() / 2f);
        assertTrue(scratch.getScratchProgess() > 0);
        assertEquals(0, module.maxScore);

        float brush = 24 * host.getResources().getDisplayMetrics().density;
        for (float y = brush / 2; y < scratch.getHeight(); y += brush) {
            touch(scratch, MotionEvent.ACTION_DOWN, 0, y);
            touch(scratch, MotionEvent.ACTION_MOVE, scratch.getWidth(), y);
        }
        assertEquals(10, module.maxScore);
        assertEquals(10, module.score);

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shownScreen(host) instanceof ShakeContestModuleFragment);
    }

    /** The time-out validates with the partial ratio: progress 0.3 of objective 0.6 gives 5 of 10. */
    @Test
    public void timeOutScoresThePartialRatio() {
        ScenarioActivity host = play();
        ScratchModuleFragment screen = show(host, "scratch");
        ScratchImageView scratch = host.findViewById(R.id.scratch);
        // 20 x 20 cells of 20 dp under a 24 dp brush: a tap at a cell's centre scratches that cell
        // and its 4 neighbours, so 24 taps 3 cells apart scratch 120 of 400 cells.
        float cell = 20 * host.getResources().getDisplayMetrics().density;
        scratch.layout(0, 0, Math.round(20 * cell), Math.round(20 * cell));
        cell = scratch.getWidth() / 20f;
        for (int column = 1; column < 18; column += 3) {
            for (int row = 1; row < 12; row += 3) {
                touch(scratch, MotionEvent.ACTION_DOWN, (column + 0.5f) * cell, (row + 0.5f) * cell);
            }
        }
        assertEquals(0.3f, scratch.getScratchProgess(), 0f);
        ScratchModule module = screen.module;
        assertEquals(0, module.maxScore);

        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(10, module.maxScore);
        assertEquals(5, module.score);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
