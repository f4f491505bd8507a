// Stand-in for the native (SWIG) image class of the vision core: an RGB camera image held here
// as an Android Bitmap.
package com.ixrerex.jvision.jvcorejava.swig;

import android.graphics.Bitmap;

public class ImageSource {
    private Bitmap bitmap;

    public ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int Width() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int Height() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** The pixels, or null once deleted. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Releases the native image; later deletes do nothing. */
    public synchronized void delete() {
        bitmap = null;
    }
}
