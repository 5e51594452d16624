/*
 * Stand-in for the Baidu map SDK's map controller (the SDK cannot be had here): it sets the
 * centre and the zoom level of its MapView.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mapView;

	public MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableClick(boolean enable) {
	}

	public int setZoom(int zoom) {
		mapView.zoom = zoom;
		return zoom;
	}

	public void setCenter(GeoPoint center) {
		mapView.center = center;
	}
}
