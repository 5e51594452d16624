/*
 * Base click listener for a screen helper: subclasses locate their views and fill them when init
 * runs, with destory left as an empty hook.
 */
package com.ralvilor.dingdingtuan.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class Controller implements View.OnClickListener {
	
	protected Context context;
	protected Activity activity;
	
	public Controller(Context context){
		this.context = context;
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		activity = (Activity) context;
	}	
		

	

	/**
	 * Views are found before data is bound into them, hence this order.
	 */
	public void init() {
		findView();
		bindData();
	}
	
	/**
	 * 绑定元素
	 */
	protected abstract void findView();

	/**
	 * 绑定数据
	 */
	protected abstract void bindData();
	
		
	
	public void destory() {
		
	}
}
