/*
 * Shows shop search results for a keyword in a pull-to-refresh list, paging through a web API 21
 * shops at a time. findView sets up the list and, when online, sends the first request and starts
 * a once-a-second poll. getSellerList fetches a page on a worker thread and leaves the message,
 * status and list in shared fields. The poll thread sees a non-empty status and posts to mHandler,
 * which replaces the list when firstFlag is set and appends otherwise, then clears the status.
 * onRefresh goes back to page 1 and firstFlag, onLoadMore asks for the next page, and destory ends
 * the poll.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.SearcherDetailActivity;
import com.ralvilor.dingdingtuan.adapter.ShopListAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.Controller;

import java.net.URLEncoder;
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
 * Serves as the list's item click listener and also as its refresh and load-more listener.
 */
public class ShopSeacherDetailActivity extends Controller implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener {
	protected ImageLoader imageLoader;
	private Handler mHandler; 
	private List<Map<String, Object>> mData;
	private ShopListAdapter myShopListAdapter;
	private XListView myShopXListview;
	private XListView myXListView;
	private DisplayImageOptions options;
	private ProgressDialog progressDialog;
	/**
	 * Both are written by the request thread; an empty status means no answer is waiting, and the
	 * handler clears both after it has handled one.
	 */
	protected String messageShopList = "";
	protected String statusShopList = "";
	protected JSONArray shopListArray = null;
	/**
	 * Page number sent with each request, starting at 1; onRefresh resets it to 1 and onLoadMore
	 * increments it.
	 */
	private int page = 1;
	private String keyword = null;
	private String cate = "";
	private String sort = "";
	/**
	 * Decides what the next answer does: true replaces the list (message 0), false appends to it
	 * (message 2). Case 0 clears it and onRefresh sets it again.
	 */
	protected boolean firstFlag = true;
	/**
	 * Image URL for each row, stored at the same index as that row in mData and shared with every
	 * adapter built here; it has room for 2000 rows.
	 */
	private String[] imageUrls = new String[2000];
	/**
	 * Cleared while a load-more request is pending so that no second one is sent; message 2 sets
	 * it again.
	 */
	private boolean flagCanLoadMore = true;
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	SearcherDetailActivity searcherDetailActivity;
	/**
	 * Keeps the context and the search keyword; views are looked up later, in findView.
	 */
	public ShopSeacherDetailActivity(Context context,String searchKeyword) {
		super(context);
		this.context = context;
		keyword = searchKeyword;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void findView() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("拼命加载中");
		progressDialog.setCancelable(false);
		myShopXListview = (XListView) activity
				.findViewById(R.id.shop_seacher_list);
		myShopXListview.setOnItemClickListener(this);
		myShopXListview.setXListViewListener(this);
		myShopXListview.setPullLoadEnable(true);
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_image) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(0)) // 设置成圆角图片
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build(); // 创建配置过得DisplayImageOption对象
		imageLoader = ImageLoader.getInstance();
		mData = new ArrayList<Map<String, Object>>();
		// The first adapter wraps the still-empty mData; the handler later sets new adapters over
		// the same list.
		myShopListAdapter = new ShopListAdapter(context, mData, imageLoader,
				imageUrls, options, Testwifi());
		myShopXListview.setAdapter(myShopListAdapter);
		myShopXListview.setOnItemClickListener(this);
		// Starts empty so the handler's length check and loops work before any answer has arrived.
		shopListArray = new JSONArray();
		if (TestInternet() == true) {
			progressDialog.show();
			onload();
			// The poll, and with it every list update, is started only on this branch, after the
			// first request.
			listenTheNetworkStatus();
		} else {

			new AlertDialog.Builder(context).setMessage("网络连接异常，请检查！")
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			// Without a connection the request is still sent, with empty sort and cate; with one,
			// onload() above has sent it already.
			getSellerList("", "", page, keyword); 
		}
		
		// Looks up the same view id as myShopXListview, so both fields refer to one list and its
		// listeners are set on it again.
		myXListView = (XListView) activity
				.findViewById(R.id.shop_seacher_list);
		myXListView.setOnItemClickListener(this);
		myXListView.setXListViewListener(this);
	}

	@Override
	protected void bindData() {

	}

	/**
	 * Requests the current page with the stored sort, cate and keyword.
	 */
	private void onload() {
		getSellerList(sort, cate, page, keyword);
	}

	@Override
	public void onRefresh() {

		if (TestInternet() == true) {
			// Page 1 together with firstFlag true makes the next answer replace the list instead
			// of appending to it.
			page = 1;
			onload();
			firstFlag = true;
			myXListView.stopLoadMore();
		} else {

			new AlertDialog.Builder(context).setMessage("网络连接异常，请检查！")
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			myXListView.stopRefresh();
			myXListView.stopLoadMore();
		}
	}

	@Override
	public void onLoadMore() {

		if (TestInternet() == true) {
			// A page holds 21 rows, so a count that is a multiple of 21 means the last page was
			// full and another may exist: 42 rows loads page 3, while 30 rows shows the no-more
			// toast. A count of 0 also passes.
			if (myShopListAdapter.getCount() % 21 == 0
					&& flagCanLoadMore == true) {
				page++;
				onload();
				flagCanLoadMore = false;
				myShopXListview.stopRefresh();
			} else {
				Toast.makeText(context, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
				myXListView.stopLoadMore();
			}
		} else {

			new AlertDialog.Builder(context).setMessage("网络连接异常，请检查！")
					.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
			myXListView.stopRefresh();
			myXListView.stopLoadMore();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent();
		if (TestInternet() == true) {
			try {
				// List positions are offset by two from mData. If the lookup fails, as for a
				// header or the footer, the exception is swallowed and nothing is opened.
				intent.putExtra("id", mData.get(position - 2).get("id")
						.toString());
				intent.setClass(context, ShopDetailActivity.class);
				activity.startActivity(intent);
			} catch (Exception e) {

			}
		} else { 
			new AlertDialog.Builder(context).setMessage("网络连接异常，请检查！")
			.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// On this dialog, OK closes the screen, unlike the other network dialogs here.
					activity.finish();
				}
			}).show();
		}
	}
	
	/**
	 * Returns at once; the result reaches the UI only through the shared fields and the poll
	 * started by listenTheNetworkStatus. The parameters shadow the fields of the same names.
	 */
	private void getSellerList(final String sort, final String cate,
			final int page, final String keyword) {
		new Thread(new Runnable() {	
			@Override
			public void run() {
				try {
					// The keyword is URL-encoded, so & or spaces in it stay part of the keyword.
					String infoShopList = "http://api.shop-deals.example/?r=shop/index&pagesize=21&cate=" + cate + "&sort="
							+ sort + "&page=" + page + "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
					WebAccessTools wt = new WebAccessTools(context);
					infoShopList = wt.getWebContent(infoShopList);
					try {
						// Each field re-parses the whole response. If "lists" is missing, message
						// is still set, status becomes "error", and the previous shopListArray is kept.
						messageShopList = (new JSONObject(infoShopList))
								.getString("message");
						statusShopList = (new JSONObject(infoShopList))
								.getString("status");
						shopListArray = (new JSONObject(infoShopList))
								.getJSONArray("lists");
					} catch (JSONException e) {
						e.printStackTrace();
						statusShopList = "error";
					}
				} catch (Exception e) {
					e.printStackTrace();
					statusShopList = "error";// 没有取回内容（网络不通等）
				}

			}
		}).start();
	}
	 /**
	  * Handler() binds to the looper of the thread that calls this method, so the list and view
	  * changes in handleMessage run on that thread.
	  */
	 public void listenTheNetworkStatus() { 
		 mHandler = new Handler() { 
			 public void handleMessage(Message msg) { 
				 super.handleMessage(msg); 
				 switch (msg.what) { 
					 case 0: 
						 progressDialog.dismiss();
							mData.clear();
							myShopListAdapter.notifyDataSetChanged();
							// A length over 2 rules out an empty array, whose text is []; the
							// message must also equal the expected success text.
							if (shopListArray.toString().length() > 2
									&& messageShopList.equals("获取成功")) {
								((TextView) activity
										.findViewById(R.id.shop_seacher_reslut_tv))
										.setVisibility(View.GONE);
								myShopXListview.setVisibility(View.VISIBLE);
								myShopXListview.stopRefresh();
								mData.clear();
								SimpleDateFormat  df   =   new  SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");//设置日期格式
				        		long  now  =  System.currentTimeMillis();
				        		myShopXListview.setRefreshTime(df.format(now));
								
								// Rows are rebuilt from index 0, so imageUrls[i] belongs to row i.
								for (int i = 0; i < shopListArray.length(); i++) {
									map = new HashMap<String, Object>();
									JSONObject jsonObj;
									try {
										jsonObj = (JSONObject) shopListArray
												.opt(i);
										imageUrls[i] = jsonObj.getString("imager");
										map.put("id", jsonObj.getString("id"));
										map.put("sellername", jsonObj.getString("sellername"));
										map.put("selleraddress", jsonObj.get("selleraddress"));
										map.put("fav_rate", jsonObj.get("fav_rate"));
										map.put("is_youxiu", jsonObj.get("is_youxiu"));
										map.put("is_groupon", jsonObj.get("is_groupon"));
										map.put("sellermap", jsonObj.get("sellermap"));
										map.put("distance", jsonObj.get("distance"));
										map.put("renjun", jsonObj.get("renjun"));
										mData.add(map);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The adapter is rebuilt and set on every pass of the loop, so
									// the one left after the last pass covers all rows.
									myShopListAdapter = new ShopListAdapter(
											context, mData, imageLoader,
											imageUrls, options, Testwifi());
									myShopXListview.setAdapter(myShopListAdapter);
								}
							} else {
								myShopXListview.stopRefresh();
								myShopXListview.setVisibility(View.GONE);
								((TextView) activity
										.findViewById(R.id.shop_seacher_reslut_tv))
										.setVisibility(View.VISIBLE);
								mData.clear();
								myShopListAdapter.notifyDataSetChanged();
							}
							// From here on answers append until onRefresh sets firstFlag again;
							// clearing the status stops the poll from posting this answer again.
							firstFlag = false;
							statusShopList = "";
							messageShopList = "";
						 break; 
	
					 case 1: 
						 
						 break; 
	
					 // Appends the next page to mData; shopListArray now holds only that page.
					 case 2: 
						 if (shopListArray.toString().length() > 2
									&& messageShopList.equals("获取成功")) {
								for (int i = 0; i < shopListArray.length(); i++) {
									map = new HashMap<String, Object>();
									JSONObject jsonObj;
									try {
										jsonObj = (JSONObject) shopListArray
												.opt(i);
										// Each appended row takes the image slot after the rows
										// already in mData, so its image lines up with it.
										imageUrls[myShopListAdapter.getCount()] = jsonObj
												.getString("imager");
										map.put("id", jsonObj.getString("id"));
										map.put("sellername", jsonObj.getString("sellername"));
										map.put("selleraddress", jsonObj.get("selleraddress"));
										map.put("fav_rate", jsonObj.get("fav_rate"));
										map.put("is_youxiu", jsonObj.get("is_youxiu"));
										map.put("is_groupon", jsonObj.get("is_groupon"));
										map.put("sellermap", jsonObj.get("sellermap"));
										map.put("distance", jsonObj.get("distance"));
										map.put("renjun", jsonObj.get("renjun"));
										mData.add(map);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							// This rebuild and the reset of flagCanLoadMore run even when the page
							// was empty or failed, so load-more can be tried again; clearing the
							// status handles this answer once.
							myShopXListview.stopLoadMore();
							statusShopList = "";
							myShopListAdapter = new ShopListAdapter(context,
									mData, imageLoader, imageUrls, options,
									Testwifi());
							myShopXListview.setAdapter(myShopListAdapter);
							flagCanLoadMore = true;
							messageShopList = "";
							break; 
						} 
					} 
				}; 
				 // 每秒检查一次请求状态，并把结果交给界面线程处理
				 new Thread(new Runnable() { 
					 public void run() { 
						 // The loop ends once destory() is called, and each call to
						 // listenTheNetworkStatus starts another one. It posts a message every
						 // second; message 1 does nothing.
						 while (!destroyed) { 
							 try { 
								 Thread.sleep(1000); 
							 } catch (InterruptedException e) {
								 e.printStackTrace(); 
									}
								 
								 // Any answer, failures included, with firstFlag posts message 0
								 // (replace the list); without it, message 2 (append); no answer
								 // yet posts message 1.
								 if (!statusShopList.equals("") && firstFlag) { 
									 mHandler.sendEmptyMessage(0); 
								 } else if (!statusShopList.equals("") && !firstFlag) {
									 mHandler.sendEmptyMessage(2);
								 } else { 
									 mHandler.sendEmptyMessage(1); 
								 } 
							 } 
						 } 
					 }).start();
				 }
	/**
	 * Reads network types 0 (mobile) and 1 (Wi-Fi) and returns true if either state is CONNECTED;
	 * the mobile lookup is guarded, so a device without it counts as UNKNOWN.
	 */
	public boolean TestInternet() {

		ConnectivityManager conMan = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 检查手机号码的网络状态
		NetworkInfo.State mobile;
		try {
			mobile = conMan.getNetworkInfo(0).getState();
		} catch (Exception e1) {
			e1.printStackTrace();
			mobile = NetworkInfo.State.UNKNOWN;
		}
		// 检查wifi网络的状态
		NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();

		if (mobile.toString().equals("CONNECTED")
				|| wifi.toString().equals("CONNECTED")) {

			return true;

		} else {

			return false;
		}
	}

	/**
	 * Called each time an adapter is built, so each new adapter gets the current Wi-Fi state.
	 */
	public boolean Testwifi() {

		ConnectivityManager conMan = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 检查wifi网络的状态
		NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();

		if (wifi.toString().equals("CONNECTED")) {
			return true;
		} else {
			return false;
		}
	}

	// 所在页面销毁时调用，轮询线程随之结束
	private volatile boolean destroyed = false;

	/**
	 * Sets the volatile flag; the poll thread sees it after its current sleep and leaves its loop.
	 */
	@Override
	public void destory() {
		destroyed = true;
	}
}
