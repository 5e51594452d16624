/*
 * Shows the signed-in user's paid orders in a list that supports pull-to-refresh and load-more,
 * with 21 orders a page. onLoad reads uid and identify from shared preferences, and getPayedList
 * fetches one page on a worker thread, writing status, message and productList into fields shared
 * with the UI. A polling thread started in onCreate reads status every second and posts a code to
 * mHandler. The handler copies each JSON order into a map in mData, stores its picture URL in
 * imageUrls and refreshes the adapter. onRefresh restarts at page 1, and onLoadMore moves to the
 * next page only when the adapter's count is a multiple of 21.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.adapter.OrderProductAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of paid orders, filled by a background request whose result is polled once a second
 * and handed to mHandler by message code: 0 first page, 1 error, 2 no answer, 3 next page.
 */
public class MyPayedOrderListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private Button bacButton;
	XListView listView;
	private OrderProductAdapter productAdapter;
	protected ProgressDialog progressDialog;
	protected String info;
	protected String status;
	private Handler mHandler;
	protected String message;
	protected JSONArray productList = new JSONArray();
	/**
	 * True until a first page has been shown; while it is set, a success status is posted as code
	 * 0, which replaces the list, rather than code 3, which appends.
	 */
	protected boolean flagFirst = true;
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private RelativeLayout regsiterRelativeLayout;
	private Button loginButton;
	/**
	 * 1-based page number sent to the server; onLoadMore increments it and a failed load-more
	 * (code 2) steps it back.
	 */
	private int page = 1;
	/**
	 * Cleared while a load-more request is outstanding so that a second pull cannot advance page
	 * again; codes 2 and 3 set it back.
	 */
	private boolean flagCanLoadMore = true;
	DisplayImageOptions options;
    ImageLoader imageLoader=ImageLoader.getInstance();
    /**
     * Holds at most 100 image URLs. Each picture takes the slot of the row added next.
     */
    String[] imageUrls=new String[100];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_unpay_order_activity);
		 // Every image uses the default picture while loading, for an empty URL and on failure,
		 // and is cached in memory and on disk; a corner radius of 0 leaves pictures square.
		 options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image)
	    .showImageForEmptyUri(R.drawable.default_image)
	    .showImageOnFail(R.drawable.default_image)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .displayer(new RoundedBitmapDisplayer(0))
		.build();
		
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCacheExtraOptions(480, 800)
		.defaultDisplayImageOptions(options)
		.build();
		// Configures the shared ImageLoader that the imageLoader field refers to, before the
		// adapter starts displaying pictures.
		ImageLoader.getInstance().init(config);

		TextView title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("已付款订单");
		bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		listView = (XListView) findViewById(R.id.order_listview);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		// The handler below fills this same mData and imageUrls and then calls
		// notifyDataSetChanged.
		productAdapter = new OrderProductAdapter(this, mData, imageUrls,options,imageLoader);

		// The first request starts before mHandler exists; only the polling thread posts to
		// mHandler, and that thread starts after the handler is assigned.
		onLoad();
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:

					progressDialog.dismiss();
					// productList is null when the response had no lists array; in that case the
					// message view is shown instead of rows.
					if (flagFirst && productList != null) {
						TextView flag_textview = (TextView) findViewById(R.id.message);
						flag_textview.setVisibility(View.GONE);
						mData.clear();
						listView.stopRefresh();

						SimpleDateFormat df = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");// 设置日期格式
						long now = System.currentTimeMillis();
						df.format(now);
						listView.setRefreshTime(df
								.format(Long.valueOf(now)));
						// Row i of the first page stores its picture in imageUrls[i], which
						// matches its position in the freshly cleared mData.
						for (int i = 0; i < productList.length(); i++) {
							map = new HashMap<String, Object>();
							JSONObject jsonObj;
							try {
								jsonObj = (JSONObject) productList.opt(i);
								imageUrls[i]=jsonObj.getString("ph_img");
								map.put("orderid", jsonObj.getString("orderid"));
								map.put("flag", jsonObj.getString("flag"));
								map.put("productid", jsonObj.get("productid"));
								map.put("ph_img", jsonObj.get("ph_img"));
								map.put("productnum",jsonObj.getString("productnum"));
								map.put("productprice", jsonObj.getString("productprice"));
								map.put("totalprice",jsonObj.get("totalprice"));
								mData.add(map);
								} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(MyPayedOrderListActivity.this, "" + message, Toast.LENGTH_SHORT).show();
							}
						}
						productAdapter.notifyDataSetChanged();//通知更新
						listView.setAdapter(productAdapter);
						// Later success statuses go to code 3 until onRefresh sets flagFirst
						// again.
						flagFirst = false;
						message = null;
					} else {
						TextView flag_textview = (TextView) findViewById(R.id.message);
						flag_textview.setVisibility(View.VISIBLE);
					}
					break;
				// An error status is treated as a lost login, so LoginActivity is opened.
				case 1:
					startActivity(new Intent(MyPayedOrderListActivity.this,
							LoginActivity.class));
					progressDialog.dismiss();
					status = "";
					break;

				case 2:
					// 请求失败：关掉进度框，停下列表的刷新和加载，加载更多时退回原来的页码以便再试
					progressDialog.dismiss();
					listView.stopRefresh();
					listView.stopLoadMore();
					if (!flagCanLoadMore) {
						page = page - 1;
						flagCanLoadMore = true;
					}
					Toast.makeText(MyPayedOrderListActivity.this, "网络连接异常，请检查！",
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					// Appends only while the current row count is a multiple of 21, meaning every
					// earlier page was full; for example, after two full pages the count is 42 and
					// page 3 is appended, while a count of 30 only stops the footer.
					if (productList != null && productAdapter.getCount()%21==0) {
						TextView flag_textview = (TextView) findViewById(R.id.message);
						flag_textview.setVisibility(View.GONE);
						listView.stopLoadMore();
						for (int i = 0; i < productList.length(); i++) {
							try {
								map = new HashMap<String, Object>();
								JSONObject jsonObj = (JSONObject) productList.opt(i);
								// The index is mData.size() so that the picture slot follows the
								// row's position; for example, the first row of page 2 goes to
								// imageUrls[21].
								imageUrls[mData.size()]=jsonObj.getString("ph_img");
								
								map.put("orderid", jsonObj.getString("orderid"));
								map.put("flag", jsonObj.getString("flag"));
								map.put("productid", jsonObj.get("productid"));
								map.put("ph_img", jsonObj.get("ph_img"));
								map.put("productnum",jsonObj.getString("productnum"));
								map.put("productprice", jsonObj.getString("productprice"));
								map.put("totalprice",jsonObj.get("totalprice"));
								mData.add(map);
								} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(MyPayedOrderListActivity.this,
										"" + message, Toast.LENGTH_SHORT).show();
							}
						}
						productAdapter.notifyDataSetChanged();//通知更新
						message = null;
						// Clearing status keeps the polling thread from posting code 3 again for
						// the same page.
						status = "";
						flagCanLoadMore = true;
					} else {
						listView.stopLoadMore();
					}
					break;

				}
			}
		};

		progressDialog.show();

		// 每秒检查一次请求状态并通知 handler
		new Thread(new Runnable() {

			public void run() {
				// Polls until the activity is destroyed. status starts null, so equals throws until
				// the first response arrives, and that is caught below.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					try {
						// The flagFirst test must come before the plain success test, or a first
						// page would be appended instead of replacing the list.
						if (status.equals("success") && flagFirst) {

							Message message = new Message();
							message.what = 0;
							mHandler.sendMessage(message);
							status = "";
						} else if (status.equals("error")) {
							Message message = new Message();
							message.what = 1;
							mHandler.sendMessage(message);
						}else if (status.equals("success")) {
							Message message = new Message();
							message.what = 3;
							mHandler.sendMessage(message);
						} else if (status.equals("fail")) {
							mHandler.sendEmptyMessage(2);
							status = "";
						}
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	/**
	 * 获取已付款订单接口数据
	 */
	private void getPayedList(final String uid, final String identify,final int page) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Asks for 21 orders per page with pay=1, using the same page size that
					// onLoadMore and case 3 test against.
					info = "http://api.tuan-shop.example/?r=user/orders&uid="+uid+"&page="+page+"&pagesize=21&identify="
							+ identify + "&pay=1&page="+page;
					WebAccessTools webAccessTools = new WebAccessTools(
							MyPayedOrderListActivity.this);

					info = webAccessTools.getWebContent(info);
					try {
						JSONObject obj = new JSONObject(info);
						// status and message come from the top level of the response; if a key is
						// missing, the exception is only logged and status keeps its old value.
						status = obj.getString("status");
						JSONObject obj2 = new JSONObject(info);
						message=obj2.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();

					}
					try {
						JSONObject obj = new JSONObject(info);
						// When "lists" is absent, productList is null: there is no data.
						productList = obj.getJSONArray("lists");
					} catch (JSONException e) {
						e.printStackTrace();
						productList = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 没有取回内容（网络不通等）
					status = "fail";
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		try {
			// Offset of 2 skips rows that XListView puts ahead of the data, presumably header
			// views. A tap on those rows, or on the footer, finds no order and opens nothing.
			intent.putExtra("orderId",mData.get(position-2).get("orderid").toString());
			intent.putExtra("productprice",mData.get(position-2).get("productprice").toString());
			intent.putExtra("flag",mData.get(position-2).get("flag").toString());
			intent.putExtra("productnum",mData.get(position-2).get("productnum").toString());
			intent.setClass(MyPayedOrderListActivity.this,
					PayedDetailActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onLoad() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"DDT_username", MODE_PRIVATE);
		// If no login is stored, empty uid and identify are still sent.
		getPayedList(sharedPreferences.getString("uid", ""),
				sharedPreferences.getString("identify", ""),page);
	}

	@Override
	public void onRefresh() {
		// Restarts at page 1 and marks the next success as a first page, so the handler replaces
		// mData instead of appending.
		page=1;
		flagFirst=true;
		onLoad();
		listView.stopLoadMore();
	}

	@Override
	public void onLoadMore() {
		// A count that is a multiple of 21 means the last page was full and more may exist; for
		// example, 21 rows lead to page 2 and 15 rows end the list. A count of 0 also passes.
		if (productAdapter.getCount()%21==0&&flagCanLoadMore) {
			page++;
		onLoad();
		// Blocks further increments until the handler answers with code 2 or 3.
		flagCanLoadMore=false;
		}else if (flagCanLoadMore) {
			
			// Reached when the last page was short; a footer layout is inflated with a hint, and a
			// toast says there is no more data.
			LinearLayout xmlContent = (LinearLayout) LayoutInflater.from(
    				MyPayedOrderListActivity.this)
    		 				.inflate(R.layout.xlistview_footer, null);
    	 		View contentView = xmlContent.findViewById(R.id.xlistview_footer_content);
    	 		contentView.setLayoutParams(new LinearLayout.LayoutParams(
    	 				LinearLayout.LayoutParams.FILL_PARENT,
    	 				LinearLayout.LayoutParams.WRAP_CONTENT));
    	 		TextView hint_tv=(TextView) contentView.findViewById(R.id.xlistview_footer_hint_textview);
    	 		hint_tv.setText("没有更多了数据了！");
		Toast.makeText(MyPayedOrderListActivity.this, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
		listView.stopLoadMore();
		}
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
