// Stand-in for the Google Maps model PolylineOptions: keeps a line's width, colour, geodesic
// flag and points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    /**
     * Width and colour start at 0 here, but in Google Maps they default to 10 and opaque black.
     */
    private float width;
    private int color;
    private boolean geodesic;
    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
