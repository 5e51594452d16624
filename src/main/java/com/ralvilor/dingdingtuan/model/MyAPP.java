/*
 * Application subclass holding one process-wide DDTMainActivity.MyHandler reference, which stays
 * null until setHandler is called.
 */
package com.ralvilor.dingdingtuan.model;

import android.app.Application;

import com.ralvilor.dingdingtuan.DDTMainActivity;

public class MyAPP extends Application {

	private DDTMainActivity.MyHandler handler = null;

	public void setHandler(DDTMainActivity.MyHandler nHandler) {
		this.handler = nHandler;
	}

	public DDTMainActivity.MyHandler getHandler() {
		return handler;
	}
}
