/*
 * Shows one seller on a Baidu map. It starts the manager, reads the seller name and the point
 * extra, centres the map on that point at zoom 15 and adds one marker overlay. The lifecycle
 * methods keep the map view and the manager in step: the manager stops on pause, starts on resume
 * and is destroyed with the view on exit.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralvilor.dingdingtuan.R;

/**
 * 在地图上显示商家位置
 */
public class BaiDuMapActivity extends Activity {

	BMapManager manager;
	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 使用地图前需先初始化BMapManager
		manager = new BMapManager(getApplication());
		manager.init("YOUR_BAIDU_MAP_KEY", null);
		setContentView(R.layout.activity_map);
		findViewById(R.id.back_to_homepage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		((TextView) findViewById(R.id.map_seller_name)).setText(intent.getStringExtra("sellername"));
		// point为"纬度,经度"
		String[] point = intent.getStringExtra("point").split(",");
		// GeoPoint takes integer microdegrees, so "39.963175,116.400244" becomes 39963175 and
		// 116400244, and a point without a comma makes point[1] throw.
		GeoPoint p = new GeoPoint((int) (Double.parseDouble(point[0]) * 1E6),
				(int) (Double.parseDouble(point[1]) * 1E6));

		mMapView = (MapView) findViewById(R.id.bmapView);
		MapController mMapController = mMapView.getController();
		mMapController.setZoom(15);
		mMapController.setCenter(p);
		ItemizedOverlay overlay = new ItemizedOverlay(getResources().getDrawable(
				R.drawable.icon_marka), mMapView);
		OverlayItem item = new OverlayItem(p, intent.getStringExtra("sellername"), "");
		item.setMarker(getResources().getDrawable(R.drawable.icon_marka));
		overlay.addItem(item);
		mMapView.getOverlays().add(overlay);
		mMapView.refresh();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the manager it relies on, and manager is set to null so
		// the null checks in onPause and onResume skip it.
		mMapView.destroy();
		if (manager != null) {
			manager.destroy();
			manager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		if (manager != null) {
			manager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		if (manager != null) {
			manager.start();
		}
		super.onResume();
	}
}
