/*
 * Shows a fixed list of banks and, when one is tapped, sends it to the shop API as the payment
 * type for the order named by the "orderid" intent extra. If that succeeds, it asks the API for
 * the Guofubao payment data for the same order. Network calls run on their own threads and only
 * write results into fields. A polling thread started in onCreate checks those fields once a
 * second and posts messages to mHandler, which updates the progress dialog and toasts on the main
 * thread. Credentials come from the "DDT_username" preferences, and polling ends when onDestroy
 * sets destroyed.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.adapter.BankListAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 付款方式/银行卡列表界面
 */
public class BnakListActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	// 列表相关
	List<Map<String, Object>> mData;
	/**
	 * Holds the activity itself, so worker threads can build WebAccessTools and the handler can
	 * show toasts.
	 */
	Context context;
	Map<String, Object> map = new HashMap<String, Object>();
	ListView listView;

	// 数据处理相关
	String info = "";
	/**
	 * Null means no payment-type reply is pending; setPayType sets it and the handler clears it,
	 * so the polling loop posts message 0 only while a reply waits.
	 */
	protected String message = null;
	protected String status;
	String orderId;
	protected ProgressDialog progressDialog;
	private Handler mHandler;
	/**
	 * The polling loop posts message 1 once this equals "获取成功"; the handler resets it to "" so the
	 * message is sent only once per reply.
	 */
	protected String messageGuofubao = "";
	protected String statusGuofubao = "";
	protected JSONObject listGuofubao;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bank_list_activity);

		Button backToHomepage = (Button) this.findViewById(R.id.back_to_homepage);
		backToHomepage.setOnClickListener(this);

		context = this;
		listView = (ListView) this.findViewById(R.id.bank_list);
		listView.setOnItemClickListener(this);
		// Each row map carries a "name" and an "iocn" drawable, and the row position later decides
		// the paytype sent to the server.
		mData = getData();

		BankListAdapter adapter = new BankListAdapter(this, mData);
		listView.setAdapter(adapter);

		orderId = this.getIntent().getStringExtra("orderid");

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请求中...");

		// Created in onCreate on the main thread, so handleMessage runs there even though messages
		// are sent from the polling thread.
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					// 支付方式已提交，接着请求国付宝信息；提交失败时提示原因
					if (!"success".equals(status)) {
						// On failure the dialog closes and message is cleared, so polling stops
						// repeating the toast until the user taps another bank.
						progressDialog.dismiss();
						Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
						message = null;
						break;
					}
					message=null;
					progressDialog.dismiss();
					SharedPreferences sp = getSharedPreferences("DDT_username",Activity.MODE_PRIVATE);
					sp.getString("uid", "");
					sp.getString("identify", "");
					// Credentials default to "" when absent and are passed on unchanged;
					// getGuoFuBao runs only after the server has returned status "success".
					getGuoFuBao(sp.getString("uid", ""), sp.getString("identify", ""), orderId);
					// The dialog is shown again for the second request and is dismissed in case 1
					// only when messageGuofubao reads "获取成功".
					progressDialog.show();


					break;

				case 1:
					// 国付宝信息已取回，关掉进度框
					messageGuofubao = "";
					progressDialog.dismiss();
					break;

				default:
					break;
				}
			}
		};
		// Polls shared fields every second rather than being called back by the request threads;
		// the loop checks destroyed on each pass, so it exits after onDestroy.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (message != null) {
						Message message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
					}
					
					if (messageGuofubao.equals("获取成功")) {
						Message message = new Message();
						message.what = 1;
						mHandler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	/**
	 * Builds 13 rows in fixed order, positions 0 to 12, all using the same drawable; the order
	 * matters because onItemClick turns the position into the paytype.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "工商银行");
		map.put("iocn", R.drawable.gongshang);
		list.add(map);

		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", "建设银行");
		map1.put("iocn", R.drawable.gongshang);
		list.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("name", "农业银行");
		map2.put("iocn", R.drawable.gongshang);
		list.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("name", "中国银行");
		map3.put("iocn", R.drawable.gongshang);
		list.add(map3);

		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("name", "邮储银行");
		map4.put("iocn", R.drawable.gongshang);
		list.add(map4);

		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("name", "交通银行");
		map5.put("iocn", R.drawable.gongshang);
		list.add(map5);

		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("name", "中信银行");
		map6.put("iocn", R.drawable.gongshang);
		list.add(map6);

		Map<String, Object> map7 = new HashMap<String, Object>();
		map7.put("name", "光大银行");
		map7.put("iocn", R.drawable.gongshang);
		list.add(map7);

		Map<String, Object> map8 = new HashMap<String, Object>();
		map8.put("name", "华夏银行");
		map8.put("iocn", R.drawable.gongshang);
		list.add(map8);

		Map<String, Object> map9 = new HashMap<String, Object>();
		map9.put("name", "民生银行");
		map9.put("iocn", R.drawable.gongshang);
		list.add(map9);

		Map<String, Object> map10 = new HashMap<String, Object>();
		map10.put("name", "招商银行");
		map10.put("iocn", R.drawable.gongshang);
		list.add(map10);

		Map<String, Object> map11 = new HashMap<String, Object>();
		map11.put("name", "浦发银行");
		map11.put("iocn", R.drawable.gongshang);
		list.add(map11);

		Map<String, Object> map12 = new HashMap<String, Object>();
		map12.put("name", "广发银行");
		map12.put("iocn", R.drawable.gongshang);
		list.add(map12);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		SharedPreferences sp = getSharedPreferences("DDT_username",
				Activity.MODE_PRIVATE);
		sp.getString("uid", "");
		sp.getString("identify", "");
		// 支付类型编号从 2 开始
		String paytype = (position + 2) + "";
		// The paytype is the row position plus 2, so tapping 中国银行 at position 3 sends "5" and the
		// last row, 广发银行 at 12, sends "14".
		setPayType(sp.getString("uid", ""), sp.getString("identify", ""),
				orderId, paytype);
		progressDialog.show();
	}

	/**
	 * The request runs on a new thread and returns at once; the result arrives only through the
	 * status and message fields, which the polling loop watches.
	 */
	public void setPayType(final String uid, final String identify,
			final String orderid, final String paytype) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Values are appended to the query string without URL encoding.
					info = "http://api.shop.example/?r=buy/orderPayment&uid="
							+ uid + "&identify=" + identify + "&orderid="
							+ orderid + "&paytype=" + paytype;
					info = new WebAccessTools(context).getWebContent(info);
					try {
						JSONObject jsonObject = new JSONObject(info);
						// A reply that is not JSON or lacks "status" sets status to "error", so
						// the handler takes the failure path.
						status = jsonObject.getString("status");
					} catch (Exception e) {
						e.printStackTrace();
						status = "error";
					}

					SharedPreferences sharedPreferences = getSharedPreferences(
							"DDT_username", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("status", status);

					try {
						JSONObject jsonObject = new JSONObject(info);
						// Setting message is what wakes the polling loop, and status is written
						// before it. A reply without "message" sets a network-error text, so
						// message is never left null here.
						message = jsonObject.getString("message");
					} catch (Exception e) {
						e.printStackTrace();
						message = "网络连接异常，请检查！";
					}
					editor.putString("message", message);

					try {
						JSONObject jsonObject2 = new JSONObject(info);
						jsonObject2.getJSONObject("list");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Works the same way as setPayType but signals through messageGuofubao instead of message.
	 */
	public void getGuoFuBao(final String uid, final String identify, final String orderid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String info = "http://api.shop.example/?r=buy/guofubao&uid="
							+ uid + "&identify=" + identify + "&orderid="
							+ orderid;
					info = new WebAccessTools(context).getWebContent(info);
					try {
						JSONObject jsonObjectGuofubao = new JSONObject(info);
						// If parsing fails, statusGuofubao keeps its previous value rather than
						// being set to an error marker.
						statusGuofubao = jsonObjectGuofubao.getString("status");
					} catch (Exception e) {
						e.printStackTrace();
					}

					SharedPreferences sharedPreferences = getSharedPreferences(
							"DDT_username", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("status", status);

					try {
						JSONObject jsonObjectGuofubao = new JSONObject(info);
						// When the reply's message is "获取成功", the polling loop posts message 1 and
						// the progress dialog closes; any other text leaves the dialog open.
						messageGuofubao = jsonObjectGuofubao.getString("message");
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						JSONObject jsonObjectGuofubao = new JSONObject(info);
						// Stores the reply's "list" object; if parsing fails, the previous value
						// is kept.
						listGuofubao = jsonObjectGuofubao
								.getJSONObject("list");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			this.finish();
			break;
		default:
			break;
		}
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// Stops the polling loop, which sees the flag at the end of its current one-second sleep.
		destroyed = true;
		super.onDestroy();
	}
}
