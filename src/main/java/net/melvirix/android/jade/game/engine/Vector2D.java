package net.melvirix.android.jade.game.engine;

/**
 * A mutable 2D point or vector in game units. get() always returns a new instance, so callers may
 * keep and change what they receive.
 */
public class Vector2D {
    public float x;
    public float y;

    private Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2D get(float x, float y) {
        return new Vector2D(x, y);
    }

    public static Vector2D get(Vector2D other) {
        return new Vector2D(other.x, other.y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vector2D other) {
        set(other.x, other.y);
    }

    public float distanceTo(Vector2D other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }
}
