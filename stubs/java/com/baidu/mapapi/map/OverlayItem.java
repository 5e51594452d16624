/*
 * Stand-in for the Baidu map SDK's marker item (the SDK cannot be had here): the marker's point.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {

	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/** Nothing here draws markers, so the drawable is not kept. */
	public void setMarker(Drawable marker) {
	}
}
