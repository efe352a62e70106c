package net.melvirix.android.jade.game.engine.actors;

import java.util.Random;

/**
 * The views move the whole scene by this actor's position. A shake jumps it to a random offset
 * within the magnitude, frequency times a second, the magnitude shrinking by the falloff factor at
 * each jump until it is under half a unit; then the position is back at (0, 0).
 */
public class CameraShake extends Actor {
    private static final float MIN_MAGNITUDE = 0.5f;

    private final Random random = new Random();
    private float frequency;
    private float magnitude;
    private float falloff;
    private float nextJump;

    public void shake(float frequency, float magnitude, float falloff) {
        this.frequency = frequency;
        this.magnitude = magnitude;
        this.falloff = falloff;
        nextJump = 0;
    }

    @Override
    public void update(float dtMs) {
        if (magnitude < MIN_MAGNITUDE) {
            position.set(0, 0);
            return;
        }
        nextJump -= dtMs;
        if (nextJump <= 0) {
            nextJump = 1000f / frequency;
            position.set((random.nextFloat() * 2 - 1) * magnitude, (random.nextFloat() * 2 - 1) * magnitude);
            magnitude *= falloff;
        }
    }
}
