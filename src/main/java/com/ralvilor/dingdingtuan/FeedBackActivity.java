/*
 * Lets the user type feedback, send it to the shop API's feedback endpoint, and leave the screen
 * once the server answers "success". onClick removes newlines and appends a client tag, then
 * sendFeedback makes the request on a worker thread and stores the status and message it gets
 * back. A polling thread checks status every second and posts message 0, and mHandler shows the
 * result on the main thread. On failure status is reset to null, so polling waits for the next
 * submission.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 意见反馈Activity
 * 
 */
public class FeedBackActivity extends Activity implements View.OnClickListener {

	/**
	 * 返回按钮
	 */
	Button button;

	/**
	 * 输入意见框
	 */
	EditText editText;

	/**
	 * 用于控制进度等待框
	 */
	Handler mHandler;

	/**
	 * 提交意见按钮
	 */
	Button submitButton;

	/**
	 * 进度显示框
	 */
	ProgressDialog mProgressDialog;

	/**
	 * 存储提示信息相关
	 */
	String STORE_FEEDBACK = null;

	/**
	 * 标志变量
	 */
	boolean flag = true;

	/**
	 * 标志变量
	 */
	private boolean flag1 = true;

	/**
	 * 服务器返回 标志变量
	 */
	String status = null;

	/**
	 * 服务器返回 message
	 */
	String message = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.feed_back_activity);
		findView();

		// The thread posts to mHandler only once status is non-null, which happens only after a
		// submission.
		new Thread(new Runnable() {

			public void run() {
				// The loop ends once a "success" status has been seen, since flag1 turns false, or
				// once the activity is destroyed.
				while (flag1 && !destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (status != null) {
						Message message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
						flag = false;
						// 提交失败时继续等待用户再次提交
						flag1 = !"success".equals(status);
					}
				}
			}
		}).start();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					mProgressDialog.dismiss();
					// On failure status is cleared to null, so the loop stops posting until the
					// next reply sets it again.
					if (!"success".equals(status)) {
						Toast.makeText(FeedBackActivity.this, "" + message,
								Toast.LENGTH_SHORT).show();
						status = null;
						break;
					}
					Toast.makeText(FeedBackActivity.this, "意见反馈成功，谢谢您的支持！",
							Toast.LENGTH_SHORT).show();
					editText.setText("");
					FeedBackActivity.this.finish();
					break;

				default:
					break;
				}
			}
		};
	}

	public void findView() {
		button = (Button) this.findViewById(R.id.back_to_homepage);
		button.setOnClickListener(this);
		editText = (EditText) this.findViewById(R.id.enter_a_comment);
		submitButton = (Button) this.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在提交反馈意见，请稍等...");
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back_to_homepage:
			this.finish();
			break;
		case R.id.submit_button:

			// Only a completely empty box is rejected; input made only of spaces passes this
			// check.
			if (editText.getText().toString().equals("")) {
				Toast.makeText(this, "回复内容不能为空！", Toast.LENGTH_SHORT).show();
			} else {
				mProgressDialog.show();

				// For example, typing "good\napp" sends "goodapp--来自android客户端".
				String reply = editText.getText().toString() + "--来自android客户端";
				// 去掉换行符
				String replyModify = "";
				// Drops only '\n' characters, so '\r' and other whitespace are kept.
				for (int i = 0; i < reply.length(); i++) {
					String temp = reply.charAt(i) + "";
					if (!temp.equals("\n")) {
						replyModify = replyModify + temp;
					}
				}
				sendFeedback(replyModify);
			}
			break;
		default:
			break;
		}
	}

	public void sendFeedback(final String reply) {
		new Thread(new Runnable() {
			public void run() {
				String info = null;
				try {
					// The content is URL-encoded as UTF-8 before it goes into the query string.
					info = "http://api.shop.example/?r=feedback/index&content="
							+ URLEncoder.encode(reply, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}

				info = new WebAccessTools(FeedBackActivity.this)
						.getWebContent(info);

				try {
					// Both fields are cleared before parsing, so values from a previous submission
					// cannot leak into this result.
					status = null;
					message = null;

					try {
						JSONObject jsonObject = new JSONObject(info);
						status = jsonObject.getString("status");
					} catch (Exception e) {
						e.printStackTrace();
						// 没有取回内容（网络不通等）
						message = "网络连接异常，请检查！";
						// Gives the handler a non-success status to act on when the reply is
						// missing or is not JSON.
						status = "error";
					}

					SharedPreferences sharedPreferences = getSharedPreferences(
							STORE_FEEDBACK, Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("status", status);

					try {
						JSONObject jsonObject = new JSONObject(info);
						// If the reply has a "message", it replaces the network-error text set
						// above.
						message = jsonObject.getString("message");
					} catch (Exception e) {
						e.printStackTrace();
					}
					editor.putString("message", message);

					editor.commit();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// Ends the polling loop, which may otherwise still be running after the activity closes.
		destroyed = true;
		super.onDestroy();
	}
}
