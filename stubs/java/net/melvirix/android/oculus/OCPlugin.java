/*
 * Stand-in for the Oculus photosphere library's plugin base (net.melvirix.android.oculus): what
 * Oculus.addPlugin takes. It draws nothing.
 */
package net.melvirix.android.oculus;

/** Something placed in the sphere. */
public abstract class OCPlugin {

    /** Called by {@link Oculus#addPlugin} once the plugin is added, on the caller's thread. */
    protected void onAdded() {
    }
}
