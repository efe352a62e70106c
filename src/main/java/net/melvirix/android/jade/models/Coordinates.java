/*
 * Holds three floats, used both for 3D positions and for rotation angles.
 */
package net.melvirix.android.jade.models;

public class Coordinates {
    public float x;
    public float y;
    public float z;
}
