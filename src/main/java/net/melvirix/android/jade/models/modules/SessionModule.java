/*
 * Settings for a session module: whether to ask the player's name and email.
 */
package net.melvirix.android.jade.models.modules;

public class SessionModule extends Module {
    public boolean askForName;
    public boolean askForEmail;
}
