// Stand-in for the Baidu map SDK (a renderer, not to be had here): keeps the map type, overlays
// and status it is given, and draws nothing.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    public MapStatusUpdate status;
    private int mMapType;
    private final UiSettings mUiSettings = new UiSettings();

    public void setMapType(int mapType) {
        mMapType = mapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void clear() {
        overlays.clear();
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        status = update;
    }
}
