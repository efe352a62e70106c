package net.melvirix.android.jade.game.engine;

/**
 * Debug drawing switches for the actors: collision circles and position dots, drawn in red.
 */
public class Debug {
    public static final boolean DRAW_COLLISION_BOXES = false;
    public static final boolean DRAW_POSITIONS = false;
}
