/*
 * Main screen that wires eleven buttons to one click handler, which opens the search, map,
 * sign-in, order, coupon, evaluation, business-card and feedback screens. The two map buttons
 * share startMap, which sends a fixed centre point and search radius. Sign-in is started for a
 * result, so a successful return re-runs showUser and refreshes the user line from saved
 * preferences. A MyHandler given to the application object lets message 0 clear the selected state
 * that a click on the left button set.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralvilor.dingdingtuan.map.MyMapActivity;
import com.ralvilor.dingdingtuan.map.MyShopMapActivity;
import com.ralvilor.dingdingtuan.model.MyAPP;
import com.ralvilor.dingdingtuan.my_ddt_center.BusiessCardActivity;
import com.ralvilor.dingdingtuan.shop.ShopSearcherActivity;
import com.ralvilor.dingdingtuan.view.LeftItemActivity;

/**
 * 主界面：广告、分类、搜索、地图和个人中心的入口
 */
public class DDTMainActivity extends Activity implements View.OnClickListener {

	// 地图默认的中心点和搜索距离（米）
	private static final String LAT = "39.963175";
	private static final String JINGDU = "116.400244";
	private static final String DISTANCE = "5000";

	private Button leftButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ddt_main_activity);
		((MyAPP) getApplication()).setHandler(new MyHandler());

		leftButton = (Button) findViewById(R.id.up_btn_left);
		int[] buttons = { R.id.up_btn_left, R.id.searcher_btn,
				R.id.map_btn_groupbuy, R.id.map_btn_shop, R.id.sign_in,
				R.id.my_pay_waite_coupons, R.id.my_payed_coupons,
				R.id.my_buy_coupons, R.id.My_evaluation, R.id.Business_card,
				R.id.user_feedback };
		// Every id in the array must exist in this layout; a missing view makes findViewById
		// return null and setOnClickListener throw.
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		showUser();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.up_btn_left:
			// The button stays selected while the left panel is open, and in this file only
			// MyHandler's message 0 clears it.
			leftButton.setSelected(true);
			startActivity(new Intent(this, LeftItemActivity.class));
			break;
		case R.id.searcher_btn:
			startActivity(new Intent(this, ShopSearcherActivity.class));
			break;
		case R.id.map_btn_groupbuy:
			startMap(MyMapActivity.class);
			break;
		case R.id.map_btn_shop:
			startMap(MyShopMapActivity.class);
			break;
		case R.id.sign_in:
			// onActivityResult does not check request code 0, so any RESULT_OK return refreshes
			// the user line.
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
			break;
		case R.id.my_pay_waite_coupons:
			startActivity(new Intent(this, MyUnpayOrderListActivity.class));
			break;
		case R.id.my_payed_coupons:
			startActivity(new Intent(this, MyPayedOrderListActivity.class));
			break;
		case R.id.my_buy_coupons:
			startActivity(new Intent(this, MyBuyCouponsActivity.class));
			break;
		case R.id.My_evaluation:
			startActivity(new Intent(this, WaitEvaluateActivty.class));
			break;
		case R.id.Business_card:
			startActivity(new Intent(this, BusiessCardActivity.class));
			break;
		case R.id.user_feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		}
	}

	private void startMap(Class<?> map) {
		Intent intent = new Intent(this, map);
		// The map screens receive an empty category, the fixed centre as strings under lat and
		// jingdu, and the radius in metres under d, e.g. 5000.
		intent.putExtra("category", "");
		intent.putExtra("lat", LAT);
		intent.putExtra("jingdu", JINGDU);
		intent.putExtra("d", DISTANCE);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed sign-in leaves the shown user text as it was.
		if (resultCode == RESULT_OK) {
			showUser();
		}
	}

	// 显示已登录用户的用户名和余额
	private void showUser() {
		SharedPreferences sp = getSharedPreferences("DDT_User_info", MODE_PRIVATE);
		TextView userInfo = (TextView) findViewById(R.id.user_info);
		// An absent or empty username counts as signed out, while money is shown as stored, or
		// empty if it is missing.
		if (sp.getString("username", "").length() > 0) {
			userInfo.setText("用户名：" + sp.getString("username", "") + "  余额："
					+ sp.getString("money", "") + "元");
		} else {
			userInfo.setText("未登录");
		}
	}

	/**
	 * 左侧分类面板关闭时（消息0）把按钮恢复为关闭状态
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				leftButton.setSelected(false);
			}
		}
	}
}
