package net.melvirix.android.jade.models.modules;

/**
 * foreground is the resource id of the layer to scratch off. objective is the fraction to
 * scratch, e.g. 0.6.
 */
public class ScratchModule extends Module {
    public String foreground;
    public float objective;
    public int points;
}
