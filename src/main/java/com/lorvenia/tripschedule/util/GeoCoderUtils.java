/*
 * Sends one geocoding request for an address within a city. The result reaches the caller only
 * through the given listener, not through a return value.
 */
package com.lorvenia.tripschedule.util;

import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;

public class GeoCoderUtils {

	public static void search(String cityName, String name, OnGetGeoCoderResultListener listener) {
		GeoCoder mSearch = GeoCoder.newInstance();
		// The listener is registered before geocode runs so the result has a receiver.
		mSearch.setOnGetGeoCodeResultListener(listener);
		// 发起地址解析请求
		mSearch.geocode(new GeoCodeOption().city(cityName)
				.address(name));
	}
	
}
