/*
 * update first moves the actor, then copies its alpha, scale, rotation, position and hidden flag
 * into the sprite. So draw shows the state from the last update, and a change made after update
 * appears only at the next frame.
 */
package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Canvas;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.Vector2D;

/**
 * An actor drawn as a sprite anchored at its centre. The sprite may be null: then nothing is
 * drawn.
 */
public class SpriteActor extends Actor {
    protected AnimatedSprite sprite;

    public SpriteActor(AnimatedSprite sprite, Vector2D position, Vector2D velocity) {
        this.sprite = sprite;
        // Copies the given values into this actor's own vectors, so later changes to the arguments
        // do not move the actor.
        this.position.set(position);
        this.velocity.set(velocity);
        anchorAtCentre(sprite);
    }

    protected static void anchorAtCentre(AnimatedSprite sprite) {
        // A 64x32 frame is anchored at (32, 16), so position marks the frame centre and scale and
        // rotation turn around it.
        if (sprite != null) sprite.setAnchor(sprite.frameWidth / 2f, sprite.frameHeight / 2f);
    }

    @Override
    public void update(float dtMs) {
        super.update(dtMs);
        if (sprite == null) return;
        sprite.update(dtMs);
        sprite.setAlpha(alpha);
        sprite.setScale(scale, scale);
        sprite.setRotation(rotation);
        sprite.setPosition(position.x, position.y);
        sprite.setHidden(hidden);
    }

    @Override
    public void draw(Canvas canvas) {
        if (sprite != null) sprite.draw(canvas);
    }
}
