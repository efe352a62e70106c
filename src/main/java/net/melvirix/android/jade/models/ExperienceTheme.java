package net.melvirix.android.jade.models;

import java.util.Map;

/**
 * colors maps colour names to "#RRGGBB" or "#AARRGGBB"; assets maps asset names to resource ids.
 */
public class ExperienceTheme {
    public Map<String, String> colors;
    public Map<String, String> assets;
}
