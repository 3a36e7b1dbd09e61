// Stand-in for the Baidu map SDK (a renderer, not to be had here): the map's controls.
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean mCompassEnabled;

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }
}
