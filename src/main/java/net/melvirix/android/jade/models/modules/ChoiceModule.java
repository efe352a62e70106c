package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

/**
 * defaultChoice is the _id of the choice taken when none is picked.
 */
public class ChoiceModule extends Module {
    public ArrayList<Choice> choices = new ArrayList<>();
    public boolean askForConfirmation;
    public String defaultChoice;
}
