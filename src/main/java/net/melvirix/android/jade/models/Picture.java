package net.melvirix.android.jade.models;

/**
 * file is a resource id. time is in milliseconds; a negative time means untimed.
 */
public class Picture {
    public int order;
    public long time;
    public String file;
    public String caption;
    public String credits;
}
