package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Canvas;

import net.melvirix.android.jade.game.engine.Vector2D;

/**
 * Something in the game's 540x960 space. update moves it by its velocity (units per second) for
 * the milliseconds given; the base draws nothing. Actors sort by zIndex, the higher on top.
 */
public class Actor implements Comparable<Actor> {
    public Vector2D position = Vector2D.get(0, 0);
    public Vector2D velocity = Vector2D.get(0, 0);
    public float scale = 1;
    public float alpha = 1;
    /**
     * In radians.
     */
    public float rotation = 0;
    public boolean hidden = false;
    public int zIndex = 0;

    public void update(float dtMs) {
        position.x += velocity.x * dtMs / 1000f;
        position.y += velocity.y * dtMs / 1000f;
    }

    public void draw(Canvas canvas) {
    }

    @Override
    public int compareTo(Actor other) {
        return Integer.compare(zIndex, other.zIndex);
    }
}
