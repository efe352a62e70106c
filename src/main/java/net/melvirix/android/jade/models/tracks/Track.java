package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

/**
 * scenarios holds scenario ids. score is the score gathered on this track so far, of maxScore.
 */
public class Track {
    public String _id;
    public String name;
    public ArrayList<String> scenarios;
    public int score;
    public int maxScore;
}
