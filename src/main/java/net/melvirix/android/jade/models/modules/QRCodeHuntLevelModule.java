/*
 * Level settings for a MultiplayerModule: code strings, scoring numbers, two radii and two asset
 * strings, with a constructor that sets timeLimit to 15 and objective to 60 after the parent
 * constructor has run.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class QRCodeHuntLevelModule extends MultiplayerModule {
    public boolean testMode = false;
    public ArrayList<String> codes = new ArrayList<>();
    public int reward = 10;
    public int penalty = 1;
    public int points = 15;
    public float navZoneRadius = 0.4f;
    public float marbleRadius = 0.1f;
    public String levelBackground;
    public String marble;

    public QRCodeHuntLevelModule() {
        super();

        timeLimit = 15;
        objective = 60;
    }
}
