/*
 * Registers a new account. onClick checks that name and password are non-empty and that the repeat
 * field matches, then shows the progress dialog and calls register, which sends the URL-encoded
 * credentials to the passport/register endpoint on a background thread. The raw response, or null
 * on failure, returns as message 0 to mHandler. The handler closes the dialog, toasts the server's
 * message and finishes the screen only on a success status.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 注册界面
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {

	private EditText userNameEditText;
	private EditText passWordEditText;
	private EditText repeatEditText;
	private Handler mHandler;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_activity);

		userNameEditText = (EditText) findViewById(R.id.user_name);
		passWordEditText = (EditText) findViewById(R.id.passWord);
		repeatEditText = (EditText) findViewById(R.id.password);
		findViewById(R.id.submit_button).setOnClickListener(this);
		findViewById(R.id.back_to_homepage).setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("注册中...");

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				// Defaults for a null or non-JSON response: the busy message is shown and the
				// empty status keeps the screen open.
				String status = "";
				String message = "服务器繁忙，请稍后再试！";
				try {
					JSONObject answer = new JSONObject((String) msg.obj);
					// If status parses but message is missing, the busy text is shown even on
					// success, and the screen still finishes.
					status = answer.getString("status");
					message = answer.getString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(RegistrationActivity.this, message, Toast.LENGTH_SHORT).show();
				if (status.equals("success")) {
					finish();
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			finish();
			break;
		case R.id.submit_button:
			String userName = userNameEditText.getText().toString();
			String passWord = passWordEditText.getText().toString();
			// Only exactly empty strings are rejected, so a name made of spaces passes.
			if (userName.equals("") || passWord.equals("")) {
				Toast.makeText(this, "用户名和密码不能为空！", Toast.LENGTH_SHORT).show();
			} else if (!passWord.equals(repeatEditText.getText().toString())) {
				Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
			} else {
				progressDialog.show();
				register(userName, passWord);
			}
			break;
		}
	}

	private void register(final String name, final String passWord) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String info = null;
				try {
					// URLEncoder escapes the values, e.g. a space becomes +, and
					// WebAccessTools.encode keeps + and % as they are, so the values are not
					// escaped a second time.
					info = new WebAccessTools(RegistrationActivity.this).getWebContent(
							AddrClass.url + "?r=passport/register"
									+ "&username=" + URLEncoder.encode(name, "UTF-8")
									+ "&password=" + URLEncoder.encode(passWord, "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// info stays null if building the URL throws, and the handler treats that like a
				// failed request.
				mHandler.obtainMessage(0, info).sendToTarget();
			}
		}).start();
	}
}
