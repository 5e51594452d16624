/*
 * Stand-in for the Baidu map SDK's engine manager (the SDK cannot be had here). It holds no
 * engine: the calls the map screens make succeed and do nothing else.
 */
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {

	public BMapManager(Application application) {
	}

	public boolean init(String key, Object listener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}
