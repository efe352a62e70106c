/*
 * Wraps an optional AnimatedSprite in an Actor for the rolling marble. On each update it mirrors
 * the actor's alpha, scale, position and hidden flag onto the sprite, and on each draw it renders
 * the sprite with its anchor at the frame centre. A null sprite is tolerated: update stops early,
 * draw logs and returns, and the scaled sizes are 0. Its debug outline uses half the scaled width,
 * so radius is not used when drawing; the level model reads radius as a fraction of the arena
 * size.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.actors.Actor;

public class MarbleActor extends Actor {
    private static final String TAG = MarbleActor.class.getSimpleName();
    private AnimatedSprite sprite;

    /**
     * A fraction of the arena size, used by the level model: 0.1 with an arena of 400 means a
     * marble 40 units in radius.
     */
    public float radius = 0.1f;

    private final Paint debugPaint;
    private final Paint collisionBoxDebugPaint;

    public MarbleActor(AnimatedSprite sprite) {
        this.sprite = sprite;

        // idle() runs before the anchor and paints are set; it only touches the sprite, so this
        // order is harmless.
        idle();
        if (this.sprite != null) this.sprite.setAnchor(this.sprite.frameWidth / 2, this.sprite.frameHeight / 2);

        debugPaint = new Paint();
        debugPaint.setColor(Color.RED);

        collisionBoxDebugPaint = new Paint();
        collisionBoxDebugPaint.setColor(Color.RED);
        collisionBoxDebugPaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    public void update(float dt) {
        super.update(dt);

        // The base actor update above still runs without a sprite; only the sprite sync is
        // skipped.
        if (sprite == null) return;

        sprite.update(dt);
        sprite.setAlpha(alpha);
        sprite.setScale(scale, scale);
        sprite.setPosition(position.x, position.y);
        sprite.setHidden(hidden);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (sprite == null) {
            Log.e(TAG, "No sprite");
            return;
        }
        if (hidden) return;

        sprite.draw(canvas);

        if (Debug.DRAW_COLLISION_BOXES) {
            // The outline is the sprite's half-width, which matches the marble's radius once the
            // model has scaled the sprite to its diameter.
            canvas.drawCircle(position.x, position.y, getScaledWidth() / 2, collisionBoxDebugPaint);
        }
        if (Debug.DRAW_POSITIONS) {
            canvas.drawCircle(position.x, position.y, 2F, debugPaint);
        }

    }

    public float getScaledWidth() {
        if (sprite == null) return 0;
        return sprite.frameWidth * scale;
    }

    public float getScaledHeight() {
        if (sprite == null) return 0;
        return sprite.frameHeight * scale;
    }

    /**
     * Puts the sprite on frame 0 and copies all actor properties onto it, including rotation,
     * which update leaves alone.
     */
    public void idle() {
        if (sprite == null) {
            Log.e(TAG, "Error: sprite not loaded.");
            return;
        }
        sprite.setFrameIndex(0);
        update(0);
        sprite.setAlpha(alpha);
        sprite.setScale(scale, scale);
        sprite.setRotation(rotation);
        sprite.setPosition(position.x, position.y);
        sprite.setHidden(hidden);
    }
}
