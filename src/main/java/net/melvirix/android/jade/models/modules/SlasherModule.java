package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

/**
 * The slasher game: the kinds of targets that fly across the screen.
 */
public class SlasherModule extends MultiplayerModule {
    public ArrayList<SlasherEntity> entities;
}
