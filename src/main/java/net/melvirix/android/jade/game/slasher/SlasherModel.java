/*
 * Runs a slashing game in a fixed 540x960 world. touch maps pointer events into world coordinates
 * and moves the slasher. update advances tweens, actors and target gravity, then checks the
 * slasher against targets, tops targets up and sorts the actor list. actors holds everything
 * SlasherView draws, while targets and effects track subsets of it so they can be removed
 * together. Score, state and sound changes go out through the EventBus as events 1, 7 and 8.
 */
package net.melvirix.android.jade.game.slasher;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.melvirix.android.jade.game.engine.ActorTween;
import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.EmptyTween;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.Interpolator;
import net.melvirix.android.jade.game.engine.TweenManager;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.engine.actors.CameraShake;
import net.melvirix.android.jade.game.engine.actors.SpriteActor;
import net.melvirix.android.jade.game.engine.actors.TextActor;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.SlasherEntity;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.util.DistributedRandomNumberGenerator;

public class SlasherModel {

	public static final int WIDTH = 540;
	public static final int HEIGHT = 960;

	public static final float ENTITY_SCALE = 0.025f;
	private static final String TAG = SlasherModel.class.getSimpleName();
	private static final float SHAKE_FALLOFF = 0.9f;
	private static final float SHAKE_FREQUENCY = 33f;
	private static final float SHAKE_MAGNITUDE = 10;
	private static final int VIBRATION_SMALL = 40;
	private static final float SLASHED_ANIMATION_TIME = 1.6f;
	private static final float POINT_TEXT_ANIMATION_TIME = 1.6f;
	private static final int POINT_PLUS_TEXT_RGB = 0xff4dab1f;
	private static final int POINT_MINUS_TEXT_RGB = 0xffd61e1e;

    /**
     * Spawned targets; each one is also in actors, and missTarget removes it from both.
     */
    public List<TargetActor> targets;
	private SlasherModule module;
	private EventBus eventBus;
	private SlasherActor slasher;
	private Context context;
	/**
	 * Spawn spot used last; addTarget rerolls until it differs, and -1 after reset allows any
	 * spot.
	 */
	private int lastSpot = -1;
	private Random random = new Random();
	private State state;
	private int score;
	public List<Actor> actors;
	/**
	 * Floating point texts; each one is also in actors, so reset can remove them early.
	 */
	private List<Actor> effects;
	private TweenManager tweenManager;
	private DistributedRandomNumberGenerator numGenerator;
	public CameraShake cameraShake;
	private final Vibrator vibrator;
	private boolean slashing;
	/**
	 * Set by reset. update clears it first and checks it after each step, so a reset triggered
	 * from a tween or an actor stops the rest of that frame.
	 */
	private boolean didReset;

	public SlasherModel(Context context, SlasherModule module) {
		this.context = context;
		this.module = module;
        actors = new ArrayList<Actor>();
        effects = new ArrayList<Actor>();
        targets = new ArrayList<TargetActor>();
		eventBus = EventBus.getInstance();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		tweenManager = new TweenManager();
		numGenerator = new DistributedRandomNumberGenerator();

		// Entity i is registered with its probability as weight, so the generator's result indexes
		// module.entities directly.
		if (module != null && module.entities != null) {
			for (int i = 0; i < module.entities.size(); i++) {
				numGenerator.addNumber(i, module.entities.get(i).probability);
			}
		}

		// Actors must exist before reset, which clears targets and effects but keeps the camera
		// shake and the slasher.
		createActors();

		reset();
	}

	public void createActors() {
		cameraShake = new CameraShake();
		actors.add(cameraShake);

		slasher = new SlasherActor(10);
		actors.add(slasher);
	}

	public void reset() {
		// Tweens are dropped first so that pending onFinish callbacks (missTarget, point-text
		// removal) cannot fire on cleared state.
		tweenManager.removeAll();
		setState(State.WAITING);

		// Get rid of all effect actors
		for (int i = effects.size() - 1; i >= 0; i--) {
			Actor actor = effects.get(i);
			actors.remove(actor);
			effects.remove(actor);
		}

		resetTargets();
		lastSpot = -1;
		score = 0;
		// Event 1: score changed
		eventBus.sendEvent(1, 0);

		didReset = true;
	}

    public void resetTargets() {
        for (int i = targets.size() - 1; i >= 0; i--) {
            TargetActor actor = targets.get(i);
            actors.remove(actor);
            targets.remove(actor);
        }
    }

    /**
     * elapsed goes unchanged, as a float, to tweens and actors, and updateTarget divides it by
     * 1000 to get seconds.
     */
    public void update(long elapsed) {

		// Reset.
		didReset = false;
		float timeSinceLastUpdate = elapsed;

		tweenManager.update(timeSinceLastUpdate);

        if (didReset) return;

		try {
			// Iterates backwards so that removals during an update do not skip entries, and
			// additions at the end are not visited this frame.
			for (int i = actors.size() - 1; i >= 0; i--) {
				actors.get(i).update(timeSinceLastUpdate);
                if (didReset) return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error updating actors", e);
		}

		try {
			for (int i = targets.size() - 1; i >= 0; i--) {
				updateTarget(targets.get(i), elapsed);
                if (didReset) return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error updating actors", e);
		}

		// Hits are tested only while a finger is down and the game is playing.
		if (state == State.PLAYING && slashing) {
            checkSlash();
		}

        // Calls addTarget 6 - size times when fewer than six targets exist; for example, 4 targets
        // gives i = 3 and 4, which is two calls. Each call may still add nothing.
        for (int i = targets.size() - 1; i < 5; i++) {
            addTarget();
        }

		try {
			// Re-sorted every frame because targets and texts are appended in spawn order;
			// SlasherView draws in list order.
			Collections.sort(actors);
        } catch (Exception e) {
			Log.e(TAG, "Error occurred sorting actors", e);
		}
    }

    private void updateTarget(TargetActor target, long elapsed) {
        // Update target physics.
        if (target.slashed) {
            return;
        }

        // Remove the target if we miss.
        if (target.position.y < 0 || target.position.y > HEIGHT || target.position.x < 0 || target.position.x > WIDTH) {
            // Spawn points lie exactly on the edges, which pass these strict comparisons; only
            // leaving the world counts as a miss, and a replacement is spawned.
            missTarget(target);
        }

        // Gravity.
        float seconds = elapsed / 1000.0f;
        // For example, gravity 2 over a 16 ms frame adds 2 * 100 * 0.016 = 3.2 to the downward
        // velocity.
        target.velocity.y += target.gravity * 100.0f * seconds;
    }

    public void touch(View view, MotionEvent event) {
        if (state != State.PLAYING) return;
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // Turn this into a more universal game coordinate.
        float x = event.getX(index) / view.getMeasuredWidth() * WIDTH;
        float y = event.getY(index) / view.getMeasuredHeight() * HEIGHT;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "Touch at: " + x + ", " + y);
                if (slasher != null) {
                    slashing = true;
                    slasher.position.set(x, y);
                    // Only a new press clears the trail; moves extend it.
                    if (action == MotionEvent.ACTION_DOWN) slasher.clearStreak();
                    slasher.hidden = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Hiding waits 0.15 for a short linger of the trail. Other actions, such as
                // cancel, are ignored and leave slashing as it was.
                tweenManager.add(new EmptyTween(0.15f) {
                    @Override
                    protected void onFinish() {
                        if (slasher != null) slasher.hidden = true;
                    }
                });
                slashing = false;
                break;
        }
    }

	/**
	 * Runs every frame while slashing, so every target the slasher is over at that moment is
	 * processed.
	 */
	private void checkSlash() {
        List<TargetActor> slashedTargets = getSlashedTargets();

		if (slashedTargets != null && slashedTargets.size() > 0) {
			// It gets a little complex here.
            // Some actions need to be done for each target, and some reused.
			// We also need to update the score, so we shall.

			for (int i = 0; i < slashedTargets.size(); i++) {
                // Final so the tween callback below can capture it.
                final TargetActor target = slashedTargets.get(i);

                // Change the sprite to the slashed variety.
                target.slash();
                // Make the target fall off the page.
                target.velocity.set(0, target.gravity * 4 * 100);

                // After the fade of SLASHED_ANIMATION_TIME, missTarget removes the target and
                // spawns a replacement.
                ActorTween tween = new ActorTween(target) {
                    @Override
                    protected void onFinish() {
                        missTarget(target);
                    }
                };
                tweenManager.add(tween.withDuration(SLASHED_ANIMATION_TIME)
                        .withAlpha(1, 0)
                        .withInterpolator(Interpolator.FAST_IN));

				// Show various animations and text if you get points.
				if (target.points != 0) {
					if (target.points > 0) {
						addPointText(target.position.x, target.position.y, String.format("+%d", target.points), POINT_PLUS_TEXT_RGB);
					} else {
						addPointText(target.position.x, target.position.y, String.format("-%d", Math.abs(target.points)), POINT_MINUS_TEXT_RGB);
					}
				}

				// The score never drops below zero: a score of 3 with -5 points gives max(-2, 0) =
				// 0.
				newScore(Math.max(score + target.points, 0));

				// Play sounds if necessary.
				if (target.sounds != null && target.sounds.length > 0) {
					int soundIndex = random.nextInt(target.sounds.length);
					// Event 8: sound feedback
					eventBus.sendEvent(8, target.sounds[soundIndex]);
				}
			}

			// Finally, shake the screen if necessary.
			shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
		}
	}

    /**
     * Hits are gathered into a separate list so that slashing them cannot change targets while it
     * is being scanned.
     */
    private List<TargetActor> getSlashedTargets() {
        List<TargetActor> result = new ArrayList<TargetActor>();

        if (targets == null) return result;

        synchronized (targets) {
            for (int t = 0; t < targets.size(); t++) {
                TargetActor target = targets.get(t);
                if (target.canBeSlashed(slasher.position.x, slasher.position.y)) {
                    result.add(target);
                }
            }
        }

		return result;
	}

	private void addTarget() {
		// First set up our random vars.
		int entityIndex = numGenerator.getDistributedRandomNumber();
		// The spot is drawn before the entity checks below, so lastSpot advances even when nothing
		// gets spawned.
		int spot = random.nextInt(5);

		while (spot == lastSpot) {
			spot = random.nextInt(5);
		}

		lastSpot = spot;

		if (module.entities == null || module.entities.size() == 0) return;

		// Next, select a corresponding entity (distrib. order).
		SlasherEntity entity;

		if (module.entities.size() > entityIndex) {
			entity = module.entities.get(entityIndex);
		} else {
			entity = null;
		}

		if (entity == null) return;

		// Now, create a few sprites and a target using that entity.
		int frameCount = entity.normalFrames.length;
		// Frames whose resource file is not found stay null in this array.
		String[] normFrames = new String[frameCount];

		for (int f = 0; f < frameCount; f++) {
			String resId = entity.normalFrames[f];
			Resource resource = DataProvider.getResource(resId);
			File resFile = ResourceLoader.getBestAvailableResourceFile(context, resource);
			if (resFile != null) {
				normFrames[f] = resFile.getAbsolutePath();
			}
		}

		frameCount = entity.slashedFrames.length;
		String[] slashFrames = new String[frameCount];

		for (int f = 0; f < frameCount; f++) {
			String resId = entity.slashedFrames[f];
			Resource resource = DataProvider.getResource(resId);
			File resFile = ResourceLoader.getBestAvailableResourceFile(context, resource);
			if (resFile != null) {
				slashFrames[f] = resFile.getAbsolutePath();
			}
		}

		AnimatedSprite sprite = null;
		AnimatedSprite slashSprite = null;

		try {
			sprite = spriteWithFrames(normFrames);
		} catch (Exception e) {
			Log.e(TAG, "Error creating target sprite", e);
		}

		try {
			slashSprite = spriteWithFrames(slashFrames);
		} catch (Exception e) {
			Log.e(TAG, "Error creating target slashed sprite", e);
        }

		if (sprite != null) sprite.setFPS(entity.fps);
		if (slashSprite != null) slashSprite.setFPS(entity.fps);

		// Fixed hit radius of about 113.8 (the square root of 12960), the same for every entity.
		float radius = (float)Math.sqrt(180 * 72);
		TargetActor target = new TargetActor(sprite, slashSprite, radius);
		target.points = entity.points;
		target.gravity = entity.gravity;
		target.sounds = entity.sounds;
		target.scale = entity.scale;
		target.zIndex = 20;
		// Default launch angle between 1.25 and 1.75 times pi, which points upward because screen
		// y grows downward. Spot 2 keeps this angle and sets no position.
		float angle = (((random.nextFloat() * 0.5f) + 1.25f) * (float)Math.PI);

		// Next, choose a spot to start out, along with a speed, and set it up.
		switch (spot) {
			// Bottom centre, launched upward within a quarter turn either side of straight up.
			case 0:
				target.position.set(270, HEIGHT);
				angle = (((random.nextFloat() * 0.5f) - 0.75f) * (float)Math.PI);
				break;
			// Left edge, middle height, launched rightward from slightly up (-0.15 pi) to downward
			// (0.45 pi).
			case 1:
				target.position.set(0, 480);
				angle = (((random.nextFloat() * 0.6f) - 0.15f) * (float)Math.PI);
				break;
			case 2:
				break;
			// Right edge, middle height, launched leftward between 0.65 and 1.25 pi.
			case 3:
				target.position.set(WIDTH, 480);
				angle = ((0.65f + (random.nextFloat() * 0.6f)) * (float)Math.PI);
				break;
			// Bottom-left corner, launched up and to the right between -0.45 and -0.05 pi.
			case 4:
				target.position.set(0, HEIGHT);
				angle = ((-0.45f + (random.nextFloat() * 0.4f)) * (float)Math.PI);
				break;
			case 5:
				target.position.set(WIDTH, HEIGHT);
				angle = ((1.05f + (random.nextFloat() * 0.4f)) * (float)Math.PI);
				break;
		}

		// Finally, choose a rotation to apply.
		if (entity.rotation == -1) {
			target.rotation = angle + (float)Math.PI / 2;
		} else {
			target.rotation = (float)Math.toRadians(entity.rotation);
		}

		// Make sure we set the velocity AFTER we set the angle!
		target.velocity.set(entity.speed * (float) Math.cos(angle), entity.speed * (float) Math.sin(angle));
		target.hidden = false;
		actors.add(target);
		targets.add(target);
	}

	/**
	 * The text starts 70 units above and 30 to the left of the hit. It rises another 80 while
	 * fading, and its zIndex of 1000 keeps it above targets at 20.
	 */
	private void addPointText(float x, float y, String pointString, int rgb) {
		final TextActor pointTextActor = new TextActor(pointString);
		final float fromY = y - 70;
		pointTextActor.setColor(rgb);
		pointTextActor.setBold(true);
		pointTextActor.position.set(x - 30, fromY);
		pointTextActor.scale = 5.0f;
		pointTextActor.zIndex = 1000;
        actors.add(pointTextActor);
		effects.add(pointTextActor);

		ActorTween tween = new ActorTween(pointTextActor) {
            @Override
            protected void onFinish() {
				// Removal from both lists on finish; reset clears any texts still showing through
				// effects.
				actors.remove(pointTextActor);
                effects.remove(pointTextActor);
            }
        };
        tweenManager.add(tween.withDuration(POINT_TEXT_ANIMATION_TIME)
				.withAlpha(1, 0)
				.toY(fromY - 80)
				.withInterpolator(Interpolator.FAST_IN));
	}

	/**
	 * Removing and respawning in one step keeps the target count steady between update's top-ups.
	 */
	private void missTarget(TargetActor target) {
        actors.remove(target);
        targets.remove(target);
        addTarget();
    }

	private void newScore(int newScore) {
		score = newScore;
		// Event 1: score changed
		eventBus.sendEvent(1, score);
	}

	private SpriteActor actorWithFrames(String[] frames) {
		return new SpriteActor(spriteWithFrames(frames), Vector2D.get(0, 0), Vector2D.get(0, 0));
	}

	private AnimatedSprite spriteWithFrames(String[] frames, int fps) {
		AnimatedSprite sprite = spriteWithFrames(frames);
		sprite.setFPS(fps);
		return sprite;
	}

	private AnimatedSprite spriteWithFrames(String[] frames) {
		return AnimatedSprite.fromFrames(frames);
	}

	private void shake(float magnitude, long buzzDuration) {
		// The buzz duration is in milliseconds; the camera only shakes when magnitude is positive.
		vibrator.vibrate(buzzDuration);

		if (magnitude > 0) {
			cameraShake.shake(SHAKE_FREQUENCY, magnitude, SHAKE_FALLOFF);
		}
	}

	/**
	 * touch and checkSlash act only after the state is set to PLAYING; reset puts the game back to
	 * WAITING.
	 */
	public void setState(State newState) {
		state = newState;
		// Event 7: state changed
		eventBus.sendEvent(7, newState);
	}

	public static enum State {
		INSTRUCTIONS,
		WAITING,
		PLAYING,
		GAME_OVER
	}
}
