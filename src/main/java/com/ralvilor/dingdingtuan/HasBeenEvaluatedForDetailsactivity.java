/*
 * Shows one evaluation that arrives entirely in intent extras: the overall verdict, four star
 * ratings, the text and the creation date. Each extra read here must be present, and the ratings
 * and create_time must be numeric, or onCreate throws.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/**
 * 一条评价的详情
 */
public class HasBeenEvaluatedForDetailsactivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.has_been_evaluated_for_details_activity);
		findViewById(R.id.back_to_homepage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		// 1：好评  2：中评  其他：差评
		TextView zongping = (TextView) findViewById(R.id.zongping);
		// A missing zongping extra throws NullPointerException here, and any value other than 1 or
		// 2, such as 3, shows the third verdict.
		if (intent.getStringExtra("zongping").equals("1")) {
			zongping.setText("好评");
		} else if (intent.getStringExtra("zongping").equals("2")) {
			zongping.setText("中评");
		} else {
			zongping.setText("差评");
		}
		setRating(R.id.fuwu_ratingbar, intent.getStringExtra("fuwu"));
		setRating(R.id.zhiliang_ratingbar, intent.getStringExtra("zhiliang"));
		setRating(R.id.huanjing_ratingbar, intent.getStringExtra("huanjin"));
		setRating(R.id.xingjia_ratingbar, intent.getStringExtra("xingjiabi"));
		((TextView) findViewById(R.id.content)).setText(intent.getStringExtra("content"));
		// create_time is in seconds, so it is scaled to milliseconds, e.g. 1400000000 becomes
		// 1400000000000, and the pattern keeps a trailing space after the date.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd ");
		((TextView) findViewById(R.id.time)).setText(df.format(Long.parseLong(intent
				.getStringExtra("create_time")) * 1000));
	}

	/**
	 * Parses the text as a float, so "4.5" sets four and a half stars, and null or non-numeric
	 * text throws.
	 */
	private void setRating(int id, String rating) {
		((RatingBar) findViewById(id)).setRating(Float.parseFloat(rating));
	}
}
