/*
 * Stand-in for the Oculus photosphere library's hotspot builder (net.melvirix.android.oculus): the
 * settings of an OCSimpleHotspot.
 */
package net.melvirix.android.oculus.models;

import android.content.Context;
import android.net.Uri;

import net.melvirix.android.oculus.Oculus;

/**
 * Collects a hotspot's image loader, image uri, size, tag and position through chained setters,
 * each of which stores its value and returns this builder.
 */
public class OCHotspotBuilder {
    public final Oculus.IImageLoadProvider imageLoadProvider;
    /** The image, as an android.resource:// uri. */
    public Uri uri;
    public float width;
    public float height;
    public String tag;
    public OCPosition position;

    private OCHotspotBuilder(Oculus.IImageLoadProvider imageLoadProvider) {
        this.imageLoadProvider = imageLoadProvider;
    }

    public static OCHotspotBuilder create(Oculus.IImageLoadProvider imageLoadProvider) {
        return new OCHotspotBuilder(imageLoadProvider);
    }

    public OCHotspotBuilder provider(Context context, int resId) {
        uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
        return this;
    }

    public OCHotspotBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public OCHotspotBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    public OCHotspotBuilder position(OCPosition position) {
        this.position = position;
        return this;
    }
}
