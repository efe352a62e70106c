package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;

/**
 * _id must not be null. picture is a resource id; an empty picture gives a text row.
 */
public class Choice {
    public String _id;
    public String label;
    public String picture;
    public ArrayList<Action> actions;
}
