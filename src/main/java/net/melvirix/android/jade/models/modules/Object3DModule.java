/*
 * Settings for showing one Object3D over a background colour, with rotateX and rotateY flags.
 */
package net.melvirix.android.jade.models.modules;

/**
 * backgroundColor is "#RRGGBB".
 */
public class Object3DModule extends Module {
    public String backgroundColor;
    public boolean rotateX;
    public boolean rotateY;
    public Object3D object;
}
