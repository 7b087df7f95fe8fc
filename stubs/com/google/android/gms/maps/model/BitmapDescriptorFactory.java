// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: makes the images given to markers and overlays.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works before any map exists in this stub, unlike the SDK, which throws until Maps is
 * initialized.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0.0f || hue >= 360.0f) throw new IllegalArgumentException("hue must be in [0, 360)");
        return new BitmapDescriptor(null, 0, hue);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image must not be null");
        return new BitmapDescriptor(image, 0, 0.0f);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, 0.0f);
    }
}
