/*
 * Baidu map overlay of OverlayItem markers drawn with the given default drawable, adding nothing
 * to ItemizedOverlay's behaviour.
 */
package com.lorvenia.tripschedule.widget;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;

public class MarkOverlay extends ItemizedOverlay<OverlayItem> {
	
	
	public MarkOverlay(Drawable marker, MapView mapView) {
		super(marker, mapView);
	}

}
