package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Coordinates;

/**
 * cover and picture are resource ids. rotation holds pitch, roll and yaw in x, y and z;
 * orientation is taken off the pitch.
 */
public class DifferencesPhotosphereModule extends Module {
    public ArrayList<PhotosphereDifference> differences;
    public String cover;
    public String picture;
    public Coordinates rotation;
    public float orientation;
    public boolean displayLogo;
}
