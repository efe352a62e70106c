package net.melvirix.android.jade.ui.easing;

/**
 * An easing curve in the usual form: t is the time so far, b the start value, c the change of
 * value and d the duration (t and d in the same unit).
 */
public interface Easing {

    double easeIn(double t, double b, double c, double d);
}
