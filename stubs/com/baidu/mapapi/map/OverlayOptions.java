// Stand-in for the Baidu map SDK (a renderer, not to be had here): what goes on the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
