// Stand-in for Baidu's geocoding service (not to be had here): a found address.
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
}
