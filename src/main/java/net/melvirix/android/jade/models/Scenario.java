/*
 * A named group of modules; DataProvider.getModule looks modules up by this _id.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;

import net.melvirix.android.jade.models.modules.Module;

public class Scenario {
    public String _id;
    public String name;
    public ArrayList<Module> modules;
}
