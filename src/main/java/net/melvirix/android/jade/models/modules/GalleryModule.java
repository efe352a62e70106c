/*
 * A module showing a list of pictures, each with order, caption and credits.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class GalleryModule extends Module {
    public ArrayList<Picture> pictures;
}
