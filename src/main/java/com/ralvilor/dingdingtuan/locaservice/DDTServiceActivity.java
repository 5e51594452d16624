/*
 * Subclasses Controller with empty onClick, findView and bindData, so it adds no behaviour beyond
 * calling the Controller constructor.
 */
package com.ralvilor.dingdingtuan.locaservice;

import android.content.Context;
import android.view.View;

import com.ralvilor.dingdingtuan.model.Controller;

public class DDTServiceActivity extends Controller {

	public DDTServiceActivity(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void findView() {
		
	}

	@Override
	protected void bindData() {
		
	}

}
