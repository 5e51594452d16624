/*
 * Lists the signed-in user's group-buy tickets. onCreate builds the URL from the uid and identify
 * saved in preferences, fetches it on a background thread, and posts the response string as
 * message 0 to mHandler. The handler parses it on the main thread into mData rows and the parallel
 * imageUrls array used by MyTicketAdapter, and a non-success status opens the login screen
 * instead. Tapping a row copies the same six KEYS into extras for the ticket detail screen.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvilor.dingdingtuan.adapter.MyTicketAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的团购券列表
 */
public class MyBuyCouponsActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Fields copied from each JSON ticket into a row map and later into detail extras; a ticket
	 * missing one makes getString throw and ends parsing at that ticket.
	 */
	private static final String[] KEYS = { "ticketid", "flag", "number",
			"password", "perioddate", "ph_img" };

	List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Fixed at 100 slots and indexed by row position, so a 101st ticket throws
	 * ArrayIndexOutOfBoundsException and parsing stops with the first 100 rows kept.
	 */
	String[] imageUrls = new String[100];
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_buy_coupons_activity);
		findViewById(R.id.back_to_homepage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final ListView listView = (ListView) findViewById(R.id.my_buy_coupons_listview);
		listView.setOnItemClickListener(this);
		final MyTicketAdapter adapter = new MyTicketAdapter(this, mData,
				ImageLoader.getInstance(), imageUrls, null);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// A null response from a failed request makes this constructor throw, which
					// falls to the catch and then shows the empty-list hint.
					JSONObject answer = new JSONObject((String) msg.obj);
					// On any status but success the handler returns before setting the adapter, so
					// the list and hint keep their initial state.
					if (!answer.getString("status").equals("success")) {
						startActivity(new Intent(MyBuyCouponsActivity.this, LoginActivity.class));
						return;
					}
					JSONArray lists = answer.optJSONArray("lists");
					for (int i = 0; lists != null && i < lists.length(); i++) {
						JSONObject ticket = lists.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						for (String key : KEYS) {
							map.put(key, ticket.getString(key));
						}
						// The URL is stored at mData.size() before the add, so its index matches
						// the row's position.
						imageUrls[mData.size()] = ticket.getString("ph_img");
						mData.add(map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The adapter is set even after a parse error, showing whatever rows were added
				// before it.
				listView.setAdapter(adapter);
				// 没有团购券时显示提示
				findViewById(R.id.textview).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
			}
		};

		SharedPreferences sp = getSharedPreferences("DDT_username", MODE_PRIVATE);
		final String url = AddrClass.url + "?r=user/tickets&uid=" + sp.getString("uid", "")
				+ "&identify=" + sp.getString("identify", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String info = new WebAccessTools(MyBuyCouponsActivity.this).getWebContent(url);
				// Posting to mHandler moves JSON parsing and view updates onto the main thread,
				// which created the handler.
				mHandler.obtainMessage(0, info).sendToTarget();
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, MyTicketDetailAcitivity.class);
		for (String key : KEYS) {
			// Every value was stored with getString, so toString passes it through unchanged.
			intent.putExtra(key, mData.get(position).get(key).toString());
		}
		startActivity(intent);
	}
}
