/*
 * Runs a tilt-steered marble level. It builds a camera shake, an arena and a marble from module
 * resources, falling back to bundled drawables. Each update advances tweens, updates every actor,
 * moves the marble by the tilt vector and clamps it to the arena's navigation circle. While
 * PLAYING, touching that rim costs the penalty and shows floating text, vibrates and shakes the
 * camera, with a repeat blocked until penaltyTimer has counted down again. Score and state are
 * broadcast on the EventBus, and the actors list is shared with the view that draws it.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.ActorTween;
import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.Interpolator;
import net.melvirix.android.jade.game.engine.TweenManager;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.engine.actors.CameraShake;
import net.melvirix.android.jade.game.engine.actors.TextActor;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

public class QRCodeHuntLevelModel {
    private static final String TAG = QRCodeHuntLevelModel.class.getSimpleName();

    public static final int WIDTH = 540;
    public static final int HEIGHT = 960;

    /**
     * Model-space width of the arena; every fractional radius is multiplied by it. With radii 0.4
     * and 0.1, the marble centre stays within (0.4-0.1)*400 = 120 of the arena centre.
     */
    private static final int ARENA_SIZE = 400;
    private static final int ARENA_BOTTOM_MARGIN = 25;
    private static final int PENALTY_DEFAULT = 1;
    /**
     * Displacement per update is tilt*delta*0.1 on each axis: tilt.x 2 and delta 16 move the
     * marble 3.2 units.
     */
    private static final float MARBLE_VELOCITY_SCALE = 0.1f;
    private static final long PENALTY_INTERVAL = 1000;
    private static final int VIBRATION_SMALL = 40;
    /**
     * ARGB colours, fully opaque, for the minus and plus point texts.
     */
    private static final int POINT_MINUS_TEXT_RGB = 0xffd61e1e;
    private static final int POINT_PLUS_TEXT_RGB = 0xff4dab1f;
    private static final float POINT_TEXT_ANIMATION_TIME = 1.6f;

    private static final float SHAKE_FREQUENCY = 33f;
    private static final float SHAKE_MAGNITUDE = 40f;

    private static final float SHAKE_FALLOFF = 0.9f;

    private static final float ARENA_DEFAULT_NAVZONE_RADIUS = 0.4f;
    private static final float MARBLE_DEFAULT_RADIUS = 0.1f;

    public Vector2D tilt;

    public List<Actor> actors;

    private QRCodeHuntLevelModule module;

    public CameraShake cameraShake;

    private ArenaActor arena;
    private MarbleActor marble;
    private int score;
    private EventBus eventBus;

    private int penalty = PENALTY_DEFAULT;

    /**
     * Lowered by delta on every marble update; a penalty is only charged once it is at or below 0,
     * and charging sets it back to PENALTY_INTERVAL.
     */
    private long penaltyTimer;
    private State state;
    private final Vibrator vibrator;
    private TweenManager tweenManager;
    private List<Actor> effects;


    public static enum State {
        INSTRUCTIONS, WAITING, PLAYING, GAME_OVER
    }

    private Context context;
    /**
     * Set by reset() and cleared at the start of update(), so update() can tell that a tween or
     * actor reset the level mid-frame and stop.
     */
    private boolean didReset;

    public QRCodeHuntLevelModel(Context context, QRCodeHuntLevelModule module) {
        this.context = context;
        this.module = module;
        this.tilt = Vector2D.get(0, 0);
        this.actors = new ArrayList<>();
        this.effects = new ArrayList<>();
        this.eventBus = EventBus.getInstance();
        // Built before createActors and reset, because reset() already broadcasts state and score.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        this.tweenManager = new TweenManager();

        // Without a module the penalty stays PENALTY_DEFAULT and createActors uses the default
        // radii and bundled images.
        if (module != null) {
            penalty = module.penalty;
        }

        createActors();

        reset();
    }

    public void createActors() {

        this.cameraShake = new CameraShake();
        actors.add(cameraShake);

        AnimatedSprite background = null;

        // If the background can't be resolved or downloaded, background stays null and the bundled
        // drawable below is used.
        if (module != null && !Strings.isNullOrEmpty(module.levelBackground)) {
            Resource arenaResource = DataProvider.getResource(module.levelBackground);
            String arenaUrl = ResourceLoader.getBestAvailableResource(context, arenaResource);
            File arenaImage = ResourceLoader.downloadFileSync(context, arenaUrl);
            if (arenaImage != null) {
                background = AnimatedSprite.fromFrames(new String[]{arenaImage.getAbsolutePath()});
            }

        }

        if (background == null) {
            background = AnimatedSprite.fromFrames(context.getResources(),
                    new int[]{R.drawable.qrcodehunt_level_background});
        }
        float radius = module != null ? module.navZoneRadius : ARENA_DEFAULT_NAVZONE_RADIUS;

        arena = new ArenaActor(background);
        // Sizes the arena so its scaled width equals ARENA_SIZE: a sprite 800 wide at scale 1
        // gives arena scale 0.5.
        arena.scale = ARENA_SIZE / background.getScaledWidth();
        arena.radius = radius;
        arena.position.set(WIDTH / 2, 735);
        arena.zIndex = 18;
        actors.add(arena);

        AnimatedSprite marbleSprite = null;

        if (module != null && !Strings.isNullOrEmpty(module.marble)) {
            // Any Throwable while loading the module's marble is logged, and the bundled marble is
            // used instead.
            try {
                Resource marbleResource = DataProvider.getResource(module.marble);
                String marbleUrl = ResourceLoader.getBestAvailableResource(context, marbleResource);
                if (marbleUrl != null) {
                    File marbleImage = ResourceLoader.downloadFileSync(context, marbleUrl);
                    if (marbleImage != null) {
                        marbleSprite = AnimatedSprite.fromFrames(new String[]{marbleImage.getAbsolutePath()});
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error loading marble", t);
            }
        }

        if (marbleSprite == null) marbleSprite = AnimatedSprite.fromFrames(context.getResources(), new int[]{R.drawable.qrcodehunt_level_marble});

        float marbleRadius = module != null ? module.marbleRadius : MARBLE_DEFAULT_RADIUS;
        marble = new MarbleActor(marbleSprite);
        marble.radius = marbleRadius;
        // Scales the marble so its width is its diameter in model units: radius 0.1 gives
        // 0.1*400*2 = 80, so a 160-wide sprite gets scale 0.5.
        marble.scale = (marbleRadius * ARENA_SIZE * 2) / marbleSprite.getScaledWidth();
        // The marble starts at the arena centre, well inside the clamp radius.
        marble.position.set(arena.position);
        marble.zIndex = 20;
        actors.add(marble);
    }

    public void reset() {

        // Drops pending point-text tweens before the text actors they drive are removed.
        tweenManager.removeAll();

        setState(State.WAITING);

        // Walks backwards so each removal can't shift entries not yet visited.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Actor actor = effects.get(i);
            actors.remove(actor);
            effects.remove(actor);
        }
        penaltyTimer = 0;

        score = 0;
        // Sends the zeroed score so listeners show 0 after every reset.
        eventBus.sendEvent(1, score);
        didReset = true;
    }

    public void addPoints(int points) {
        // A "+n" text at the centre of the model space, larger than the penalty text.
        addPointText(WIDTH / 2, HEIGHT / 2, String.format("+%d", points),
                POINT_PLUS_TEXT_RGB, 8f);

        newScore(score + points);
        shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
    }

    public void update(long delta) {
        // Cleared before the tweens run, so a reset() called from a tween or an actor during this
        // frame is seen below.
        didReset = false;

        tweenManager.update(delta);

        if (didReset) return;

        try {
            // Iterates backwards, so an actor removing itself during its update doesn't skip the
            // next one. An exception stops the rest of this loop but not the marble step.
            for (int i = actors.size() - 1; i >= 0; i--) {
                actors.get(i).update(delta);
                if (didReset) return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating actors", e);
        }
        try {
            updateMarble(delta);
        } catch (Exception e) {
            Log.e(TAG, "Error updating actors", e);
        }

        try {
            // Re-sorts after every update, so actors or zIndex values added during this frame are
            // ordered before the next draw.
            Collections.sort(actors);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred sorting actors", e);
        }
    }

    private void updateMarble(long delta) {
        penaltyTimer -= delta;
        marble.position.x = marble.position.x + (tilt.x * delta * MARBLE_VELOCITY_SCALE);
        marble.position.y = marble.position.y + (tilt.y * delta * MARBLE_VELOCITY_SCALE);
        // Clamps on any state, so the marble stays inside the circle even outside PLAYING.
        // Example: centre (270,735), limit 120, marble at (400,735) is pulled back to (390,735).
        if (marble.position.distanceTo(arena.position) >= (arena.radius - marble.radius) * ARENA_SIZE) {
            marble.position.set(nearestArenaNavPoint(marble.position, arena.position, (arena.radius - marble.radius) * ARENA_SIZE));
            // Re-syncs the sprite, since the actor update for this frame already ran at the old
            // position.
            marble.update(0);

            // Outside PLAYING, the rim only blocks the marble and costs nothing.
            if (state != State.PLAYING) return;

            if (penaltyTimer <= 0) {
                penaltyTimer = PENALTY_INTERVAL;
                // Math.abs makes the sign of the module penalty irrelevant: 3 and -3 both subtract
                // 3.
                addPointText(marble.position.x, marble.position.y, String.format("-%d", Math.abs(penalty)),
                        POINT_MINUS_TEXT_RGB, 5f);

                newScore(score - Math.abs(penalty));

                // Sends the buzzer sound resource on event code 8, alongside the vibration and
                // shake.
                eventBus.sendEvent(8, R.raw.penalty_buzzer);
                shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
            }
        }
    }

    // Projects the given point onto the circle of the given radius around the arena center.
    private Vector2D nearestArenaNavPoint(Vector2D from, Vector2D arenaCenter, float arenaNavRadius) {
        // Euclidean distance from the centre, used to turn the offset into a unit direction.
        double distanceFromArenaCenter = Math.sqrt(Math.pow(from.x - arenaCenter.x, 2f) + Math.pow(from.y - arenaCenter.y, 2f));

        // The unit direction times the radius, added to the centre: from (420,735) around
        // (270,735) with radius 120 gives (390,735).
        return Vector2D.get((float) (arenaCenter.x + ((from.x - arenaCenter.x) / distanceFromArenaCenter) * arenaNavRadius),
                (float) (arenaCenter.y + ((from.y - arenaCenter.y) / distanceFromArenaCenter) * arenaNavRadius));
    }

    /**
     * Places the text 30 left and 70 above the given point. Over POINT_TEXT_ANIMATION_TIME it
     * fades from 1 to 0 and rises a further 80. It is tracked in effects so reset() can clear it,
     * and removes itself from both lists when its tween finishes.
     */
    private void addPointText(float x, float y, String text, int rgb, float scale) {

        final TextActor pointTextActor = new TextActor(text);
        final float fromY = y - 70;
        pointTextActor.setColor(rgb);
        pointTextActor.setBold(true);
        pointTextActor.position.set(x - 30, y - 70);
        pointTextActor.scale = scale;
        pointTextActor.zIndex = 1000;
        actors.add(pointTextActor);
        effects.add(pointTextActor);

        ActorTween pointTextTween = new ActorTween(pointTextActor) {
            @Override
            protected void onFinish() {
                actors.remove(pointTextActor);
                effects.remove(pointTextActor);
            }
        }.withDuration(POINT_TEXT_ANIMATION_TIME).withAlpha(1, 0).toY(fromY - 80).withInterpolator(Interpolator.FAST_IN);

        tweenManager.add(pointTextTween);
    }

    private void newScore(int newScore) {
        score = newScore;
        eventBus.sendEvent(1, score);
    }

    private void shake(float magnitude, long buzzDuration) {
        // Always vibrates; the camera only shakes for a positive magnitude.
        vibrator.vibrate(buzzDuration);

        if (magnitude > 0) {
            cameraShake.shake(SHAKE_FREQUENCY, magnitude, SHAKE_FALLOFF);
        }
    }

    public void setState(State state) {
        this.state = state;
        // Every state change, including the WAITING set by reset(), is broadcast with event code
        // 7.
        eventBus.sendEvent(7, state);
    }
}
