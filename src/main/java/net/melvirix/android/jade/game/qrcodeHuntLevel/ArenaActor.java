/*
 * Wraps an optional AnimatedSprite in an Actor. On each update it copies the actor's alpha, scale,
 * position and hidden flag onto the sprite, and on each draw it renders the sprite with its anchor
 * at the frame centre. A null sprite is tolerated: update stops early, draw logs and returns, and
 * both scaled sizes are 0. With the debug flags on, draw also outlines a circle whose radius is
 * the fractional radius times the scaled width, and marks the position with a small dot.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.actors.Actor;

public class ArenaActor extends Actor {
    private static final String TAG = ArenaActor.class.getSimpleName();
    private AnimatedSprite sprite;

    /**
     * A fraction of the scaled sprite width, not pixels: 0.4 on a sprite scaled to 400 wide gives
     * a 160-pixel debug circle.
     */
    public float radius = 0.4f;

    private final Paint debugPaint;
    private final Paint collisionBoxDebugPaint;

    public ArenaActor(AnimatedSprite sprite) {
        this.sprite = sprite;

        // idle() runs before the anchor and paints are set; this works because idle and update
        // never touch the paints.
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

        // The actor's own update still runs above even when there is no sprite to sync.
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
            // Uses the fractional radius, so the outline follows the arena's navigation radius
            // rather than the sprite edge.
            canvas.drawCircle(position.x, position.y, radius * getScaledWidth(), collisionBoxDebugPaint);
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
     * Resets the sprite to frame 0 and pushes every actor property onto it, including rotation,
     * which update does not copy.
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
