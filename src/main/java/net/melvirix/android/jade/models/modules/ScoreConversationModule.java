package net.melvirix.android.jade.models.modules;

/**
 * scoreType "experience" or "track" shows that score; any other value shows the module's.
 */
public class ScoreConversationModule extends ConversationModule {
    public String scoreType;
}
