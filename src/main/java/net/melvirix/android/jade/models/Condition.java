package net.melvirix.android.jade.models;

/**
 * Passes when variable ("module.score" or "module.scorePercent") is within range. A null range
 * means 0 to Integer.MAX_VALUE, both bounds inclusive.
 */
public class Condition {
    public String variable;
    public Range range;

    public static class Range {
        public int min;
        public int max;
    }
}
