/*
 * Shows the urls extra one image at a time, and each tap on the image advances the position and
 * redisplays it.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvilor.dingdingtuan.R;

/**
 * 商家相册：一次显示一张大图，点击显示下一张
 */
public class ImagePagerActivity extends Activity {

	private String[] urls;
	private int position = 0;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);
		urls = getIntent().getStringArrayExtra("url");
		imageView = (ImageView) findViewById(R.id.pager);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps around, so with three urls the position after 2 is 0; an empty array
				// already throws in the first show, and a missing extra throws there too.
				position = (position + 1) % urls.length;
				show();
			}
		});
		show();
	}

	private void show() {
		ImageLoader.getInstance().displayImage(urls[position], imageView);
	}
}
