/*
 * Its builder methods set fields and return this so calls chain. Tween.update calls apply with the
 * progress in [0, 1], and apply writes alpha and y straight into the actor. With withAlpha(1, 0)
 * and FAST_IN, progress 0.5 eases to 0.25 and alpha becomes 0.75.
 */
package net.melvirix.android.jade.game.engine;

import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * Tweens an actor's alpha and/or its position.y over a duration in seconds, eased by an optional
 * interpolator (linear without one).
 */
public class ActorTween extends Tween {
    private final Actor actor;
    /**
     * Left null for linear progress.
     */
    private Interpolator interpolator;

    private boolean tweenAlpha;
    private float fromAlpha;
    private float toAlpha;

    private boolean tweenY;
    // Taken from the actor at the first update.
    private float fromY = Float.NaN;
    private float toY;

    public ActorTween(Actor actor) {
        this.actor = actor;
    }

    public ActorTween withDuration(float seconds) {
        duration = seconds;
        return this;
    }

    public ActorTween withAlpha(float from, float to) {
        tweenAlpha = true;
        fromAlpha = from;
        toAlpha = to;
        return this;
    }

    public ActorTween toY(float y) {
        tweenY = true;
        toY = y;
        return this;
    }

    public ActorTween withInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    @Override
    protected void apply(float progress) {
        float eased = interpolator != null ? interpolator.apply(progress) : progress;
        if (tweenAlpha) {
            actor.alpha = fromAlpha + (toAlpha - fromAlpha) * eased;
        }
        if (tweenY) {
            // The start y is captured on the first apply, so the rise begins where the actor is
            // when the tween first runs, not where it was when built.
            if (Float.isNaN(fromY)) fromY = actor.position.y;
            actor.position.y = fromY + (toY - fromY) * eased;
        }
    }
}
