// Stand-in for the Google Maps SDK's GroundOverlay: an image over a rectangle of the map, kept until it is removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> map;
    private final LatLngBounds bounds;
    private BitmapDescriptor image;
    private float transparency;

    /** Made by GoogleMap.addGroundOverlay; map is the map's collection of overlays. */
    public GroundOverlay(Collection<GroundOverlay> map, GroundOverlayOptions options) {
        if (options.image == null) throw new IllegalArgumentException("Options doesn't specify an image");
        if (options.bounds == null) throw new IllegalArgumentException("Options doesn't specify a position");
        this.map = map;
        this.image = options.image;
        this.bounds = options.bounds;
        this.transparency = options.transparency;
    }

    public void setImage(BitmapDescriptor imageDescriptor) {
        if (imageDescriptor == null) throw new NullPointerException("imageDescriptor must not be null");
        this.image = imageDescriptor;
    }

    public void setTransparency(float transparency) {
        if (transparency < 0.0f || transparency > 1.0f)
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        this.transparency = transparency;
    }

    public void remove() {
        map.remove(this);
    }
}
