package net.melvirix.android.jade.ui.easing;

/**
 * Moves from b to b + c at a constant rate.
 */
public class Linear implements Easing {

    @Override
    public double easeIn(double t, double b, double c, double d) {
        return c * t / d + b;
    }
}
