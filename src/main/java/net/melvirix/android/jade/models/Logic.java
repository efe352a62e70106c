package net.melvirix.android.jade.models;

import java.util.ArrayList;

/**
 * Actions to run when every condition passes. No conditions always passes.
 */
public class Logic {
    public ArrayList<Condition> conditions = new ArrayList<>();
    public ArrayList<Action> actions = new ArrayList<>();
}
