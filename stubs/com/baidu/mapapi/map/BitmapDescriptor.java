// Stand-in for the Baidu map SDK (a renderer, not to be had here): a marker's image.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
