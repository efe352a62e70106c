/*
 * Stand-in for the Oculus photosphere library's view builder (net.melvirix.android.oculus): the
 * settings of an OCView.
 */
package net.melvirix.android.oculus.models;

import android.view.View;

public class OCViewBuilder {
    public View view;
    /** The size the view is laid out at, in pixels. */
    public int widthPx;
    public int heightPx;
    /** The size of the quad in the sphere. */
    public float width;
    public float height;
    public String tag;
    public OCPosition position;

    private OCViewBuilder() {
    }

    public static OCViewBuilder create() {
        return new OCViewBuilder();
    }

    public OCViewBuilder provider(View view, int widthPx, int heightPx) {
        this.view = view;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        return this;
    }

    public OCViewBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    public OCViewBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public OCViewBuilder position(OCPosition position) {
        this.position = position;
        return this;
    }
}
