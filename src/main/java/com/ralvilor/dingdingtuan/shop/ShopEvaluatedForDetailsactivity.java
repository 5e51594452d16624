/*
 * Shows a seller's rating summary from intent extras: the positive rate as a percentage, the
 * evaluation count and four star ratings.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvilor.dingdingtuan.R;

/**
 * 商家评价汇总
 */
public class ShopEvaluatedForDetailsactivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shaop_pingjia_xiangqing_activity);
		findViewById(R.id.back_to_homepage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// fav_rate is shown as given with a % suffix, so 96 shows as 96%, and a missing extra
		// shows the text null.
		Intent intent = getIntent();
		((TextView) findViewById(R.id.fav_rate)).setText("好评率：" + intent.getStringExtra("fav_rate") + "%");
		((TextView) findViewById(R.id.number)).setText("评价数：" + intent.getStringExtra("shuliang"));
		setRating(R.id.fuwu_ratingbar, intent.getStringExtra("fuwu"));
		setRating(R.id.zhiliang_ratingbar, intent.getStringExtra("zhiliang"));
		setRating(R.id.huanjing_ratingbar, intent.getStringExtra("huanjin"));
		setRating(R.id.xingjia_ratingbar, intent.getStringExtra("xingjiabi"));
	}

	/**
	 * Parses the rating text as a float, so null or non-numeric text throws, and every rating
	 * extra must be present.
	 */
	private void setRating(int id, String rating) {
		((RatingBar) findViewById(id)).setRating(Float.parseFloat(rating));
	}
}
