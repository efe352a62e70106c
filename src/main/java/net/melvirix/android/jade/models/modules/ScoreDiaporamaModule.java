package net.melvirix.android.jade.models.modules;

/**
 * scoreType "experience" or "track" shows that score; any other value shows the module's.
 */
public class ScoreDiaporamaModule extends DiaporamaModule {
    public String scoreType;
}
