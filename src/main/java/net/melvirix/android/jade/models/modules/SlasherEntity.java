package net.melvirix.android.jade.models.modules;

/**
 * One kind of slasher target. Frames and sounds are resource ids.
 */
public class SlasherEntity {
    /**
     * Weight of this kind among the module's entities when a target is spawned.
     */
    public double probability;
    public String[] normalFrames;
    public String[] slashedFrames;
    public int fps;
    /**
     * Added to the score when slashed; may be negative.
     */
    public int points;
    public float gravity;
    public String[] sounds;
    public float scale = 1;
    /**
     * In degrees; -1 turns the target along its direction of travel.
     */
    public float rotation;
    /**
     * In game units per second.
     */
    public float speed;
}
