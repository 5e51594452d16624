/*
 * Shows one item's details. findView reads the id, flag, nowprice and price extras, fills the
 * price labels, and calls getdetail, which fetches the item's HTML content on a worker thread. A
 * polling thread posts message 0 once message is set, and the handler renders content in the
 * WebView and clears message. Fetch or parse failures go through showError, which leads to an
 * error toast. The buy_now button passes id, flag and nowprice on to SubmitOrderActivity.
 */
package com.ralvilor.dingdingtuan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情界面
 */
public class GraphicDetailsActivity extends Activity implements
		View.OnClickListener {
	/**
	 * webview 对象
	 */
	private WebView webView;

	// 用户传进来的参数
	String id;
	String flag;
	String nowprice;

	/**
	 * ProgressDialog
	 */
	ProgressDialog progressDialog;

	// 服务器返回信息及处理相关
	protected String info = "";
	protected String message = null;
	private Handler mHandler;
	protected String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.graphic_details_activity);
		findView();

		mHandler = new Handler() {
			private Object string;

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					progressDialog.dismiss();
					// Clearing message stops the polling loop from posting 0 again, so the page is
					// loaded only once.
					message = null;
					try {
						loadUrl(webView, content);

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					progressDialog.dismiss();
					// The toast joins message with whatever info holds at that moment, which is
					// either the request URL or the raw reply.
					Toast.makeText(GraphicDetailsActivity.this,
							message + "," + info, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop ends once onDestroy sets destroyed.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (message != null) {
						mHandler.sendEmptyMessage(0);
					}
				}
			}
		}).start();
	}

	/**
	 * The annotation covers the call below that turns on JavaScript in the WebView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void findView() {

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		flag = intent.getStringExtra("flag");
		nowprice = intent.getStringExtra("nowprice");

		Button bacButton = (Button) this.findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		Button buyNowButton = (Button) this.findViewById(R.id.buy_now);
		buyNowButton.setOnClickListener(this);

		// The fetch starts before the WebView and progress dialog are set up below; its results
		// are used only later, from mHandler.
		getdetail(id);

		/**
		 * 支持javascript
		 */
		try {
			webView = (WebView) this.findViewById(R.id.detail_webview);
			webView.getSettings().setJavaScriptEnabled(true);
			WebSettings webSettings = webView.getSettings();
			// 设置WebView适合小屏幕
			webSettings.setUseWideViewPort(true);

			// 设置WebView推荐使用的窗口。使用html的viewport标签或者这个方法
			webSettings.setLoadWithOverviewMode(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage("加载中请稍后。。。");
		// The dialog stays up until the handler receives either message 0 or message 1.
		progressDialog.show();
		/**
		 * 现价
		 */
		TextView textView = (TextView) this.findViewById(R.id.now_price);
		// If the extra is missing, Java string concatenation shows "null元".
		textView.setText(nowprice + "元");

		/**
		 * 原价
		 */
		TextView textView2 = (TextView) this.findViewById(R.id.original_price);
		textView2.setText(intent.getStringExtra("price") + "元");
		// Passing only STRIKE_THRU_TEXT_FLAG to setFlags replaces the paint's other flags rather
		// than adding to them.
		textView2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);/* 中间线 */
	}

	/**
	 * 请求在mHandler建立之前就已发出，所以经界面线程再交给mHandler
	 */
	private void showError() {
		// showError is called only from getdetail's worker thread, so runOnUiThread always queues
		// the runnable instead of running it at once.
		runOnUiThread(new Runnable() {
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		});
	}

	private void getdetail(final String id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					info = "http://api.shop.example/?r=groupon/itemDetail&view="
							+ id;
					info = new WebAccessTools(GraphicDetailsActivity.this)
							.getWebContent(info);
					try {
						// The reply must be JSON that has both "message" and "content"; if it is
						// not, a JSONException is thrown and showError is called.
						message = new JSONObject(info).getString("message");
						content = new JSONObject(info).getString("content");
					} catch (JSONException e) {
						e.printStackTrace();
						showError();// 回复不对：提示错误
					}
				} catch (Exception e) {
					e.printStackTrace();
					showError();// 没有取回内容（网络不通等）：提示错误
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_to_homepage:
			GraphicDetailsActivity.this.finish();
			break;
		case R.id.buy_now:
			try {
				Intent intent1 = new Intent();
				intent1.putExtra("id", this.id);
				intent1.putExtra("flag", flag);
				intent1.putExtra("nowprice", nowprice);
				// The id, flag and nowprice received from the caller are passed on to the order
				// screen.
				intent1.setClass(this, SubmitOrderActivity.class);
				startActivity(intent1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 加载网页
	 * */
	private void loadUrl(WebView view, String url) {
		// The second argument is an HTML string, not an address; it is rendered as "text/html" in
		// UTF-8 with no base URL.
		view.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);

	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// Lets the polling thread exit after its current sleep.
		destroyed = true;
		super.onDestroy();
	}
}
