/*
 * Shows one category's group-buy products in a paged pull-to-refresh list. getProductList fetches
 * a page on a worker thread and leaves the reply in message and productList. A poller thread
 * started by Listener checks these every second and posts to mHandler, which on the UI thread
 * turns each product into a row map in mData and an image URL in imageUrls, the two lists
 * ProductAdapter reads. onRefresh and onLoadMore change page and fetch again, a tapped row opens
 * ProductDetailsActivity with its id, and setting destroyed in onDestroy ends the poller.
 */
package com.ralvilor.dingdingtuan.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ralvilor.dingdingtuan.ProductDetailsActivity;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.adapter.ProductAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABSGroupBuyListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private XListView myListView;
	private ProductAdapter adapter;
	String category;
	protected Handler mHandler;
	protected ProgressDialog progressDialog;
	// 分类
	private String[] titlePopupWindow = { "摄影写真", "亲子教育", "娱乐休闲", "美妆护肤",
			"汽车保养", "美食餐饮", "年货主题", "现代家电", "服装鞋帽", "生活家居", "旅游景点" };
	// 分类编号
	String[] categoryCodes = { "48", "46", "49", "47", "45", "43", "44", "62",
			"63", "65", "74" };
	protected String info = null;
	protected String message = null;
	/**
	 * Holds the last fetched "lists" array; null means the fetch or parse failed, which the
	 * handler shows as no data.
	 */
	protected JSONArray productList = new JSONArray();
	List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	Map<String, Object> map = new HashMap<String, Object>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The image URL for row i sits at index i, matching mData, so the adapter can find a row's
	 * picture by its position.
	 */
	private String[] imageUrls = new String[1000];
	/**
	 * Blocks a second load-more until the requested page has been shown.
	 */
	private boolean flagCanLoadMore = true;
	/**
	 * 1-based page number sent to the server; 1 also tells the handler to clear the list first.
	 */
	private int page = 1;
	/**
	 * Chooses which handler case the poller sends; onRefresh sets it back to true.
	 */
	private boolean flagFirst = true;
	public String keyWord = null;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abs_group_buy_list_activity);
		init();
	}

	private void init() {
		findViewById(R.id.back_to_homepage).setOnClickListener(this);
		// The starting intent must carry an "id" extra; it serves both as the query category and
		// to pick the title.
		category = getIntent().getStringExtra("id").toString();
		// 根据取得的category获取列表数据
		getProductList(category, page);
		String string = "";
		TextView textView = (TextView) findViewById(R.id.abs_group_list_title);
		for (int i = 0; i < categoryCodes.length; i++) {
			// A later match wins, and no match leaves the title empty; e.g. "48" titles the page
			// 摄影写真.
			if (category.endsWith(categoryCodes[i])) {
				string = titlePopupWindow[i];
			}
		}
		textView.setText(string + "");
		myListView = (XListView) findViewById(R.id.abs_list_xlistview);
		myListView.setOnItemClickListener(this);
		myListView.setXListViewListener(this);
		myListView.setPullLoadEnable(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("为您加载中.....");
		mData = new ArrayList<Map<String, Object>>();
		// Testwifi is read once here, so the adapter keeps that Wi-Fi state for the life of the
		// screen.
		adapter = new ProductAdapter(this, mData, imageLoader, imageUrls,
				options, animateFirstListener, Testwifi());
		// Dismissed by handler case 0 when the first result arrives, whether or not it holds data.
		progressDialog.show();
		Listener();
	}

	private void Listener() {
		// 监听器
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					progressDialog.dismiss();
					if (productList != null) {
						myListView.stopRefresh();
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						long now = System.currentTimeMillis();
						df.format(now);
						myListView.setRefreshTime(df.format(now));
						// Page 1 starts the list again; a later page is added below its rows.
						if (page == 1) {
							mData.clear();
						}
						for (int i = 0; i < productList.length(); i++) {
							map = new HashMap<String, Object>();
							try {
								JSONObject jsonObj = (JSONObject) productList
										.opt(i);
								// Each picture takes the slot of the row added next; imageUrls
								// holds 1000 slots, so more than 1000 rows would overflow.
								imageUrls[mData.size()] = jsonObj.getString("image");
								// If a later key is missing the row is skipped, but its image slot
								// stays filled; since the slot index is mData.size(), the next row
								// overwrites it and the two lists stay aligned.
								map.put("id", jsonObj.getString("id"));
								map.put("flag", jsonObj.getString("flag"));
								map.put("nowprice", jsonObj.get("nowprice"));
								map.put("price", jsonObj.get("price"));
								map.put("sells_count",
										jsonObj.get("sells_count"));
								mData.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						adapter.notifyDataSetChanged();
						myListView.setAdapter(adapter);
						flagCanLoadMore = true;
					} else if (page == 1) {
						TextView textView = (TextView) findViewById(R.id.reslut_tv);
						// 提示没有数据
						textView.setVisibility(View.VISIBLE);
					}
					myListView.stopLoadMore();
					// Clearing message stops the poller from delivering the same result again
					// until the next fetch sets it.
					message = null;
					break;
				// Rebuilds the whole list with "ph_img" images indexed from 0, and leaves the
				// progress dialog and the load-more flag untouched.
				case 2:
					if (productList != null) {
						myListView.stopRefresh();
						mData.clear();
						for (int i = 0; i < productList.length(); i++) {
							map = new HashMap<String, Object>();
							try {
								JSONObject jsonObj = (JSONObject) productList
										.opt(i);
								imageUrls[i] = jsonObj.getString("ph_img");
								map.put("id", jsonObj.getString("id"));
								map.put("flag", jsonObj.getString("flag"));
								map.put("nowprice", jsonObj.get("nowprice"));
								map.put("price", jsonObj.get("price"));
								map.put("sells_count",
										jsonObj.get("sells_count"));
								mData.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						adapter.notifyDataSetChanged();
						myListView.setAdapter(adapter);
					} else {
						TextView textView = (TextView) findViewById(R.id.reslut_tv);
						textView.setVisibility(View.VISIBLE);
					}
					message = null;
					break;
				}
			}
		};

		// Links the fetch thread to the UI: it never touches views itself, it only posts message
		// codes to mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The poller runs every second until the activity is destroyed. Case 0 fires only
					// once the fetch has set message; after a load-more, flagFirst is false and case 2
					// rebuilds the list every second.
					if ((message != null) && (flagFirst == true)) {
						mHandler.sendEmptyMessage(0);
					} else if (flagFirst == false) {
						mHandler.sendEmptyMessage(2);
					}
				}
			}
		}).start();
	}

	private void getProductList(final String category, final int page) {
		// 获取网络数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// For category 48 and page 2 this asks for category=48&page=2&pagesize=21; 21
					// matches the page-size check in onLoadMore.
					info = AddrClass.url + "?r=groupon/buyList&category="
							+ category + "&page=" + page + "&pagesize=21";
					WebAccessTools webAccessTools = new WebAccessTools(
							ABSGroupBuyListActivity.this);
					info = webAccessTools.getWebContent(info);
					try {
						// message and productList are written from this thread and read from the
						// poller without synchronization; an answer without lists means no data.
						message = new JSONObject(info).getString("message");
					} catch (JSONException e) {
						// Without a "message" key, message stays null, so the poller never
						// delivers this reply.
						e.printStackTrace();
					}
					try {
						// A reply without a "lists" array sets productList to null, which the
						// handler treats as no data.
						productList = new JSONObject(info)
								.getJSONArray("lists");
					} catch (JSONException e) {
						e.printStackTrace();
						productList = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 没有取回内容（网络不通等）：按没有数据处理，关掉进度框
					productList = null;
					message = "";
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			ABSGroupBuyListActivity.this.finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			// 选择具体的产品
			Intent intent = new Intent();
			// Position 2 maps to mData row 0; a smaller or too large position throws, and the
			// catch ignores the tap.
			intent.putExtra("id", mData.get(arg2 - 2).get("id").toString());
			// The chosen id is also kept under "id" in the "DDT_ID" preferences, replacing the
			// previous choice; commit writes it before the next screen starts.
			SharedPreferences sp = getSharedPreferences("DDT_ID",
					Context.MODE_PRIVATE);
			// 存放在sharepreference中
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("id", mData.get(arg2 - 2).get("id").toString());
			editor.commit();
			intent.setClass(this, ProductDetailsActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新获取数据
	 */
	private void onLoad() {
		// Reuses the current page, so callers set page first.
		getProductList(category, page);
	}

	@Override
	public void onRefresh() {
		// Page 1 makes the handler clear mData before adding the new rows.
		page = 1;
		// 判断第一次
		flagFirst = true;
		onLoad();
		// Ends any load-more spinner, since a refresh replaces the list.
		myListView.stopLoadMore();
	}

	@Override
	public void onLoadMore() {
		// More is requested only when the row count is a multiple of 21, e.g. 21 or 42 rows; 20
		// rows means the last page was partial. flagCanLoadMore is set back to true once the
		// requested page is shown.
		if ((adapter.getCount() % 21) == 0 && flagCanLoadMore) {
			// page is raised before the fetch so getProductList sends the next number; clearing
			// the flag afterwards blocks repeats until the handler restores it.
			page++;
			onLoad();
			flagCanLoadMore = false;
		} else {
			LinearLayout footer = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.xlistview_footer, null);
			View xListViewFooterContent = footer
					.findViewById(R.id.xlistview_footer_content);
			xListViewFooterContent.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView hintView = (TextView) xListViewFooterContent
					.findViewById(R.id.xlistview_footer_hint_textview);
			hintView.setText("没有更多了数据了！");
			Toast.makeText(ABSGroupBuyListActivity.this, "没有更多的数据了！",
					Toast.LENGTH_SHORT).show();
			myListView.stopLoadMore();
		}
	}

	/**
	 * Fades each image in the first time its URI loads; the URI list is static, so a URI faded
	 * once shows without the fade on any later display in the same process.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load gives a null bitmap and is not recorded, so a later success still
			// fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * 判断WiFi是否已连接
	 * 
	 * @return WiFi已连接时为true
	 */
	public boolean Testwifi() {
		// Returns true only when the Wi-Fi state name is exactly "CONNECTED"; CONNECTING or any
		// other state gives false.
		boolean re = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State mobile = connManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		if (mobile.toString().equals("CONNECTED"))
			re = true;
		return re;
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so the poller stops at its next one-second check.
		destroyed = true;
		super.onDestroy();
	}
}
