package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

/**
 * sound is a resource id; text is markdown.
 */
public class DiaporamaModule extends Module {
    public ArrayList<Picture> pictures;
    public String sound;
    public boolean autoplay;
    public String text;
}
