/*
 * Robolectric tests of the shake contest module, driven by the main looper's clock and by
 * accelerometer events sent to the listeners registered with the SensorManager. The solo test
 * plays one timed turn and follows it to the big score and the next module. The multiplayer test
 * goes through the player picker, plays one turn per player and checks the score screen's mean,
 * rating, ranked rows and module points. idle advances the clock and runs the main-looper tasks
 * that fall due, so each wait must reach past the step it waits for.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.ShakeContestModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * instrumentedPackages has Robolectric load the classes of the module fragments' package through
 * its instrumenting class loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade.ui.fragments.modules")
public class ShakeContestModuleTest extends ExperienceServiceTest {

    /**
     * Solo: ready, countdown, shaking scores until the time limit; 150 of 100 is perfect and
     * the module score is kept to its 10 points; then the big score and the next module.
     */
    @Test
    public void soloContestScoresShakesAndMovesOn() {
        ScenarioActivity host = play();
        ShakeContestModuleFragment screen = show(host, "shake_contest");
        View view = screen.requireView();

        view.findViewById(R.id.fab_start).performClick();
        assertEquals(app().getString(R.string.shake_contest_message_ready), text(view, R.id.instruction));
        // 3100 ms runs past the countdown started by fab_start, so the message switches from ready
        // to shake.
        idle(3100);
        assertEquals(app().getString(R.string.shake_contest_message_shake), text(view, R.id.instruction));
        shake(150);
        assertEquals(app().getString(R.string.multiplayer_module_solo_score_template, 150), text(view, R.id.score));
        // 10000 ms reaches the end of the turn, after which the instruction shows the rating
        // instead of the shake prompt.
        idle(10000);
        assertEquals(app().getString(R.string.multiplayer_module_result_perfect), text(view, R.id.instruction));

        idle(5300);
        ShakeContestModule module = (ShakeContestModule) DataProvider.getModule("tour", "shake_contest");
        // The shake score of 150 is over the objective, yet the module's points stop at its
        // maximum of 10.
        assertEquals(10, module.score);
        assertEquals(10, module.maxScore);
        assertEquals(app().getString(R.string.module_score_template, 10), text(view, R.id.big_score));
        // The next module's screen is a player picker again, since the "level" module that follows
        // is a multiplayer one.
        idle(1750);
        assertTrue(shownScreen(host) instanceof MultiplayerModulePlayerFragment);
        assertEquals("level", ((ModuleFragment<?>) shownScreen(host)).moduleId);
    }

    /**
     * Multiplayer: three players picked, each turn rated against the objective (32 bad, 75
     * good, 33 average); the score screen shows the mean, its rating and the players by score.
     */
    @Test
    public void multiplayerContestRatesTurnsAndEndsOnScoreScreen() {
        ScenarioActivity host = play();
        ShakeContestModule module = (ShakeContestModule) DataProvider.getModule("tour", "shake_contest");
        // The flag is set before show, so show returns the player picker instead of the contest
        // screen.
        module.multiplayer = true;
        MultiplayerModulePlayerFragment players = show(host, "shake_contest");
        ViewGroup picker = players.requireView().findViewById(R.id.players_picker);
        // Two clicks on the same picker child give the three players whose turns the loop below
        // plays.
        picker.getChildAt(2).performClick();
        picker.getChildAt(2).performClick();
        players.requireView().findViewById(R.id.fab_continue).performClick();
        // The same contest fragment serves every turn, so its view is looked up once and reused.
        View view = shownScreen(host).requireView();
        assertTrue(shownScreen(host) instanceof ShakeContestModuleFragment);

        int[] shakes = {32, 75, 33};
        int[] ratings = {R.string.multiplayer_module_result_bad, R.string.multiplayer_module_result_good,
                R.string.multiplayer_module_result_average};
        for (int i = 0; i < shakes.length; i++) {
            assertEquals(app().getString(R.string.multiplayer_module_message_player_prepare_yourself, i + 1),
                    text(view, R.id.instruction));
            view.findViewById(R.id.fab_start).performClick();
            idle(3100);
            shake(shakes[i]);
            assertEquals(app().getString(R.string.multiplayer_module_player_score_template, i + 1, shakes[i]),
                    text(view, R.id.score));
            idle(10000);
            assertEquals(app().getString(ratings[i]), text(view, R.id.instruction));
            // After the rating, 5100 ms lets the fragment move on to the next player's prompt, or
            // to the score screen after the last turn.
            idle(5100);
        }

        assertTrue(shownScreen(host) instanceof MultiplayerModuleScoreFragment);
        // The score screen's values are read only after 600 ms of its own tasks have run.
        idle(600);
        View scores = shownScreen(host).requireView();
        // The mean of 32, 75 and 33 is 140 / 3 = 46.67, shown as 46 with the fraction dropped.
        assertEquals(app().getString(R.string.multiplayer_module_average_score_template, 46), text(scores, R.id.score));
        assertEquals(app().getString(R.string.multiplayer_module_result_average), text(scores, R.id.message));
        ViewGroup rows = scores.findViewById(R.id.scores);
        // Rows are sorted by score, highest first: player 2 with 75, player 3 with 33, player 1
        // with 32.
        int[] order = {2, 3, 1};
        for (int i = 0; i < order.length; i++) {
            assertEquals(app().getString(R.string.multiplayer_module_score_name_template, order[i]),
                    text(rows.getChildAt(i), android.R.id.text1));
            assertEquals(app().getString(R.string.multiplayer_module_score_template, shakes[order[i] - 1]),
                    text(rows.getChildAt(i), android.R.id.text2));
        }
        // The expected 4 is the mean 46 against the objective of 100 on the 10-point scale, with
        // 4.6 cut to 4.
        assertEquals(4, module.score);
        assertEquals(app().getString(R.string.module_score_template, 4), text(scores, R.id.big_score));

        scores.findViewById(R.id.fab_continue).performClick();
        // Runs the transaction posted by continue so the next module's screen is in place before
        // it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("level", ((ModuleFragment<?>) shownScreen(host)).moduleId);
    }

    /**
     * Shakes the device by the given score: two accelerometer readings, each moving x by half of
     * it (the contest adds a hundredth of the change), back to where it started.
     */
    private static void shake(int score) {
        // Only x changes between the two readings; y and z stay at -1, so the whole score comes
        // from x.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager manager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // For a score of 150, x goes from -1 to 7499 and back: two changes of 7500, and a
        // hundredth of each gives 75 + 75 = 150.
        for (float x : new float[]{-1 + score * 50, -1}) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, -1, -1}).build());
        }
    }

    /**
     * Moves the main looper's clock on by ms and runs every task that is due by then, such as
     * posted countdown steps and timeouts.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String text(View view, int id) {
        // Fails with a ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
