package net.melvirix.android.jade.models.modules;

import net.melvirix.android.jade.models.Action;

/**
 * icon is a resource id. Without an action the button stays hidden.
 */
public class ModuleToolButton {
    public String icon;
    public Action action;
}
