package net.melvirix.android.jade.models;

/**
 * Something a module asks the host to do. "play_sound" plays sound (a resource id) at once;
 * "load_module" shows the module whose _id is in module.
 */
public class Action {
    public String type;
    /**
     * May be empty, never null unless set so.
     */
    public String sound = "";
    public String module;
}
