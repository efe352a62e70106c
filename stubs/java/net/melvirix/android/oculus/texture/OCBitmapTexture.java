/*
 * Stand-in for the Oculus photosphere library's bitmap texture (net.melvirix.android.oculus). It
 * keeps the bitmap it is handed; nothing is uploaded to GL or drawn.
 */
package net.melvirix.android.oculus.texture;

import android.graphics.Bitmap;

public class OCBitmapTexture {

    /** Handed to a bitmap provider, which calls texture(Bitmap) on the main thread. */
    public static class Callback {
        /** The largest side a texture may have, in pixels. */
        private static final int MAX_TEXTURE_SIZE = 2048;

        private Bitmap bitmap;

        public void texture(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getMaxTextureSize() {
            return MAX_TEXTURE_SIZE;
        }
    }
}
