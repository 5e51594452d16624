/*
 * Shows an order form for one product, keeps the total price in step with the chosen quantity, and
 * submits the order on a worker thread once the phone number has 11 characters. The request thread
 * stores status, message, orderId and flag in fields. A second thread polls status each second and
 * posts to mHandler, which opens OrderConfirmationActivity on "success" or LoginActivity on
 * "error". A thrown request failure is posted straight to the handler as message 2.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitOrderActivity extends Activity implements View.OnClickListener {
	private TextView numberTextView;
	private TextView totalPriceTextView;
	private EditText phoneNumberEditText;
	private Button submitOrderButton;
	private Button bacButton;
	private Button minusButton;
	private Button plusButton;
	/**
	 * Quantity starts at 1, and the minus button never takes it below 1.
	 */
	private int number = 1;
	protected String info = null;
	protected String message = null;

	protected Handler mHandler = new Handler();
	private String identify = "";
	private String uid = "";
	private String productid = null;
	private String orderId = null;
	private String singlePrice = null;
	/**
	 * Written by the request thread and read by the poller: "success" leads to message 0 and
	 * "error" to message 1, and the handler resets it to "" to stop repeats.
	 */
	protected String status = "";
	private String flag;

	ProgressDialog progressDialog;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.submit_order_activity);

		findView();
		Intent intent = getIntent();
		productid = intent.getStringExtra("id");
		flag = intent.getStringExtra("flag");
		TextView flagTextView = (TextView)findViewById(R.id.flag);
		flagTextView.setText(flag+"");
		TextView priceTextView = (TextView) findViewById(R.id.singel_price);
		priceTextView.setText(""+ intent.getStringExtra("nowprice"));
		// A missing "nowprice" extra throws here, so callers must supply it; the first total
		// equals one unit price.
		singlePrice = intent.getStringExtra("nowprice").toString();
		totalPriceTextView.setText("￥" + singlePrice);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Passes orderId, flag, the unit price and the displayed quantity to
				// OrderConfirmationActivity, then closes this screen.
				case 0:
					// 关闭进度条
					progressDialog.dismiss();
					if (status.equals("success")) {
						Intent intent = new Intent();
						intent.putExtra("orderId", orderId);
						intent.putExtra("productprice", singlePrice);
						intent.putExtra("flag", flag);
						intent.putExtra("productnum",
								numberTextView.getText().toString());
						intent.setClass(SubmitOrderActivity.this,
								OrderConfirmationActivity.class);
						SubmitOrderActivity.this.startActivity(intent);
						SubmitOrderActivity.this.finish();
						status = "";

					} else {
						Toast.makeText(SubmitOrderActivity.this, "用户尚未登录，请登录后继续！",
								Toast.LENGTH_SHORT).show();
						startActivity(new Intent(SubmitOrderActivity.this,
								LoginActivity.class));
					}
					status = "";
					message = "";
					break;
				// status "error" is treated as not logged in: LoginActivity opens on top while
				// this screen stays open.
				case 1:
					// 关闭进度条
					progressDialog.dismiss();
					Toast.makeText(SubmitOrderActivity.this, "用户尚未登录，请登录后继续！",
							Toast.LENGTH_SHORT).show();
					startActivity(new Intent(SubmitOrderActivity.this,
							LoginActivity.class));
					status = "";
					break;
				// Posted by sendSubmitOrder's catch block, not by the poller.
				case 2:
					// 请求失败：关掉进度条并提示
					progressDialog.dismiss();
					Toast.makeText(SubmitOrderActivity.this, "网络连接异常，请检查！",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The loop ends only after onDestroy sets destroyed, and a pass may still run up
				// to a second after that.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (status.equals("success")) {

						mHandler.sendEmptyMessage(0);
					} else if (status.equals("error")) {
						mHandler.sendEmptyMessage(1);
					}
				}
			}
		}).start();

	}

	/**
	 * Pre-fills the phone field from the "phone" entry of DDT_User_info, empty if absent, and
	 * builds the progress dialog that submit shows.
	 */
	public void findView() {
		bacButton = (Button) this.findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		submitOrderButton = (Button) this.findViewById(R.id.submit_button);
		submitOrderButton.setOnClickListener(this);
		numberTextView = (TextView) this.findViewById(R.id.Number_tv);
		numberTextView.setText("1");
		totalPriceTextView = (TextView) this.findViewById(R.id.total_price_tv);
		totalPriceTextView.setOnClickListener(this);
		phoneNumberEditText = (EditText) this
				.findViewById(R.id.phoneNumber_edt);
		// 得到用户的手机号码
		SharedPreferences sp = getSharedPreferences("DDT_User_info",
				MODE_PRIVATE); // 私有数据
		phoneNumberEditText.setText(sp.getString("phone", ""));

		minusButton = (Button) this.findViewById(R.id.Minus_button);
		minusButton.setOnClickListener(this);
		plusButton = (Button) this.findViewById(R.id.plus_button);
		plusButton.setOnClickListener(this);

		progressDialog = new ProgressDialog(SubmitOrderActivity.this);
		progressDialog.setMessage("订单提交中.....");
	}

	/**
	 * Every field, including uid and identify, goes into the request URL's query string.
	 */
	private void sendSubmitOrder(final String uid, final String identify,
			final String productid, final String productnum,
			final String phone_t) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					info = AddrClass.url + "?r=buy/order&"
							+ "uid=" + uid + "&identify=" + identify
							+ "&productid=" + productid + "&productnum="
							+ productnum + "&phone_t=" + phone_t;
					info = new WebAccessTools(SubmitOrderActivity.this)
							.getWebContent(info);
					try {
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// orderId and flag come from the reply's "list" object in their own try block,
					// so a reply without "list" still sets status.
					try {
						JSONObject list = new JSONObject(info)
								.getJSONObject("list");
						orderId = list.getString("order");
						flag = list.getString("flag");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			}
		}).start();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			SubmitOrderActivity.this.finish();
			break;
		case R.id.submit_button:
			// Only the length is checked, so any 11-character input is accepted.
			if (phoneNumberEditText.getText().toString().length() == 11) {
				numberTextView.getText().toString();
				phoneNumberEditText.getText().toString();

				// 显示进度条
				progressDialog.show();
				// 从SharedPreferences中取出"DDT_username"，并把它放到一个SharedPreferences中
				SharedPreferences sp = getSharedPreferences("DDT_username",
						MODE_PRIVATE); // 私有数据
				uid = sp.getString("uid", "");
				identify = sp.getString("identify", "");
				// 发送订单消息
				sendSubmitOrder(sp.getString("uid", ""),
						sp.getString("identify", ""), productid, numberTextView
								.getText().toString(), phoneNumberEditText
								.getText().toString());
			} else {
				Toast.makeText(SubmitOrderActivity.this, "请输入正确的手机号！", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		case R.id.Minus_button:
			// Decrements only from 2 or more; at 1 the button is made unclickable until plus
			// raises the count above 1 again.
			if (number != 1 && number > 0) {
				number -= 1;
				numberTextView.setText("" + number);
				
				// 单价换算成分，取小数点前的整数部分
				double zong = Math.round(Double.parseDouble(singlePrice)*100);
				String zongG = zong+"";
				String zongG1 = "";
				
				// The rounded cents are a double, so their text ends in ".0", and the loop keeps
				// what comes before the dot. Example: price "12.5" gives 1250.0, text "1250.0" and
				// zongG1 "1250"; with number 3 the total is 1250*3/100.0 = 37.5, shown as "￥37.5".
				for (int i = 0; i < zongG.length(); i++) {
					if (zongG.substring(i,i+1).equals(".")) {
						zongG1 += zongG.substring(0,i);
					}
				}
				totalPriceTextView.setText("￥"
						+ ((Integer.parseInt(zongG1)*number/100.0))
						+ "");
			} else {
				minusButton.setClickable(false);
			}

			break;
		case R.id.plus_button:
			number += 1;
			numberTextView.setText("" + number);
			
			
			
			// Same cents calculation as for the minus button, using the raised quantity.
			double zong1 = Math.round(Double.parseDouble(singlePrice)*100);
			String zong1G = zong1+"";
			String zong1G1 = "";
			
			for (int i = 0; i < zong1G.length(); i++) {
				if (zong1G.substring(i,i+1).equals(".")) {
					zong1G1 += zong1G.substring(0,i);
				}
			}
			totalPriceTextView.setText("￥"
					+ ((Integer.parseInt(zong1G1)*number/100.0))
					+ "");
			
			
			
			// Re-enables the minus button once a decrement is possible again.
			if (number>1) {
				minusButton.setClickable(true);
				
			}
			break;
		}

	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// destroyed is volatile, so the polling thread sees this change on its next loop check.
		destroyed = true;
		super.onDestroy();
	}
}
