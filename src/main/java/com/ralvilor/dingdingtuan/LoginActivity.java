/*
 * Logs a user in against the server and caches the session and the user profile in shared
 * preferences. onClick checks connectivity and input, then Login posts the credentials on a worker
 * thread that sets status and message and stores uid and identify under DDT_username. A polling
 * thread reads status, message and message1 every second and posts codes 0 to 2 to mHandler, while
 * Login posts code 3 itself when the reply has no status. Code 0 starts getPersonalInfomation,
 * whose reply fills personList, status and message1. Code 2 copies the profile into DDT_User_info,
 * returns RESULT_OK and finishes.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class LoginActivity extends Activity implements View.OnClickListener {
	private Button bacButton;
	private Button loginButton;

	private EditText userNameEditText;
	private EditText passWordEditText;
	
	private String userName;
	private String passWord;
	
	private RelativeLayout regsiterRelativeLayout;
	private Handler mHandler;
	
	/**
	 * Holds the list object of the user info reply, and stays null until that reply has been
	 * parsed.
	 */
	private JSONObject personList = null;
	
	protected String message;
	protected String message1;
	protected String USER_NAME_IN_APP;
	protected Object user_name_in_app;
	
	protected String status;
	protected ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("登录中...");

		findView();

		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
				case 0:
					// Only this exact success text moves on to the profile request.
					if(message.equals("登录成功")){
						progressDialog.dismiss();
						progressDialog.setMessage("正在获取用户资料，请稍后！");
						progressDialog.show();
						// Resetting status and message keeps the poller from sending code 0 again
						// until the profile request sets status.
						status = "";
						message = null;						
						SharedPreferences sp=getSharedPreferences("DDT_username", Activity.MODE_PRIVATE);
					    // uid and identify are the values the Login thread stored, or empty
					    // strings if none were saved.
					    getPersonalInfomation(sp.getString("uid", ""),sp.getString("identify", ""));
						
					}
					break;
				case 1:
					// Clearing status stops the poller from repeating code 1 every second.
					status = "";
					Toast.makeText(LoginActivity.this, message+"", Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					break;
				case 2:
					status = "";
					// Clearing message1 and status makes code 2 run once.
					message1 = null;
					try {
						SharedPreferences sp = getSharedPreferences("DDT_User_info", Activity.MODE_PRIVATE);
						SharedPreferences.Editor sharedata = sp.edit();
						sharedata.putString("username", personList.getString("username"));
						sharedata.putString("money", personList.getString("money"));
						sharedata.putString("extcredits2", personList.getString("extcredits2"));
						sharedata.putString("qq", personList.getString("qq"));
						sharedata.putString("email", personList.getString("email"));
						sharedata.putString("face", personList.getString("face"));
						sharedata.putString("unpay_orders", personList.getString("unpay_orders"));
						sharedata.putString("pay_orders", personList.getString("pay_orders"));
						sharedata.putString("my_tickets", personList.getString("my_tickets"));
						sharedata.putString("be_comment", personList.getString("be_comment"));
						sharedata.putString("phone", personList.getString("phone"));
						sharedata.putString("qrcode", personList.getString("qrcode"));
						sharedata.putString("signature", personList.getString("signature"));
						sharedata.commit();
					} catch (Exception e) {// 回复里没有用户资料时personList为null
						e.printStackTrace();
					}
					Intent mIntent = new Intent(); 
					mIntent = mIntent.setClass(LoginActivity.this, DDTMainActivity.class);
					Bundle bundle=new Bundle();
					// The caller receives RESULT_OK with result 0 in the extras.
					bundle.putInt("result", 0);
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent); 
					finish();
					progressDialog.dismiss();
					break;
				case 3:
					progressDialog.dismiss();
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
					alertDialog.setMessage("服务器繁忙，请稍后再试！");
					alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.show();
					break;
				}
				
			}
			
		};

		// 新建一个线程，检测message中的消息并对其mHandler的消息进行分解
			new Thread(new Runnable() {
				
				@Override
				public void run() {

					 // status is null before any reply, so status.equals throws and the catch
					 // below swallows it on each pass until a login reply sets it.
					 while(!destroyed){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						try {
							/*
							 * status==success时，登录成功 网络出现错误 status==error时，登录失败
							 */
							if (status.equals("success") && message != null) {// 登录成功
								Message message = new Message();
								message.what = 0;
								mHandler.sendMessage(message);
							} else if (status.equals("error")) {// 登录失败或网络错误

								 Message message = new Message();
								 message.what = 1;
								 mHandler.sendMessage(message);
							} else if (status.equals("success") && message1 != null) {// 获得用户资料成功
								Message message = new Message();
								message.what = 2;
								mHandler.sendMessage(message);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}
			}).start();	

	}

	public void findView() {
		bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		userNameEditText = (EditText) findViewById(R.id.user_name);		
		passWordEditText = (EditText) findViewById(R.id.passWord);
		regsiterRelativeLayout = (RelativeLayout) findViewById(R.id.regsiter_rv);
		regsiterRelativeLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			finish();
			break;

		case R.id.login_button:// 登入
			// Clearing both fields keeps the poller from acting on a reply from an earlier
			// attempt.
			message = null;
			status = null;
			
			boolean flage = TestInternet();
			
			if (flage == true) {
				userName = userNameEditText.getText().toString();
				passWord = passWordEditText.getText().toString();
				
				
				// break leaves the switch early, so no progress dialog is shown and no request is
				// sent for empty input.
				if (userName.equals("")){
					Toast.makeText(this, "请输入用户名！", Toast.LENGTH_SHORT).show();
					break;
				}
				if (passWord.equals("")){
					Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
					break;
				}
				progressDialog.show();
				Login(userName, passWord);

			} else if (flage == false) {
				Toast.makeText(this, "网络没有连接！请检查网络设置！", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.regsiter_rv:
			Intent intent_reg = new Intent(this, RegistrationActivity.class);
			startActivity(intent_reg);
			break;

		default:
			break;
		}
	}

	@SuppressWarnings("null")
	public void Login(String name, String passWord) {
		
		final String name1 = name;
		final String passWord1 = passWord;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					// The URL is built from the shared base address in AddrClass.
					String urlString = AddrClass.url + "?r=passport/login";
					// 用户名和密码放在POST请求体里，不出现在网址中
					String info = new WebAccessTools(LoginActivity.this).getWebContent(urlString,
							"username=" + URLEncoder.encode(name1, "UTF-8")
							+ "&password=" + URLEncoder.encode(passWord1, "UTF-8"));
					
					try {
						// A reply without a status field, or one that is not JSON, makes this
						// throw and posts code 3, the server busy dialog.
						status = new JSONObject(info).getString("status");						
					} catch (Exception e) {
						e.printStackTrace();
						Message message = new Message();
						message.what = 3;
						mHandler.sendMessage(message);
					}
					
					try {
						SharedPreferences.Editor sharedata = getSharedPreferences("DDT_username",
								MODE_PRIVATE).edit();
						
						String uid = null;
						String identify = null;
						try {
							// message is written after status, which is why the poller's success
							// branch also waits for message to be non-null.
							message = new JSONObject(info).getString("message");
						} catch (Exception e) {
							e.printStackTrace();
						}
						sharedata.putString("message", message);
						
						JSONObject list = null;
						try {
							list = new JSONObject(info).getJSONObject("list");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// If the reply has no list, list stays null, this call throws, and the
						// outer catch skips the commit, so no uid or identify are saved.
						uid = list.getString("uid");
						identify = list.getString("identify");				

						
						sharedata.putString("uid", uid);
						sharedata.putString("identify", identify);
						sharedata.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}).start();		
	
}
	private void getPersonalInfomation(String uid,String id){
		
		final String userId = uid;
		final String identify = id;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		
				try{
					// uid and identify are passed as query parameters without URL encoding.
					String urlString = AddrClass.url + "?r=user/info&uid=" + userId + "&identify=" + identify;
								
					String info = new WebAccessTools(LoginActivity.this).getWebContent(urlString);
				
					
					// 先取用户资料，再设置状态，轮询线程看到状态时资料已经就绪
					try {
						
						personList = new JSONObject(info).getJSONObject("list");
						
					}catch(JSONException e){
						e.printStackTrace();
					}					
					
					try {
						// The poller's profile branch needs both status "success" and a non-null
						// message1, so it fires only after both are set.
						status = new JSONObject(info).getString("status");	
						message1 = new JSONObject(info).getString("message");	
						
					}catch(JSONException e){
						e.printStackTrace();
					}
					
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}).start();		
			
}
	
	/**
	 * Returns true when either legacy network slot is CONNECTED, slot 0 being mobile and slot 1
	 * being wifi.
	 */
	public boolean TestInternet() {
		NetworkInfo.State mobile;
		NetworkInfo wifi;
		boolean flag = false;
		String connectionState = null;

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// A failed mobile lookup counts as UNKNOWN, so wifi alone can still decide the result.
			mobile = conMan.getNetworkInfo(0).getState();
		} catch (Exception e1) {
			e1.printStackTrace();
			mobile = NetworkInfo.State.UNKNOWN;
		}// 获得网络连接信息
		
		wifi = conMan.getNetworkInfo(1);
		NetworkInfo.State wifi1 = wifi.getState();

		connectionState = mobile.toString();
		// The enum's name is compared as a string, so only the CONNECTED state sets the flag.
		if (connectionState.equals("CONNECTED")) {
			flag = true;
		}
		connectionState = wifi1.toString();
		if (connectionState.equals("CONNECTED")) {
			flag = true;
		}
		return flag;
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// destroyed is volatile, so the polling thread sees this write and stops.
		destroyed = true;
		super.onDestroy();
	}
}
