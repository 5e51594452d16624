/*
 * Lets the user rate a purchased ticket and send the rating to the server. The rating is an
 * overall grade, four star ratings and required text, and the request runs on a worker thread. The
 * request thread only writes the shared status and message fields. A second thread polls status
 * every two seconds and posts a message to mHandler, which shows the outcome on the UI thread.
 * After a success, bacDateString becomes 1, which blocks another submission, and every exit path
 * returns position and bacDateString to DDTMainActivity as the activity result.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitCommentActivity extends Activity implements
		View.OnClickListener, RatingBar.OnRatingBarChangeListener {

	private RatingBar fuwuRatingBar;
	private RatingBar zhiliangRatingBar;
	private RatingBar huanjingRatingBar;
	private RatingBar xingjiabiRatingBar;
	EditText editText;
	private TextView goodbutton;
	private TextView notBadbutton;
	private TextView badbutton;
	private Button bacButton;
	/**
	 * Overall grade sent as zongping: "1", "2" or "3", set by the three grade buttons and starting
	 * as "1" in findView.
	 */
	String zongping;
	
	String productid=null;
	String ticketid = null;
	/**
	 * Position from the launching intent, handed back unchanged in every result intent.
	 */
	int position;
	protected ProgressDialog progressDialog;
	protected String status = null;
	protected String message = null;

	private Handler mHandler;
	/**
	 * 0 until a comment is accepted by the server, then 1; it gates the submit button and is
	 * returned to the caller.
	 */
	int bacDateString=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.submit_comment_activity);
		
		bacButton = (Button)findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		
		findView();

		progressDialog = new ProgressDialog(SubmitCommentActivity.this);
		progressDialog.setMessage("加载中...");
		
		SharedPreferences sp = getSharedPreferences("DDT_username", MODE_PRIVATE); // 私有数据
		sp.getString("uid", "");// 获取uid
		sp.getString("identify", "");// 获取identify
		
		// Created on the main thread, so handleMessage runs there and may touch dialogs and views
		// for messages posted by the polling thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Set before the dialog shows, so the result carries 1 however the user
					// leaves: dialog button, back button or back key.
					bacDateString=1;
					new AlertDialog.Builder(SubmitCommentActivity.this)
							.setMessage(""
									+ message)
							.setNegativeButton("知道了",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent = intent.setClass(SubmitCommentActivity.this,
													DDTMainActivity.class);
											Bundle bundle = new Bundle();
											bundle.putInt("position", position);
											bundle.putInt("bacDateString", bacDateString);
											intent.putExtras(bundle);
											setResult(Activity.RESULT_OK, intent);
											SubmitCommentActivity.this.finish();
											
										}
									}).show();
					
					// Clearing status keeps the poller from posting message 0 again on its next
					// pass.
					status = "";
					break;
				// On the error path the server or network message is shown and bacDateString stays
				// 0, so the user may submit again.
				case 1:
					Toast.makeText(SubmitCommentActivity.this,
							"" + message, Toast.LENGTH_SHORT).show();
					// 关闭进度条
					progressDialog.dismiss();
					status = "";
					break;
				case 2:
					// 关闭进度条
					progressDialog.dismiss();
					break;
				}
			}
		};
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The loop ends only after onDestroy sets destroyed, and a pass may still run up
				// to two seconds after that.
				while (!destroyed) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// status is read here without locking while the request thread writes it; the
					// catch keeps any exception from ending the loop.
					try {
						if (status.equals("success")) {

							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessage(msg);// 发送消息
							status = "";
						} else if (status.equals("error")) {
							Message msg = new Message();
							msg.what = 1;
							mHandler.sendMessage(msg);
							
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * Defaults all four bars to 5 stars to match the default grade "1", and reads ticketid,
	 * productid and position from the launching intent, with position falling back to 0.
	 */
	void findView() {
		fuwuRatingBar = (RatingBar) findViewById(R.id.fuwu_ratingbar);
		fuwuRatingBar.setOnRatingBarChangeListener(this);
		zhiliangRatingBar = (RatingBar) findViewById(R.id.zhiliang_ratingbar);
		zhiliangRatingBar.setOnRatingBarChangeListener(this);
		huanjingRatingBar = (RatingBar) findViewById(R.id.huanjing_ratingbar);
		huanjingRatingBar.setOnRatingBarChangeListener(this);
		xingjiabiRatingBar = (RatingBar) findViewById(R.id.xingjia_ratingbar);
		xingjiabiRatingBar.setOnRatingBarChangeListener(this);
		goodbutton = (TextView) findViewById(R.id.good_btn);
		goodbutton.setOnClickListener(this);
		notBadbutton = (TextView) findViewById(R.id.not_bad_btn);
		notBadbutton.setOnClickListener(this);
		badbutton = (TextView) findViewById(R.id.bad_btn);
		badbutton.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.context);

		fuwuRatingBar.setRating(5);
		zhiliangRatingBar.setRating(5);
		huanjingRatingBar.setRating(5);
		xingjiabiRatingBar.setRating(5);

		Button buttonSumbit = (Button) findViewById(R.id.submit_button);
		buttonSumbit.setOnClickListener(this);
		
		Intent intent = getIntent();
		ticketid = intent.getStringExtra("ticketid");
		productid = intent.getStringExtra("productid");
		position = intent.getIntExtra("position", 0);
		zongping = "1";
		RelativeLayout productRv = (RelativeLayout) findViewById(R.id.rv_name);
		productRv.setOnClickListener(this);
		
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			Intent intent = new Intent();
			intent = intent.setClass(SubmitCommentActivity.this,
					DDTMainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putInt("bacDateString", bacDateString);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			SubmitCommentActivity.this.finish();
			break;
		// The product row opens ProductDetailsActivity, passing productid under the key "id".
		case R.id.rv_name:
			Intent detailIntent = new Intent();
			detailIntent.putExtra("id", productid);
			detailIntent.setClass(SubmitCommentActivity.this, ProductDetailsActivity.class);
			startActivity(detailIntent);
			break;
		case R.id.submit_button:
			// Only a first submission with non-empty text is sent; once bacDateString is 1, a
			// dialog explains the ticket was already rated and closes with the result.
			if(bacDateString==0){
				if (editText.getText().toString().length()>0) {
					progressDialog.show();
					SharedPreferences sp = getSharedPreferences("DDT_username", MODE_PRIVATE); // 私有数据
					sp.getString("uid", "");// 获取uid
					sp.getString("identify", "");// 获取identify
					
					getProductList(sp.getString("uid", ""), sp.getString("identify", ""), zongping, fuwuRatingBar.getRating(),
							zhiliangRatingBar.getRating(), huanjingRatingBar.getRating(), xingjiabiRatingBar.getRating(), ticketid, editText.getText().toString());
				} else {
					Toast.makeText(SubmitCommentActivity.this, "请输入评价类容", Toast.LENGTH_SHORT).show();
				}
			}else {
				new AlertDialog.Builder(SubmitCommentActivity.this)
				.setMessage(""
						+ "您已经评价过了，不能重复评价，谢谢合作！")
				.setNegativeButton("知道了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent = intent.setClass(SubmitCommentActivity.this,
										DDTMainActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								bundle.putInt("bacDateString", bacDateString);
								intent.putExtras(bundle);
								setResult(Activity.RESULT_OK, intent);
								SubmitCommentActivity.this.finish();
								
							}
						}).show();		
			}
		
			
			break;
		case R.id.good_btn:
			
			// Each grade button highlights itself, turns the other two back to black on white, and
			// presets all four bars: "1" gives 5 stars, "2" gives 3 and "3" gives 2.
			zongping = "1";
			goodbutton.setBackgroundResource(R.drawable.load_yuanxing);
			goodbutton.setTextColor(Color.argb(255, 255, 255, 255));
			notBadbutton.setBackgroundColor(Color.argb(255, 255, 255, 255));
			notBadbutton.setTextColor(Color.argb(255, 0, 0, 0));
			badbutton.setBackgroundColor(Color.argb(255, 255, 255, 255));
			badbutton.setTextColor(Color.argb(255, 0, 0, 0));

			fuwuRatingBar.setRating(5);
			zhiliangRatingBar.setRating(5);
			huanjingRatingBar.setRating(5);
			xingjiabiRatingBar.setRating(5);
			break;
		case R.id.not_bad_btn:
			zongping = "2";
			notBadbutton.setBackgroundResource(R.drawable.load_yuanxing);
			notBadbutton.setTextColor(Color.argb(255, 255, 255, 255));
			goodbutton.setBackgroundColor(Color.argb(255, 255, 255, 255));
			goodbutton.setTextColor(Color.argb(255, 0, 0, 0));
			badbutton.setBackgroundColor(Color.argb(255, 255, 255, 255));
			badbutton.setTextColor(Color.argb(255, 0, 0, 0));

			fuwuRatingBar.setRating(3);
			zhiliangRatingBar.setRating(3);
			huanjingRatingBar.setRating(3);
			xingjiabiRatingBar.setRating(3);
			break;
		case R.id.bad_btn:
			zongping = "3";
			badbutton.setBackgroundResource(R.drawable.load_yuanxing);
			badbutton.setTextColor(Color.argb(255, 255, 255, 255));
			goodbutton.setBackgroundColor(Color.argb(255, 255, 255, 255));
			goodbutton.setTextColor(Color.argb(255, 0, 0, 0));
			notBadbutton.setBackgroundColor(Color.argb(255, 255, 255, 255));
			notBadbutton.setTextColor(Color.argb(255, 0, 0, 0));

			fuwuRatingBar.setRating(2);
			zhiliangRatingBar.setRating(2);
			huanjingRatingBar.setRating(2);
			xingjiabiRatingBar.setRating(2);
			break;
		}
		
	}

	/**
	 * Rounds a fractional rating up to the next whole star and lifts values below 1 to 1, so 2.5
	 * becomes 3 and 0.5 becomes 1, while whole values such as 2 match no branch. setRating fires
	 * this listener again with the whole value, which then matches no branch, so the nesting stops
	 * after one level.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		ratingBar.getId();
		RatingBar myRatingBar = (RatingBar) findViewById(ratingBar.getId());
		// 将评分向上取整到整星
		if (myRatingBar.getRating() < 1) {
			myRatingBar.setRating(1);
		} else if (1 < myRatingBar.getRating() && myRatingBar.getRating() < 2) {
			myRatingBar.setRating(2);
		} else if (2 < myRatingBar.getRating() && myRatingBar.getRating() < 3) {
			myRatingBar.setRating(3);
		} else if (3 < myRatingBar.getRating() && myRatingBar.getRating() < 4) {
			myRatingBar.setRating(4);
		} else if (4 < myRatingBar.getRating() && myRatingBar.getRating() < 5) {
			myRatingBar.setRating(5);
		}
	}


	/**
	 * Returns at once after starting a thread that sends the grade, the four ratings as Float text
	 * (5.0f becomes "5.0"), ticketid and the UTF-8 URL-encoded content. The outcome reaches the UI
	 * only through status and message, which the polling thread picks up.
	 */
	private void getProductList(final String uid, final String identify,
			final String zongping, final Float fuwu, final Float zhiliang,
			final Float huanjing, final Float xingjiabi, final String ticketid, final String content) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					info1 = "http://api.groupbuy.example/?r=user/comment" + "&zongping=" + zongping + "&fuwu="
							+ String.valueOf(fuwu) + "&huanjing=" + String.valueOf(huanjing) + "&zhiliang="
							+ String.valueOf(zhiliang) + "&xingjiabi=" + String.valueOf(xingjiabi) + "&ticketid=" + ticketid
							+ "&content=" + URLEncoder.encode(content, "UTF-8");
					// 以json对象的形式返回数据；用户ID和身份标识放在POST请求体里，不出现在网址中
					info = new WebAccessTools(SubmitCommentActivity.this).getWebContent(info1,
							"uid=" + uid + "&identify=" + identify);
					try {
						// A reply without these keys, or one that is not JSON, leaves status and
						// message as they were.
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 没有取回内容（网络不通等）
					message = "网络连接异常，请检查！";
					status = "error";
				}
			}
		}).start();

	}
	/**
	 * The last comment request URL and the raw reply text, both written by the request thread.
	 */
	protected String info1;
	protected String info;
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same result intent as the back button and returns false
		// in place of the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent = intent.setClass(SubmitCommentActivity.this,
					DDTMainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putInt("bacDateString", bacDateString);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			SubmitCommentActivity.this.finish();
			return false;
		}else {
			return super.onKeyDown(keyCode, event);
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
