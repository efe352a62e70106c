package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

/**
 * picture is a resource id.
 */
public class DifferencesModule extends Module {
    public ArrayList<Difference> differences;
    public String picture;
}
