// Stand-in for Baidu's geocoding service (not to be had here): it has no address data, so every
// look-up reports no result (null) to its listener.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
    private OnGetGeoCoderResultListener mListener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        mListener.onGetGeoCodeResult(null);
        return true;
    }
}
