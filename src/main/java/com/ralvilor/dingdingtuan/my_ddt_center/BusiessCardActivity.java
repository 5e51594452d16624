/*
 * Shows the user's card: an image whose address is stored under qrcode, plus a text block of
 * username, balance, QQ, email and signature. All of these values are read from the DDT_User_info
 * preferences, and the back button closes the screen.
 */
package com.ralvilor.dingdingtuan.my_ddt_center;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.R;

/**
 * 
 * 我的名片
 * 
 * 
 */
public class BusiessCardActivity extends Activity {

	ImageView erWeiMa;

	DisplayImageOptions options;
	ImageLoader imageLoader;

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_car_activity);

		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image)
				// 加载图片时会在ImageView中显示的图片
				.showImageForEmptyUri(R.drawable.default_image)
				// 加载空图片时
				.showImageOnFail(R.drawable.default_image)
				// 加载失败
				.cacheInMemory(true).cacheOnDisc(true)
				// bitmap加载后缓存到内存
				.displayer(new RoundedBitmapDisplayer(0)).build();

		context = this;

		Button bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish closes this screen and returns to the activity that started it.
				finish();
			}

		});

		erWeiMa = (ImageView) findViewById(R.id.er_wei_ma);

		// Values come from private preferences; any missing key yields an empty string, so absent
		// data shows blank fields rather than an error.
		SharedPreferences sp = getSharedPreferences("DDT_User_info",
				Context.MODE_PRIVATE);

		// Uses the shared singleton with whatever configuration it was given, such as the one
		// absLieanerActivity.init sets.
		imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(sp.getString("qrcode", ""), erWeiMa);

		TextView textView = (TextView) findViewById(R.id.user_info);
		// Joins one label-value pair per line; carriage returns sit inside the two-character
		// labels and after the balance line, and an absent value leaves its label with nothing
		// after it.
		textView.setText("用户名：" + sp.getString("username", "") + "\n" + "余"
				+ "\r" + "额：" + sp.getString("money", "") + "\n\r"
				+ "QQ:" + sp.getString("qq", "") + "\n"
				+ "邮" + "\r" + "箱:" + sp.getString("email", "")
				+ "\n" + "签" + "\r" + "名："
				+ sp.getString("signature", ""));

	}

}
