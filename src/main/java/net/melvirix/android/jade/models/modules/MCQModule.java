/*
 * A multiple-choice question: the propositions offered, the right ones in answers, and its points.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

/**
 * answers holds the right propositions.
 */
public class MCQModule extends Module {
    public ArrayList<String> propositions = new ArrayList<>();
    public ArrayList<String> answers = new ArrayList<>();
    public int points;
}
