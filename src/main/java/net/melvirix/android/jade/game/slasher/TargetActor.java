package net.melvirix.android.jade.game.slasher;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.SpriteActor;

/**
 * A flying target. It can be slashed once: then it shows its slashed sprite (or keeps the normal
 * one when it has none). Either sprite may be null.
 */
public class TargetActor extends SpriteActor {
    public boolean slashed = false;
    public float gravity;
    public int points;
    public String[] sounds;

    private final AnimatedSprite slashedSprite;
    private final float radius;

    /**
     * radius is the hit distance from the position, in game units, before scale.
     */
    public TargetActor(AnimatedSprite normal, AnimatedSprite slashed, float radius) {
        super(normal, Vector2D.get(0, 0), Vector2D.get(0, 0));
        this.slashedSprite = slashed;
        this.radius = radius;
        anchorAtCentre(slashed);
    }

    public void slash() {
        slashed = true;
        if (slashedSprite != null) sprite = slashedSprite;
    }

    /**
     * True when the point is within radius * scale of the position and the target is not slashed
     * yet.
     */
    public boolean canBeSlashed(float x, float y) {
        return !slashed && Math.hypot(x - position.x, y - position.y) <= radius * scale;
    }
}
