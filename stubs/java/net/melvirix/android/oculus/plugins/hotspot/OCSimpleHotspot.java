/*
 * Stand-in for the Oculus photosphere library's image hotspot (net.melvirix.android.oculus): an
 * image quad in the sphere. It asks its image loader for the image and keeps it; it draws nothing.
 */
package net.melvirix.android.oculus.plugins.hotspot;

import net.melvirix.android.oculus.OCPlugin;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class OCSimpleHotspot extends OCPlugin {
    private final OCHotspotBuilder builder;
    private final OCBitmapTexture.Callback texture = new OCBitmapTexture.Callback();

    public OCSimpleHotspot(OCHotspotBuilder builder) {
        this.builder = builder;
    }

    /** Asks the builder's image loader for the image once the hotspot is in the sphere. */
    @Override
    protected void onAdded() {
        builder.imageLoadProvider.onProvideBitmap(builder.uri, texture);
    }
}
