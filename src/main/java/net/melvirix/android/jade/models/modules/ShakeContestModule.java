/*
 * A MultiplayerModule with a points value, read for the shake contest type.
 */
package net.melvirix.android.jade.models.modules;

public class ShakeContestModule extends MultiplayerModule {
    public int points;
}
