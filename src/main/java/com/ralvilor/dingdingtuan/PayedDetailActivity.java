/*
 * Runs a two-step order payment screen: it shows an order's id, unit price, quantity and computed
 * total from the launching intent, and pays from the account balance with a password. Tapping pay
 * starts a background request that registers the payment type, a polling thread reads the shared
 * status and message fields every two seconds and posts codes to a handler on the UI thread, and
 * the handler, seeing success while payType is "1", sends the password-bearing balance payment.
 * The handler, the polling thread and both request threads share info, status, message and
 * payType, and the destroyed flag stops the polling loop.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class PayedDetailActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private Button bacButton;
	private Button goAndPayItButton;
	private Button laterButton;
	private TextView orderId, totalPrice, producutNumber, price, flag;
	RadioButton yueRadioButton, guofubaoRadioButton;
	EditText editText;
	/**
	 * Holds the request URL and then the raw server response; written by both request threads.
	 */
	protected String info = null;
	/**
	 * Written by the request threads from the response JSON and read by the polling thread;
	 * "success" is reset to empty after it is forwarded, "error" is not.
	 */
	protected String status = "";
	protected String message = "";
	/**
	 * "1" marks a balance payment whose first step is pending, so the next forwarded success runs
	 * the second step.
	 */
	String payType = "";
	private Handler mHandler;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.order_confirmation_activity);
		yueRadioButton = (RadioButton) findViewById(R.id.yue_raRadioButton);
		yueRadioButton.setOnCheckedChangeListener(this);
		guofubaoRadioButton = (RadioButton) findViewById(R.id.guofubaoButton);
		guofubaoRadioButton.setOnCheckedChangeListener(this);

		editText = (EditText) findViewById(R.id.password);
		editText.setText("");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");

		findView();
		Intent intent = getIntent();
		flag = (TextView) findViewById(R.id.flag_title);
		// The flag, productprice and productnum extras must be present, since toString() is called
		// on them unguarded; only the orderId read is wrapped in a catch.
		flag.setText(intent.getStringExtra("flag").toString());
		try {
			orderId.setText(intent.getStringExtra("orderId").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		price = (TextView) findViewById(R.id.price);
		price.setText(intent.getStringExtra("productprice").toString() + "元");

		producutNumber = (TextView) findViewById(R.id.productnumber);
		producutNumber.setText(intent.getStringExtra("productnum").toString());

		totalPrice = (TextView) findViewById(R.id.total_price_tv);
		// The total is unit price times quantity as floats, e.g. "12.5" and "2" give "￥25.0元".
		totalPrice.setText("￥"
				+ Float.parseFloat(intent.getStringExtra("productprice")
						.toString())
				* Float.parseFloat(intent.getStringExtra("productnum")
						.toString()) + "元");

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Code 0 arrives once when polling starts and on every forwarded success; with
				// payType empty it only closes the dialog.
				case 0:
					progressDialog.dismiss();
					// 使用余额支付
					if (payType.equals("1")) {
						progressDialog.show();
						// With message cleared, case 1 shows no toast until the second request
						// stores a new message.
						message = null;
						SharedPreferences sp = getSharedPreferences(
								"DDT_username", MODE_PRIVATE);
						pay(sp.getString("uid", ""),
								sp.getString("identify", ""), editText.getText()
										.toString(), orderId.getText()
										.toString());
						// 只支付一次：支付请求的成功结果不再触发新的支付
						payType = "";
					}
					break;

				case 1:
					progressDialog.dismiss();
					// Code 1 repeats every two seconds while status stays "error"; clearing
					// message after the toast keeps the insufficient-balance notice from showing
					// again.
					if ("余额不足".equals(message)) {
						Toast.makeText(PayedDetailActivity.this,
								message + "请选择其他支付方式！", Toast.LENGTH_SHORT).show();
						message = "";
					}
					break;

				case 2:
					progressDialog.dismiss();
					break;

				case 3:
					progressDialog.dismiss();
					Toast.makeText(PayedDetailActivity.this, "网络连接异常，请检查！",
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		};

		// 每两秒轮询一次服务器返回的状态
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				// The loop runs until onDestroy sets destroyed; an interrupt only cuts a sleep
				// short, and the status check still runs.
				while (!destroyed) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						if (status.equals("success")) {
							message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
							// Resetting status after forwarding success stops the same reply from
							// triggering code 0 twice.
							status = "";
						} else if (status.equals("error")) {
							message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * Binds the three buttons to this listener and looks up the order id view, which onCreate
	 * needs before setting its text.
	 */
	public void findView() {
		bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		laterButton = (Button) findViewById(R.id.later_button);
		laterButton.setOnClickListener(this);
		goAndPayItButton = (Button) findViewById(R.id.go_and_pay_it);
		goAndPayItButton.setOnClickListener(this);
		orderId = (TextView) findViewById(R.id.orderid);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			finish();
			break;
		case R.id.later_button:
			finish();
			break;
		case R.id.go_and_pay_it:// 马上去支付
			// 使用余额支付
			if (yueRadioButton.isChecked()) {

				// Fewer than three characters is refused, so an empty or very short password never
				// starts a request.
				if (editText.getText().length() < 3) {
					Toast.makeText(this, "余额支付密码不能为空！", Toast.LENGTH_SHORT)
							.show();

				} else {
					payType = "1";
					progressDialog.show();
					SharedPreferences sp = getSharedPreferences("DDT_username",
							MODE_PRIVATE);

					// The first step only sends paytype "1"; the password is sent later by pay()
					// once polling sees success.
					postinfo(sp.getString("uid", ""),
							sp.getString("identify", ""), "1", orderId.getText()
									.toString());
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 启动一个线程与服务器进行交互
	 */
	private void postinfo(final String uid, final String identify,
			final String paytype, final String orderid) {

		// First step: a GET with every value in the query string, leaving the response's status
		// and message for the polling thread. On a JSON parse failure status keeps its old value,
		// while any other exception posts code 3.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					info = "http://api.grouporder.example/?r=buy/orderPayment&uid="
							+ uid + "&identify=" + identify + "&paytype="
							+ paytype + "&orderid=" + orderid;

					WebAccessTools webruntime = new WebAccessTools(
							PayedDetailActivity.this);
					info = webruntime.getWebContent(info);
					try {
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败：交给界面线程关掉进度框并提示
					mHandler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/**
	 * 启动使用余额线程与服务器进行交互
	 */
	private void pay(final String uid, final String identify,
			final String passWord, final String orderid) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					info = "http://api.grouporder.example/?r=buy/selfPay&orderid=" + orderid;

					// Second step: the order id stays in the query string while the other values
					// go in the body, with only the password URL-encoded as UTF-8.
					WebAccessTools webruntime = new WebAccessTools(
							PayedDetailActivity.this);
					// 用户ID、身份标识和支付密码放在POST请求体里，不出现在网址中
					info = webruntime.getWebContent(info, "uid=" + uid + "&identify="
							+ identify + "&password=" + URLEncoder.encode(passWord, "UTF-8"));
					try {
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败：交给界面线程关掉进度框并提示
					mHandler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.yue_raRadioButton:
			// Selecting balance payment forces the other option off and reveals the password
			// field.
			guofubaoRadioButton.setChecked(false);
			yueRadioButton.setChecked(true);
			editText.setVisibility(View.VISIBLE);
			break;
		case R.id.guofubaoButton:
			// The other option unchecks itself at once, so it never stays selected.
			guofubaoRadioButton.setChecked(false);
			Toast.makeText(this, "暂不支持此种支付方式！", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// Setting the flag first lets the polling thread leave its loop after its current sleep.
		destroyed = true;
		super.onDestroy();
	}
}
