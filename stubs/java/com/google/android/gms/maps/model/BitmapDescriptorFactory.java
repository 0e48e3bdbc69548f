// Stand-in for Maps' BitmapDescriptorFactory: makes descriptors from a drawable resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource 0x" + Integer.toHexString(resourceId));
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor("bitmap " + image.getWidth() + "x" + image.getHeight());
    }
}
