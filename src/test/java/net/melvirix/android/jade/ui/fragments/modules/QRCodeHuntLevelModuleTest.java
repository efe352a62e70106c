/*
 * Plays one full turn of the QR-code hunt level and checks the score from codes, from tilt and
 * from the edge. The test adds a shadow accelerometer, passes the player picker, and takes the
 * private model by reflection once the screen shows an instruction. It then adds a FrameProbe
 * actor to the model. Time advances only when the test moves the main looper or the system clock.
 * Because the game loop runs on its own thread, every read or write of model state here happens
 * while synchronized on the model, and settle waits for the loop to catch up before a tilt.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.qrcodeHuntLevel.MarbleActor;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelModel;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHuntLevelModuleTest extends ExperienceServiceTest {

    /**
     * A known code adds the reward once, a repeat or unknown code nothing; the marble rolls
     * with the tilt and, clamped at the edge, costs the penalty; the 60 s turn ends with the
     * score (9 of 60, times 15 points) and the next module.
     */
    @Test
    public void codesTiltAndEdgeScore() throws Exception {
        ScenarioActivity host = play();
        // The accelerometer is added before the level is shown, so that the level can find it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        MultiplayerModulePlayerFragment players = show(host, "level");
        // The level is reached through the picker; continue keeps the default player count.
        players.requireView().findViewById(R.id.fab_continue).performClick();
        QRCodeHuntLevelModuleFragment screen = (QRCodeHuntLevelModuleFragment) shownScreen(host);
        View view = screen.requireView();
        Field field = QRCodeHuntLevelModuleFragment.class.getDeclaredField("mModel");
        field.setAccessible(true);
        // A non-empty instruction means the model has been built off the main thread, so the
        // mModel field is read only after this wait.
        waitUntil(() -> text(view, R.id.instruction).length() > 0);
        QRCodeHuntLevelModel model = (QRCodeHuntLevelModel) field.get(screen);
        MarbleActor marble = (MarbleActor) model.actors.stream().filter(a -> a instanceof MarbleActor).findFirst().get();
        // The marble's starting position is kept as the centre for the distance checks below.
        Vector2D centre = Vector2D.get(marble.position);
        FrameProbe probe = new FrameProbe();
        synchronized (model) {
            // Adding the actor under the model's lock keeps the addition separate from the loop's
            // work on the actors.
            model.actors.add(probe);
        }

        view.findViewById(R.id.fab_start).performClick();
        // 3.1 s after the start button, the instruction is expected to show the play message.
        idle(3100);
        assertEquals(app().getString(R.string.level_message_play), text(view, R.id.instruction));
        scan(host, view, "JADE-1");
        // A known code adds 10 points.
        assertEquals(score(10), text(view, R.id.score));
        scan(host, view, "JADE-1");
        scan(host, view, "NOT-A-CODE");
        // Neither the repeated code nor the unknown one changed the score.
        assertEquals(score(10), text(view, R.id.score));

        // Near the turn's end, so that only one penalty falls in it.
        idle(58000);
        // Makes sure the loop has used up the 58 s just idled, so the tilt below acts only over
        // the next 500 ms.
        settle(model, probe);
        // Over 500 ms this tilt moves the marble by +50 in x and +25 in y: the x sign is reversed,
        // and each unit of tilt gives 50 here.
        tilt(sensors, accelerometer, -1, 0.5f);
        ShadowSystemClock.advanceBy(500, TimeUnit.MILLISECONDS);
        // The marble moves only once the loop thread runs a frame, so the test polls for the
        // change.
        waitUntil(() -> position(model, marble).x != centre.x);
        assertEquals(centre.x + 50, position(model, marble).x, 0.01);
        assertEquals(centre.y + 25, position(model, marble).y, 0.01);
        // The marble is still inside the edge, so no penalty is taken yet.
        assertEquals(score(10), text(view, R.id.score));

        // A tilt of −40 drives the marble to the edge, where it is clamped 120 from the centre and
        // the score drops from 10 to 9.
        tilt(sensors, accelerometer, -40, 0);
        ShadowSystemClock.advanceBy(500, TimeUnit.MILLISECONDS);
        waitUntil(() -> score(9).equals(text(view, R.id.score)));
        assertEquals(120, position(model, marble).distanceTo(centre), 0.01);

        // This idle reaches the end of the 60 s turn, when the final score is written.
        idle(6200);
        Module module = DataProvider.getModule("tour", "level");
        // 9 of 60 times 15 points gives 2.25, stored as 2 out of a maximum of 15.
        assertEquals(2, module.score);
        assertEquals(15, module.maxScore);
        assertEquals(app().getString(R.string.module_score_template, 2), text(view, R.id.big_score));
        // After 1.75 s more, the next module, silence, is shown.
        idle(1750);
        assertEquals("silence", ((ModuleFragment<?>) shownScreen(host)).moduleId);
    }

    /** Counts the game loop's frames in a row that found the clock where it was. */
    private static class FrameProbe extends Actor {
        /**
         * Written by the loop thread and read by the test, so both sides hold the model's lock.
         */
        int still;

        @Override
        public void update(float dt) {
            // dt 0 means the frame found the clock where the last frame left it; any elapsed time
            // resets the count.
            still = dt == 0 ? still + 1 : 0;
        }
    }

    /**
     * Waits until the frame loop, on its own thread, has caught up with the clock, which the
     * test alone moves.
     */
    private static void settle(QRCodeHuntLevelModel model, FrameProbe probe) {
        synchronized (model) {
            probe.still = 0;
        }
        waitUntil(() -> {
            synchronized (model) {
                // Two still frames in a row mean the loop has used up every clock advance made so
                // far.
                return probe.still >= 2;
            }
        });
    }

    /** The scan button asks the scanner app; its answer carries the code in SCAN_RESULT. */
    private static void scan(ScenarioActivity host, View view, String code) {
        view.findViewById(R.id.fab_scan).performClick();
        Intent scanner = shadowOf(host).getNextStartedActivity();
        // The scan button must start the zxing scanner's SCAN intent; the answer carries the code
        // in the SCAN_RESULT extra.
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(host).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // Runs the result handling that the delivered answer posts to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y) {
        // z is fixed at 9.8, gravity; only x and y vary between calls.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 9.8f}).build());
    }

    private static Vector2D position(QRCodeHuntLevelModel model, MarbleActor marble) {
        synchronized (model) {
            // The position is read under the model's lock so that it is not taken in the middle of
            // a frame.
            return Vector2D.get(marble.position);
        }
    }

    private static String score(int points) {
        return app().getString(R.string.multiplayer_module_solo_score_template, points);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
