/*
 * Shows a paged, pull-to-refresh list of the user's items awaiting evaluation, fetched from the
 * server as JSON. onLoad reads the stored uid and identify and starts a background fetch that
 * writes status, message and productList into fields. A second thread, started in onCreate, checks
 * status once a second and turns it into handler messages, which fill mData on the UI thread.
 * flagFirst decides whether a success replaces the list or appends to it, while page and
 * flagCanLoadMore track paging. Tapping a row opens SubmitCommentActivity, and a result flagged 1
 * removes that row.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.adapter.EvaluateAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitEvaluateActivty extends Activity implements AdapterView.OnItemClickListener,
View.OnClickListener,XListView.IXListViewListener{
	
	private Button loginButton, bacButton;
	private RelativeLayout regsiterRelativeLayout;
	EvaluateAdapter adapter;
	protected ProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * status is written by the fetch thread, read by the polling thread, and reset by the handler
	 * or poller once a value has been acted on.
	 */
	protected String status = "", message = "", info1;
	/**
	 * Holds only the latest fetched page, not the whole list, and is set to null when the response
	 * has no "lists" array.
	 */
	protected JSONArray productList = new JSONArray();
	/**
	 * True until a first page has been shown; onRefresh sets it again so the next success replaces
	 * mData instead of appending.
	 */
	protected boolean flagFirst = true;
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Backing rows for the adapter, one map per entry with keys flag, productid, ticketid, number
	 * and password.
	 */
	List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	XListView listView;
	/**
	 * Page number of the most recent request; onLoadMore increments it and a failed load-more
	 * rolls it back.
	 */
	private int page = 1;
	private boolean flagCanLoadMore = true;//解决按钮重复提交的情况

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_evaluate_activty);
		adapter = new EvaluateAdapter(WaitEvaluateActivty.this, mData);

		bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(WaitEvaluateActivty.this);

		listView = (XListView) findViewById(R.id.listView_unfeedback);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);

		progressDialog = new ProgressDialog(WaitEvaluateActivty.this);
		progressDialog.setMessage("加载中...");

		info1 = AddrClass.url;
		info1 = info1
				+ "?r=user/myComments" + "&uid=" + ""
			+ "&page=" + "1" + "&pagesize=30" + "&identify=" + ""
				+ "&pay="+1;
		// Starts the first fetch right away; it only writes fields, so it does not depend on
		// mHandler, which must exist before the polling thread below starts.
		WaitEvaluateActivty.this.onLoad();
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					progressDialog.dismiss();
					// When the first load returns no list, flagFirst stays true, so a later
					// success still takes this replace path.
					if(flagFirst == true && WaitEvaluateActivty.this.productList != null)
					{
						TextView hintTextView = (TextView)findViewById(R.id.textview);
						hintTextView.setVisibility(View.GONE);
						
						mData.clear(); //清除
						listView.stopRefresh();
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						long now = System.currentTimeMillis();
						sDateFormat.format(now);
						listView.setRefreshTime(sDateFormat.format(now));
						for (int i = 0; i < productList.length(); i++) {
							JSONObject jsonObj = null;
							map = new HashMap<String, Object>();
							try {
								// An entry missing any of the five keys throws, is skipped, and
								// shows a toast, so mData can hold fewer rows than the page
								// returned.
								jsonObj = (JSONObject) productList.opt(i);
								map.put("flag",
										jsonObj.getString("flag"));
								map.put("productid",
										jsonObj.get("productid"));
								map.put("ticketid",
										jsonObj.getString("ticketid"));
								map.put("number",
										jsonObj.getString("number"));
								map.put(
										"password",
										jsonObj.get(
										"password"));
								mData.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(
										WaitEvaluateActivty.this, ""
												+ message, Toast.LENGTH_SHORT)
										.show();
							}
						}
						adapter.notifyDataSetChanged();
						listView.setAdapter(adapter);
						// From here on, a "success" status makes the poller send message 3, so
						// later pages are appended.
						flagFirst = false;
						message = null;
					}
					else 
					{
						TextView hintTextView = (TextView)findViewById(R.id.textview);
						// No list came back, so the hint text is shown in place of the rows.
						hintTextView.setVisibility(View.VISIBLE);
					}
					
					break;
				case 1:
					// Reached on an "error" status. Clearing status stops the poller from opening
					// the login screen again each second.
					startActivity(new Intent(WaitEvaluateActivty.this,
							LoginActivity.class));
					progressDialog.dismiss();
					status = "";
					break;
				case 2:
					// 请求失败：提示，停下列表的刷新和加载，加载更多时退回原来的页码以便再试
					Toast.makeText(WaitEvaluateActivty.this, "" + message,
							Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					listView.stopRefresh();
					listView.stopLoadMore();
					if (!flagCanLoadMore) {
						page = page - 1;
						flagCanLoadMore = true;
					}
					break;
				case 3:
					if(WaitEvaluateActivty.this.productList != null)
					{
						TextView hintTextView = (TextView)findViewById(R.id.textview);
						hintTextView.setVisibility(View.GONE);
						
						// Unlike message 0, this case does not clear mData or reset the adapter;
						// it adds the new page's rows after the existing ones.
						listView.stopLoadMore();
						
						for (int i = 0; i < productList.length(); i++) {
							JSONObject jsonObj = null;
							map = new HashMap<String, Object>();
							try {
								jsonObj = (JSONObject) productList.opt(i);
								map.put("flag",
										jsonObj.getString("flag"));
								map.put("productid",
										jsonObj.get("productid"));
								map.put("ticketid",
										jsonObj.getString("ticketid"));
								map.put("number",
										jsonObj.getString("number"));
								map.put(
										"password",
										jsonObj.get(
										"password"));
								mData.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(
										WaitEvaluateActivty.this, ""
												+ message, Toast.LENGTH_SHORT)
										.show();
							}
						}
						adapter.notifyDataSetChanged();
						message = null;
						status = "";
						// Allows onLoadMore to request the next page again.
						flagCanLoadMore = true;
					}
					else
					{
						listView.stopLoadMore();
					}
					break;
				default:
					break;
				}
			}
		};

		progressDialog.show();

		// Polls the request status once a second and forwards it to the handler
		new Thread(new Runnable() {

			public void run() {
				// destroyed is volatile, so the flag set in onDestroy is seen here and the loop
				// ends within about one sleep.
				while (!destroyed) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						// The polling loop runs until the screen is destroyed and drives it: a "success"
						// status while flagFirst is true becomes message 0, which replaces the
						// list, and once flagFirst is false it becomes message 3, which appends.
						// Because status is cleared only on the message-0 path here, the handler
						// must reset it for message 3.
						if (status.equals("success") && flagFirst == true) {
							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
							status = "";
						} else if (status.equals("error")) {
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						}else if(status.equals("success") && flagFirst == false)
						{
							Message message = new Message();
							message.what = 3;
							mHandler.sendMessage(message);
						} else if (status.equals("fail")) {
							mHandler.sendEmptyMessage(2);
							status = "";
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(WaitEvaluateActivty.this, "" + message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}).start();

	}

	private void getUnEvaluateList(final String uid, final String identify,
			final int page) {
		new Thread(new Runnable() {

			public void run() {
				try {
					info1 = AddrClass.url;
					// Uses a page size of 21, which onLoadMore's modulo check relies on; the
					// earlier URL built in onCreate is overwritten here.
					info1 = info1
							+ "?r=user/myComments" + "&uid=" + uid
						+ "&page=" + page + "&pagesize=21" + "&identify=" + identify
							+"&pay="+1;
					WebAccessTools webtools = new WebAccessTools(WaitEvaluateActivty.this);
					// A network failure throws out of this block into the outer catch, which sets
					// status to "fail" so the poller sends message 2.
					info1 = webtools.getWebContent(info1);
					try {
						// If either parse fails, status stays at its old value. Without "lists",
						// productList is null: there is no data.
						status = new JSONObject(info1).getString("status");
						message = new JSONObject(info1).getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						productList = new JSONObject(info1)
								.getJSONArray("lists");
					} catch (JSONException e) {
						e.printStackTrace();
						productList = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 没有取回内容（网络不通等）
					message = "网络连接异常，请检查！";
					status = "fail";
				}
			}
		}).start();
	}

	/**
	 * Only the back button is handled. It finishes with RESULT_OK and a "result" of 0 for the
	 * caller.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			Intent intent = new Intent();
			intent = intent.setClass(WaitEvaluateActivty.this,
					DDTMainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("result", 0);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Intent intent = new Intent();
			intent = intent.setClass(WaitEvaluateActivty.this,
					RightItemActivity.class);
			Bundle bundle = new Bundle();
			// The clicked list position is reduced by two to get the mData index. For example,
			// position 2 maps to row 0. An index out of range throws and is caught, so nothing
			// opens.
			intent.putExtra("position", position - 2);
			bundle.putString("string", "12345");
			intent.putExtras(bundle);
			intent.putExtra("ticketid", mData.get(position - 2).get("ticketid")
					.toString());
			intent.putExtra("productid",
					mData.get(position - 2).get("productid").toString());
			
			// This replaces the class set above, so SubmitCommentActivity is the screen that
			// actually starts.
			intent.setClass(WaitEvaluateActivty.this,
					SubmitCommentActivity.class);
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; other codes leave the list unchanged.
		switch (resultCode) {
		case Activity.RESULT_OK:
			Bundle bundle = data.getExtras();
			if (bundle.getInt("bacDateString") == 1) {
				// The returned position is used directly as an mData index, the same kind of index
				// that onItemClick sent.
				mData.remove(bundle.getInt("position"));
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	private void onLoad() {
		// 取到保存的uid
		SharedPreferences sp = getSharedPreferences("DDT_username", MODE_PRIVATE);
		getUnEvaluateList(
				sp.getString("uid", ""), 
				sp.getString("identify", ""),
				page);
	}

	public void onRefresh() {
		page = 1;
		flagFirst = true;
		// Because flagFirst is true again, a successful reload reaches message 0, which clears
		// mData before adding the new rows.
		onLoad();
		listView.stopLoadMore();
	}

	public void onLoadMore() {
		// A row count that is a whole multiple of 21 means the last page was full. For example, 42
		// rows leads to a request for page 3, while 35 rows goes to the no-more-data branch.
		// flagCanLoadMore blocks a second request until message 2 or message 3 resets it.
		if(adapter.getCount()%21 == 0 && flagCanLoadMore == true)
		{
			page++;
			onLoad();
			flagCanLoadMore = false;
		}else 
		{
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.xlistview_footer, null);
	        View view = linearLayout.findViewById(R.id.xlistview_footer_content);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.MATCH_PARENT, 
	        		LinearLayout.LayoutParams.WRAP_CONTENT);
	        view.setLayoutParams(params);//界面未显示
	        TextView tv = (TextView) view.findViewById(R.id.xlistview_footer_hint_textview);
	        tv.setText("没有更多了数据了！");
			// Both this toast and stopLoadMore end the pull-up gesture without making any request.
			Toast.makeText(this, "没有更多的数据了！",
					Toast.LENGTH_SHORT).show();
			listView.stopLoadMore();
		}
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so the polling loop exits on its next check.
		destroyed = true;
		super.onDestroy();
	}
}
