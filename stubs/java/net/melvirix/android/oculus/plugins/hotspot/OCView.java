/*
 * Stand-in for the Oculus photosphere library's view hotspot (net.melvirix.android.oculus): an
 * Android View shown on a quad in the sphere. It keeps its settings; it renders nothing.
 */
package net.melvirix.android.oculus.plugins.hotspot;

import net.melvirix.android.oculus.OCPlugin;
import net.melvirix.android.oculus.models.OCViewBuilder;

public class OCView extends OCPlugin {
    private final OCViewBuilder builder;

    public OCView(OCViewBuilder builder) {
        this.builder = builder;
    }
}
