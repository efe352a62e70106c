package net.melvirix.android.jade.ui.fragments.modules;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.melvirix.android.jade.ExperienceServiceTest;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.slasher.SlasherModel;
import net.melvirix.android.jade.game.slasher.TargetActor;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlasherModuleTest extends ExperienceServiceTest {

    /**
     * A touch on a target slashes it (and any other within reach) for their points; held
     * there or touched again, slashed targets score nothing more.
     */
    @Test
    public void touchSlashesTargetsOnce() throws Exception {
        ScenarioActivity host = play();
        MultiplayerModulePlayerFragment players = show(host, "slasher");
        players.requireView().findViewById(R.id.fab_continue).performClick();
        SlasherModuleFragment screen = (SlasherModuleFragment) shownScreen(host);
        View view = screen.requireView();
        waitUntil(() -> text(view, R.id.instruction).length() > 0);
        Field field = SlasherModuleFragment.class.getDeclaredField("mModel");
        field.setAccessible(true);
        SlasherModel model = (SlasherModel) field.get(screen);

        FrameProbe probe = new FrameProbe();
        synchronized (model) {
            model.actors.add(probe);
        }

        view.findViewById(R.id.fab_start).performClick();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(app().getString(R.string.slasher_message_play), text(view, R.id.instruction));
        // The clock now stands still, so the targets do too once the frame loop has caught up.
        settle(model, probe);

        View game = view.findViewById(R.id.game_view);
        assertTrue(game.getWidth() > 0);
        TargetActor target;
        synchronized (model) {
            target = model.targets.get(0);
            touch(game, MotionEvent.ACTION_DOWN, target.position.x, target.position.y);
        }
        waitUntil(() -> {
            synchronized (model) {
                return target.slashed;
            }
        });
        int points = 0;
        synchronized (model) {
            for (TargetActor t : model.targets) {
                if (t.slashed) points += t.points;
            }
            touch(game, MotionEvent.ACTION_DOWN, target.position.x, target.position.y);
        }
        assertTrue(points > 0);
        settle(model, probe);
        assertEquals(app().getString(R.string.multiplayer_module_solo_score_template, points), text(view, R.id.score));

        touch(game, MotionEvent.ACTION_UP, target.position.x, target.position.y);
        host.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
    }

    /** Counts the game loop's frames in a row that found the clock where it was. */
    private static class FrameProbe extends Actor {
        int still;

        @Override
        public void update(float dt) {
            still = dt == 0 ? still + 1 : 0;
        }
    }

    /**
     * Waits until the frame loop, on its own thread, has run twice more, the clock (which the
     * test alone moves) standing still.
     */
    private static void settle(SlasherModel model, FrameProbe probe) {
        synchronized (model) {
            probe.still = 0;
        }
        waitUntil(() -> {
            synchronized (model) {
                return probe.still >= 2;
            }
        });
    }

    /** A touch at a point in game units, which the model maps from the view's size. */
    private static void touch(View game, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                x / SlasherModel.WIDTH * game.getMeasuredWidth(), y / SlasherModel.HEIGHT * game.getMeasuredHeight(), 0);
        game.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
