package net.melvirix.android.jade.game.engine;

/**
 * Base of the tweens a TweenManager runs. The duration is in seconds; updates come in
 * milliseconds.
 */
public abstract class Tween {
    protected float duration;
    private float elapsed;

    /**
     * Advances the tween and applies its progress. Returns true once the duration has passed.
     */
    boolean update(float deltaMs) {
        elapsed += deltaMs / 1000f;
        float progress = duration > 0 ? Math.min(elapsed / duration, 1) : 1;
        apply(progress);
        return progress >= 1;
    }

    /**
     * Applies the progress, from 0 to 1. The base changes nothing.
     */
    protected void apply(float progress) {
    }

    /**
     * Called once, after the last update.
     */
    protected void onFinish() {
    }
}
