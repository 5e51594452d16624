/*
 * Lists a seller's finished group buys. The seller id from the id extra goes into the
 * shop/overGroupon URL, which is fetched on a background thread, and the response comes back as
 * message 0 to mHandler. The handler fills mData and the parallel imageUrls array for
 * ProductAdapter. Tapping a row opens the product details with its id and an overed flag set to
 * true.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvilor.dingdingtuan.ProductDetailsActivity;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.adapter.ProductAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商家已结束的团购
 */
public class OveredGroupBuyActivity extends Activity implements AdapterView.OnItemClickListener {

	List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * One slot per row, filled at the row's index, so more than 100 products throws and keeps the
	 * first 100.
	 */
	private String[] imageUrls = new String[100];
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overed_group_buy_activity);
		findViewById(R.id.back_to_homepage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final ListView listView = (ListView) findViewById(R.id.product_list);
		listView.setOnItemClickListener(this);
		final ProductAdapter adapter = new ProductAdapter(this, mData,
				ImageLoader.getInstance(), imageUrls, null, null, true);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// No status is checked here: a null or non-JSON response throws into the
					// catch, and a response without lists leaves the list empty.
					JSONArray lists = new JSONObject((String) msg.obj).optJSONArray("lists");
					for (int i = 0; lists != null && i < lists.length(); i++) {
						JSONObject product = lists.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", product.getString("id"));
						map.put("flag", product.getString("flag"));
						// Prices and sales count keep their JSON type through get, while id and
						// flag are read as strings.
						map.put("nowprice", product.get("nowprice"));
						map.put("price", product.get("price"));
						map.put("sells_count", product.get("sells_count"));
						imageUrls[mData.size()] = product.getString("image");
						mData.add(map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set after the loop, even on error, so the rows parsed before any failure are
				// shown.
				listView.setAdapter(adapter);
			}
		};

		final String url = AddrClass.url + "?r=shop/overGroupon&sellerid="
				+ getIntent().getStringExtra("id");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String info = new WebAccessTools(OveredGroupBuyActivity.this).getWebContent(url);
				mHandler.obtainMessage(0, info).sendToTarget();
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ProductDetailsActivity.class);
		// The id was stored with getString, so toString gives back that string unchanged.
		intent.putExtra("id", mData.get(position).get("id").toString());
		intent.putExtra("overed", true);
		startActivity(intent);
	}
}
