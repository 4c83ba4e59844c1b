package com.dalrilio.viz.maps;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * What KMLParser reads from a KML file: one PolylineOptions per LineString, null until the first.
 */
public class KML {
    public ArrayList<PolylineOptions> polylineOptions;
}
