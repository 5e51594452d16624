/*
 * Shows a confirmed order's price details and pays it either from the account balance with a
 * password or through Alipay, running each payment as a chain of background HTTP requests. Each
 * request thread writes its JSON results into shared fields (status, message, orderstring,
 * chekPaystatus, pay). A polling thread started in onCreate checks those fields once a second and
 * posts codes to mHandler, which runs on the UI thread and starts the next step. firstRun records
 * the stage: balance payment goes postinfo then pay, while Alipay goes postinfo, alipay, the
 * AliPay SDK call, then checkPayStatus. The handler clears status or chekPaystatus after acting on
 * a result so the poller does not fire the same step again.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class OrderConfirmationActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener {

	private Button bacButton, laterButton, goAndPayItButton;
	private TextView orderId;
	private TextView flag;
	private TextView producutNumber;
	private TextView price;
	private TextView totalPrice;
	// 两个RadioButton
	RadioButton yueRadioButton, guofubaoRadioButton;
	// 密码输入框
	EditText editText;
	RadioGroup myRadioGroup;
	/**
	 * Copy of the orderId extra; later steps read the order id from the orderId TextView instead.
	 */
	String orid;
	protected ProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * Reused by the pay, checkPayStatus and alipay threads to hold first the request URL and then
	 * the response text; postinfo uses its own local.
	 */
	protected String info = null;
	/**
	 * Written by request threads from the response's "status" field and read by the polling
	 * thread: "success" posts handler code 0 and "error" posts code 1, while any other value,
	 * including "", posts nothing.
	 */
	protected String status = "";
	protected String message = "";
	/**
	 * "1" for balance payment and "15" for Alipay, set in onClick; selects which branch of handler
	 * case 0 runs.
	 */
	String payType = "";
	/**
	 * Stage of the payment chain: 0 means the postinfo result is pending, 1 means the balance pay
	 * request was sent, and 3 means the Alipay order-string request was sent. Case 1 sets it back
	 * to 0 so the user can retry.
	 */
	private int firstRun = 0;
	/**
	 * The "list" object from the postinfo or alipay response; its "orderstring" entry is handed to
	 * AliPay.pay.
	 */
	JSONObject orderstring = null;
	String result = "";
	/**
	 * "status" from checkPayStatus; "success" makes the poller post code 3, and case 3 clears it.
	 */
	protected String chekPaystatus = "";
	/**
	 * "pay" field from checkPayStatus; "1" shows the success dialog, and any other value shows the
	 * failure dialog.
	 */
	protected String pay = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_confirmation_activity);

		findView();
		// 找到余额支付RadioButton
		yueRadioButton = (RadioButton) findViewById(R.id.yue_raRadioButton);
		// 设置监听器为该yueRadioButton
		yueRadioButton.setOnCheckedChangeListener(this);
		// 找到第三方支付RadioButton
		guofubaoRadioButton = (RadioButton) findViewById(R.id.guofubaoButton);
		// 设置监听器为该guofubaoRadioButton
		guofubaoRadioButton.setOnCheckedChangeListener(this);
		editText = (EditText) findViewById(R.id.password);
		editText.setText("");
		// 进度条
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		// 接收上一页面
		Intent intent = getIntent();
		flag = (TextView) findViewById(R.id.flag_title);
		// getStringExtra returns null when the extra is absent, so a missing "flag" throws here;
		// only the orderId lookup below is guarded.
		flag.setText(intent.getStringExtra("flag").toString());
		try {
			orid = intent.getStringExtra("orderId").toString();
			orderId.setText(intent.getStringExtra("orderId").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		price = (TextView) findViewById(R.id.price);
		// Price and number must be present and parse as floats; for example "12.5" and "2" show
		// "12.5元", "2" and "￥25.0元", the float product printed with Java's default formatting.
		price.setText(intent.getStringExtra("productprice").toString() + "元");
		producutNumber = (TextView) findViewById(R.id.productnumber);
		producutNumber.setText(intent.getStringExtra("productnum").toString());
		totalPrice = (TextView) findViewById(R.id.total_price_tv);
		totalPrice.setText("￥"
				+ Float.parseFloat(intent.getStringExtra("productprice")
						.toString())
				* Float.parseFloat(intent.getStringExtra("productnum")
						.toString()) + "元");
		// Created on the UI thread, so handleMessage runs there and may touch views; the
		// background threads report only through it.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				SharedPreferences sp = getSharedPreferences("DDT_username", MODE_PRIVATE);
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// UI界面的更新等相关操作
					progressDialog.dismiss();
					// Code 0 means the latest request returned "success"; which request that was
					// depends on payType and firstRun.
					if (payType.equals("1")) {
						// The first success comes from postinfo, so the password is now sent to
						// selfPay. Clearing status stops the poller from resending code 0 before
						// pay() answers.
						if (firstRun == 0 && payType.equals("1")) {
							progressDialog.show();
							message = null;
							pay(sp.getString("uid", ""),
									sp.getString("identify", ""),
									editText.getText().toString(), orderId
											.getText().toString());
							firstRun = 1;
							status = "";
							message = "";
						} else if (status.equals("success")
								&& firstRun == 1) {
							// The second success comes from selfPay: the server message is shown
							// and the page closes.
							Toast.makeText(OrderConfirmationActivity.this,
									message + "请在个人中心-我的团购券中查看团购券！",
									Toast.LENGTH_SHORT).show();
							finish();
							status = "";
							message = "";
						}
					} else if (payType.endsWith("15")) {
						if (firstRun == 0) {
							// Registering the Alipay payment succeeded, so the server is asked for
							// the signed order string.
							alipay(sp.getString("uid", ""),
									sp.getString("identify", ""), orderId.getText().toString());
							status = "";
							firstRun = 3;
							progressDialog.show();
						} else if(firstRun == 3){
							firstRun = 0;
							new Thread() {
						        public void run() {
						            AliPay alipay = new AliPay(OrderConfirmationActivity.this, mHandler);

						            String orderInfo = null;
									try {
										// If "orderstring" is missing, orderInfo stays null and is
										// still passed to pay.
										orderInfo = orderstring.getString("orderstring");
									} catch (JSONException e2) {
										e2.printStackTrace();
									}

						            try {
						                // 调用支付接口
						                result = alipay.pay(orderInfo);
						                // Posted only when pay returns without throwing; result is
						                // stored, but code 4 is posted whatever the SDK returned.
						                mHandler.sendEmptyMessage(4);

						            } catch (Exception e) {
						                e.printStackTrace();
						            }
						        }
						}.start();
					status = "";
						}
					}           
					break;
				// Code 1 means a request failed or returned "error": the message is shown and the
				// chain returns to stage 0, so pressing pay restarts it.
				case 1:
					progressDialog.dismiss();
					Toast.makeText(OrderConfirmationActivity.this, "" + message,
							Toast.LENGTH_SHORT).show();
					message = "";
					status = "";
					firstRun = 0;
					break;
				case 2:
					progressDialog.dismiss();
					break;
				// checkPayStatus succeeded; the "pay" flag, not the status, decides between
				// success and failure.
				case 3:
					progressDialog.dismiss();
					chekPaystatus = "";
					// UI界面的更新等相关操作
					if (pay.equals("1")) {
						new AlertDialog.Builder(OrderConfirmationActivity.this)
								.setMessage("支付成功！，请在个人中心查看订单信息和团购券信息!")
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}).show();
					} else {
						new AlertDialog.Builder(OrderConfirmationActivity.this)
								.setMessage("支付失败！，请在重新支付!")
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
					break;
				// The SDK call has returned, so the server is asked whether the order is paid.
				case 4:
					checkPayStatus(
							sp.getString("uid", ""),
							sp.getString("identify", ""), orderId
									.getText().toString());
					progressDialog.setMessage("正在查询订单状态...");
					progressDialog.show();
					break;
				}
			}
		};

		// 每秒轮询一次请求结果，交给mHandler处理
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Runs until onDestroy sets destroyed. A result stays set until the handler clears
				// it, so code 0 or 3 can be posted again each second meanwhile.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						if (status.equals("success")) {
							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
						} else if (status.equals("error")) {
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						}
						if (chekPaystatus.equals("success")) {
							mHandler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Binds the buttons, the orderId TextView and the radio group; it must run before onCreate
	 * writes to orderId.
	 */
	public void findView() {
		bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		laterButton = (Button) findViewById(R.id.later_button);
		laterButton.setOnClickListener(this);
		goAndPayItButton = (Button) findViewById(R.id.go_and_pay_it);
		goAndPayItButton.setOnClickListener(this);
		orderId = (TextView) findViewById(R.id.orderid);

		myRadioGroup = (RadioGroup) findViewById(R.id.my_RadioGroup);
		myRadioGroup.setOnCheckedChangeListener(this);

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
		case R.id.go_and_pay_it:
			if (yueRadioButton.isChecked()) {
				// Lengths 0 to 2 are rejected; for example, a two-character password shows the
				// toast and sends nothing.
				if (editText.getText().length() < 3) {
					Toast.makeText(OrderConfirmationActivity.this, "支付密码不能为空！",
							Toast.LENGTH_SHORT).show();
				} else {

					// payType is set before the request so the handler knows how to treat its
					// success.
					payType = "1";
					progressDialog.show();
					SharedPreferences sp = getSharedPreferences(
							"DDT_username", MODE_PRIVATE);
					postinfo(sp.getString("uid", ""),
							sp.getString("identify", ""), "1", orderId.getText().toString());
				}
			} else if (guofubaoRadioButton.isChecked()) {
				// Alipay needs no password and sends the same first request with paytype 15.
				payType = "15";
				progressDialog.show();
				SharedPreferences sp = getSharedPreferences(
						"DDT_username", MODE_PRIVATE);
				postinfo(sp.getString("uid", ""),
						sp.getString("identify", ""), "15", orderId.getText().toString());
			}

			break;
		}
	}

	/**
	 * First step for both methods: registers the chosen payment type for the order by GET. Values
	 * are put into the URL unencoded. The fields are parsed one by one, so a response without
	 * "list" still leaves status and message set.
	 */
	private void postinfo(final String uid, final String identify,
			final String paytype, final String orderid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String info = "http://api.shop.example/?r=buy/orderPayment&uid="
							+ uid + "&identify=" + identify + "&paytype="
							+ paytype + "&orderid=" + orderid;
					info = new WebAccessTools(OrderConfirmationActivity.this)
							.getWebContent(info);
					try {
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
						orderstring = new JSONObject(info).getJSONObject("list");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败：交给界面线程关掉进度框并提示
					message = "网络连接异常，请检查！";
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();

	}

	/**
	 * Balance payment step; its success comes back as code 0 and reaches the firstRun == 1 branch.
	 */
	private void pay(final String uid, final String identify,
			final String passWord, final String orderid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					info = "http://api.shop.example/?r=buy/selfPay&orderid=" + orderid;
					// 用户ID、身份标识和支付密码放在POST请求体里，不出现在网址中
					info = new WebAccessTools(OrderConfirmationActivity.this)
							.getWebContent(info, "uid=" + uid + "&identify=" + identify
									+ "&password=" + URLEncoder.encode(passWord, "UTF-8"));
					try {
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败：交给界面线程关掉进度框并提示
					message = "网络连接异常，请检查！";
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();

	}

	/**
	 * Fetches the order detail. It writes chekPaystatus rather than status, so its answer reaches
	 * case 3 instead of case 0.
	 */
	private void checkPayStatus(final String uid, final String identify,
			final String orderid) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					info = "http://api.shop.example/?r=user/oDetail&uid="
							+ uid + "&identify=" + identify + "&orderid="
							+ orderid;
					info = new WebAccessTools(OrderConfirmationActivity.this)
							.getWebContent(info);
					try {
						chekPaystatus = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
						pay = new JSONObject(info).getString("pay");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败：交给界面线程关掉进度框并提示
					message = "网络连接异常，请检查！";
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();

	}

	/**
	 * Fetches the signed Alipay order; its success comes back as code 0 with firstRun 3.
	 */
	private void alipay(final String uid, final String identify,
			final String orderid) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					info = "http://api.shop.example/?r=buy/alipay&uid=" + uid
							+ "&identify=" + identify + "&orderid=" + orderid;
					info = new WebAccessTools(OrderConfirmationActivity.this)
							.getWebContent(info);
					try {
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
						orderstring = new JSONObject(info).getJSONObject("list");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 请求失败：交给界面线程关掉进度框并提示
					message = "网络连接异常，请检查！";
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	/**
	 * Called for both radio buttons on any check change, whichever way it changed. It unchecks the
	 * other button, checks this one and shows the password field only for balance payment.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.yue_raRadioButton:
			guofubaoRadioButton.setChecked(false);
			yueRadioButton.setChecked(true);
			editText.setVisibility(View.VISIBLE);
			break;

		case R.id.guofubaoButton:

			yueRadioButton.setChecked(false);
			guofubaoRadioButton.setChecked(true);
			editText.setVisibility(View.INVISIBLE);
			break;

		}

	}

	/**
	 * Registered on the group in findView but empty; selection is handled per button above.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// The polling loop stops at its next check; request threads already running still finish.
		destroyed = true;
		super.onDestroy();
	}
}
