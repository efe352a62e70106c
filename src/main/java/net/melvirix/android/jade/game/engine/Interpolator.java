package net.melvirix.android.jade.game.engine;

/**
 * Maps a tween's progress t in [0, 1] to the eased progress, also in [0, 1].
 */
public interface Interpolator {
    /**
     * Quadratic ease-in, t * t: the change starts slowly and ends fast, so a fading text stays
     * readable for most of its rise.
     */
    Interpolator FAST_IN = t -> t * t;

    float apply(float t);
}
