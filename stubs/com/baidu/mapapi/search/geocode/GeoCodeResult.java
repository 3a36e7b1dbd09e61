// Stand-in for Baidu's geocoding service (not to be had here): a found position.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class GeoCodeResult {
    private LatLng mLocation;

    public LatLng getLocation() {
        return mLocation;
    }
}
