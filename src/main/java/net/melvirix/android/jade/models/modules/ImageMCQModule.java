package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

/**
 * answers holds the _id of each right image.
 */
public class ImageMCQModule extends Module {
    public int columns;
    public ArrayList<MCQImage> images = new ArrayList<>();
    public ArrayList<String> answers;
    public int points;
}
