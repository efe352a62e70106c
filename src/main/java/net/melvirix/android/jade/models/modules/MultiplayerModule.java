package net.melvirix.android.jade.models.modules;

/**
 * A game played in turns by one or more players. objective is the raw game score that counts as
 * a perfect result. timeLimit (seconds) and objective have defaults for when the experience
 * leaves them out.
 */
public class MultiplayerModule extends Module {
    public int objective = 100;
    public boolean multiplayer;

    public MultiplayerModule() {
        timeLimit = 30;
    }
}
