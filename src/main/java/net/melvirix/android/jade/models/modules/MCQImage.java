package net.melvirix.android.jade.models.modules;

/**
 * picture is a resource id. ticked is the player's mark, false at start.
 */
public class MCQImage {
    public String _id;
    public String picture;
    public String caption;
    public boolean ticked;
}
