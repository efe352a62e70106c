/*
 * Read for both the photo and selfie types: sharing options and points.
 */
package net.melvirix.android.jade.models.modules;

public class PhotoModule extends Module {
    public boolean allowSharing;
    public String shareText;
    public int points;
}
