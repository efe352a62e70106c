package net.melvirix.android.jade.models.modules;

import net.melvirix.android.jade.models.Coordinates;

/**
 * model is the resource id of a zip archive holding the 3D model.
 */
public class Object3D {
    public String model;
    public String credits;
    public Coordinates position;
    public Coordinates rotation;
    public float scale;
}
