/*
 * A module whose content is its dialogs; ScoreConversationModule extends it with a scoreType.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class ConversationModule extends Module {
    public ArrayList<Dialog> dialogs;
}
