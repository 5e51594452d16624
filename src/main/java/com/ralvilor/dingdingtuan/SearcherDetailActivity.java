/*
 * Shows search results for a keyword passed in through the intent. A flipper switches between a
 * groupon list, filled here, and a shop list handed to sssdat. getProductList fetches one 21-item
 * page on a worker thread and leaves the response in the shared fields message and productList. A
 * polling thread wakes every second and posts to mHandler, which turns the response into row maps
 * in mData and picture URLs in imageUrls for ProductAdapter, then clears message. Pull-down
 * reloads page 1, pull-up may ask for the next page, and tapping a row opens
 * ProductDetailsActivity.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.adapter.ProductAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;
import com.ralvilor.dingdingtuan.shop.ShopSeacherDetailActivity;

import java.net.URLEncoder;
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

/*
 * 搜索的团购或店铺 点击搜索出现的结果的界面
 * 包括商品信息和店铺信息
 */
public class SearcherDetailActivity extends Activity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, XListView.IXListViewListener, View.OnClickListener
		{

	/**
	 * Static, so the value is shared by every instance of this activity; onScroll rewrites it on
	 * each scroll callback.
	 */
	private static int lastVisibleIndex = 0;
	private ProductAdapter adapter;
	protected Handler mHandler;
	ViewFlipper myFlipper;
	        
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searche_detail_activity);

		// init reads the intent, starts the first request and the polling thread, so the views it
		// looks up must already be inflated above.
		init();

		Button groupButton = (Button)findViewById(R.id.group_searcher_view_change_btn);
		groupButton.setOnClickListener(this);
		  
		Button shopButton = (Button)findViewById(R.id.shop_seacher_view_change_btn);
		shopButton.setOnClickListener(this); 

	}

	/**
	 * The "lists" array of the latest response, or null when that key is missing or the request
	 * failed; written by the worker thread and read by mHandler.
	 */
	protected JSONArray productList;
	protected String info = null;// 访问服务器返回的内容
	protected String message = null;// info中的内容
	protected ProgressDialog progressDialog;// 加载产品列表时等待的花花
	/**
	 * Rows shown by the adapter, one map per product; init replaces this list before handing it to
	 * the adapter and never reassigns it afterwards.
	 */
	List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Reused as the row being built in mHandler; each loop turn assigns a fresh map before adding
	 * it to mData.
	 */
	Map<String, Object> map = new HashMap<String, Object>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	// DisplayImageOptions用于指定图片显示的方式（被ImageLoaderConfiguration.defaultDisplayImageOptions或者DisplayImageOptions.createSimple()指定）
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private String[] imageUrls = new String[1000];

	

	private XListView myListView;

	private void init() {
		myFlipper = (ViewFlipper)findViewById(R.id.My_viewFlipper);
		// Every case (loading, empty URI, failure) falls back to the same default picture, and
		// images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(0))
				.build();

		myListView = (XListView) this.findViewById(R.id.my_searcher_lv);
		myListView.setOnScrollListener(this);
		myListView.setOnItemClickListener(this);
		myListView.setXListViewListener(this);
		// 允许上拉加载更多
		myListView.setPullLoadEnable(true);
		
		
		//取出从首页传过来的搜索类型和关键字
		Intent intent = getIntent();
		// The type extra arrives as a string; 0 selects the groupon page and 1 the shop page, and
		// any other number leaves the flipper and buttons as the layout set them.
		int type = Integer.parseInt(intent.getStringExtra("type").toString());
		
		if (type == 0) {
			myFlipper.setDisplayedChild(0);
			
			Button groupButton = (Button)findViewById(R.id.group_searcher_view_change_btn);
			groupButton.setBackgroundResource(R.drawable.png);  
			
			Button shopButton = (Button)findViewById(R.id.shop_seacher_view_change_btn);
			shopButton.setBackgroundDrawable(null);
		} else if (type == 1) {
			myFlipper.setDisplayedChild(1);
			
			Button shopButton = (Button)findViewById(R.id.shop_seacher_view_change_btn);
			shopButton.setBackgroundResource(R.drawable.png);  
			
			Button groupButton = (Button)findViewById(R.id.group_searcher_view_change_btn);
			groupButton.setBackgroundDrawable(null);

		}
				
		keyWord = intent.getStringExtra("keyword");
		
		// The shop results are run by sssdat, built with this activity and the same keyword; its
		// init runs here and its destory runs in onDestroy.
		sssdat = new ShopSeacherDetailActivity(this,
				keyWord);
		sssdat.init();

		
		// 访问服务器
		getProductList(keyWord, page);

		// 设置textview的内容
		TextView textView = (TextView) findViewById(R.id.flag);
		textView.setText("" + intent.getStringExtra("keyword"));

		 progressDialog = new ProgressDialog(this);
		 progressDialog.setMessage("\u4e3a\u60a8\u52a0\u8f7d\u4e2d.....");
		// adapter与数据之间的桥梁
		mData = new ArrayList<Map<String, Object>>();
		// Testwifi is evaluated once here, so the adapter keeps the Wi-Fi state seen at creation
		// and not later changes.
		adapter = new ProductAdapter(this, mData, imageLoader, imageUrls,
				options, animateFirstListener, Testwifi());
		// The dialog stays up until mHandler handles message 0, which happens only after a
		// response has set message.
		progressDialog.show();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					//得到数据后，关闭progressDialog
					progressDialog.dismiss();
					if (productList != null) {
						// Ends the pull-down animation; the refresh time shown under it is the
						// moment this response was handled.
						myListView.stopRefresh();
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");// 设置日期格式
						long now = System.currentTimeMillis();// 获取系统时间
						df.format(now);
						myListView.setRefreshTime(df.format(now));
						// Page 1 starts the list again; a later page is added below its rows. A
						// row missing any key is skipped, and the next row takes its image slot.
						if (page == 1) {
							mData.clear();
						}
						for (int i = 0; i < productList.length(); i++) {
							map = new HashMap<String, Object>();
							try {
								JSONObject object = (JSONObject) productList
										.opt(i);
								// The picture takes the slot of the row added next, so it lines up
								// with that row for the adapter. The array holds at most 1000 entries.
								imageUrls[mData.size()] = object.getString("image");
								map.put("id", object.getString("id"));
								map.put("flag", object.getString("flag"));
								map.put("nowprice", object.get("nowprice"));
								map.put("price", object.get("price"));
								map.put("sells_count",
										object.get("sells_count"));
								mData.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						adapter.notifyDataSetChanged();
						myListView.setAdapter(adapter);
						// Reopens load-more. If a later page fails, this line is not reached and
						// onLoadMore keeps refusing until a page arrives, for example after a
						// pull-down refresh.
						flagCanLoadMore = true;
					} else if (page == 1) {
						TextView tv= (TextView) findViewById(R.id.reslut_tv);
						tv.setVisibility(View.VISIBLE);
					}
					// Runs whether or not data came back, so the footer never stays in its loading
					// state.
					myListView.stopLoadMore();
					// Clearing message keeps the poller from posting the same response again a
					// second later.
					message = null;
					break;
				// Posted by onScroll when the list end is reached; nothing is done for it.
				case 1:

					break;
				// Unlike case 0, this always rebuilds from scratch, reads the picture from ph_img,
				// stores it at the response index i, and leaves the dialog and the load-more state
				// alone.
				case 2:
					if (productList != null) {
						myListView.stopRefresh();
						mData.clear();
						for (int i = 0; i < productList.length(); i++) {
							map = new HashMap<String, Object>();
							try {
								JSONObject object = (JSONObject) productList
										.opt(i);
								imageUrls[i] = object.getString("ph_img");
								map.put("id", object.getString("id"));
								map.put("flag", object.getString("flag"));
								map.put("nowprice", object.get("nowprice"));
								map.put("price", object.get("price"));
								map.put("sells_count",
										object.get("sells_count"));
								mData.add(map);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						adapter.notifyDataSetChanged();
						myListView.setAdapter(adapter);
					} else {
						TextView tv= (TextView) findViewById(R.id.reslut_tv);
						tv.setVisibility(View.VISIBLE);
					}
					message = null;
					break;
				}
			}
		};

		// The loop reads destroyed each turn, so it ends within about one second after onDestroy.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls once per second until the activity is destroyed. It posts 0 when a
				// response message is pending and flagFirst is set, and posts 2 whenever
				// flagFirst is false.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(message!=null&&flagFirst)
					mHandler.sendEmptyMessage(0);
					else if(!flagFirst)
						mHandler.sendEmptyMessage(2);
				}
			}
		}).start();

		// 返回上一界面
		this.findViewById(R.id.back_to_homepage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});


		
	}

	
	/**
	 * Each call starts its own thread, and its results replace whatever earlier calls left in
	 * info, message and productList.
	 */
	private void getProductList(final String keyword, final int page) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// info first holds the request URL and is then overwritten with the response
					// body; pagesize 21 must match the divisor used in onLoadMore.
					info = AddrClass.url + "?r=groupon/buyList"
							+ "&keyword="+URLEncoder.encode(keyword, "UTF-8")+"&page="+page+"&pagesize=21";  
					WebAccessTools accessTools = new WebAccessTools(
							SearcherDetailActivity.this);
					info = accessTools.getWebContent(info);
					try {
						message = new JSONObject(info).getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						productList = new JSONObject(info)
								.getJSONArray("lists");
					} catch (JSONException e) {
						e.printStackTrace();
						productList = null;
					}

				} catch (Exception e) {
					// A network or encoding failure also lands here, so a failed request still
					// sets message and lets the poller dismiss the dialog.
					e.printStackTrace();
					// 没有取回内容（网络不通等）：按没有数据处理，关掉进度框
					productList = null;
					message = "";
				}

			}
		}).start();

	}

	// 计算当前最后可看见的item数
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: with the first visible item at 10 and 8 items visible, the last visible index
		// is 17, so message 1 is sent when the adapter holds 18 items.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		try {
			if (lastVisibleIndex + 1 == adapter.getCount()) {
				if (adapter.getCount() > 0) {
					mHandler.sendEmptyMessage(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 滚动状态改变事件
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int positon,
			long id) {
		try {
			Intent intent = new Intent();
			// The click position is two more than the row index in mData, so position 2 opens row
			// 0; a click on a position below 2 throws and is caught below.
			intent.putExtra("id", mData.get(positon - 2).get("id").toString());
			// The id is both put in the intent and saved under "id" in the DDT_ID preferences;
			// commit writes it before the next activity starts.
			SharedPreferences.Editor myEditor = this.getSharedPreferences("DDT_ID",
					MODE_PRIVATE).edit();
			myEditor.putString("id", mData.get(positon - 2).get("id").toString());
			myEditor.commit();
			intent.setClass(this, ProductDetailsActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 第一次访问的标志
	private boolean flagCanLoadMore = true;
	/**
	 * Number of the page to request next; reset to 1 by onRefresh and raised by onLoadMore.
	 */
	private int page = 1;
	/**
	 * While true, the poller posts message 0 for each pending response; while false it posts
	 * message 2 every second.
	 */
	private boolean flagFirst = true;
	public String keyWord = null;

	private void onLoad() {
		getProductList(keyWord, page);
	}

	@Override
	public void onRefresh() {
		// Page 1 makes mHandler clear mData before adding the new rows, so the refresh replaces
		// the list instead of extending it.
		page = 1;
		flagFirst = true;
		onLoad();
		myListView.stopLoadMore();
	}

	@Override
	public void onLoadMore() {
		// A count that divides evenly by 21 means the last page came back full, so another page
		// may exist. flagCanLoadMore stays false until the requested page is shown.
		if (adapter.getCount() % 21 == 0 && flagCanLoadMore) {
			page++;
			onLoad();
			flagCanLoadMore = false;
		} else {
			// The hint text is set on a freshly inflated footer layout, and the toast tells the
			// user there is nothing more to load.
			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout ll = (LinearLayout) inflater.inflate(
					R.layout.xlistview_footer, null);

			View footerContent = ll
					.findViewById(R.id.xlistview_footer_content);
			footerContent.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView tv = (TextView) footerContent
					.findViewById(R.id.xlistview_footer_hint_textview);
			tv.setText("\u6ca1\u6709\u66f4\u591a\u4e86\u6570\u636e\u4e86\uff01");
			Toast.makeText(SearcherDetailActivity.this, "\u6ca1\u6709\u66f4\u591a\u7684\u6570\u636e\u4e86\uff01", Toast.LENGTH_SHORT).show();
			myListView.stopLoadMore();
		}
	}

	/**
	 * 测试wifi连接
	 */
	public boolean Testwifi() {
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		// The state is compared by its enum name, so only a fully connected Wi-Fi counts;
		// connecting or suspended states give false.
		NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (wifiState.toString().equals("CONNECTED"))
			return true;
		else
			return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab button shows its flipper page and moves the highlight to itself, the same
		// pairing init applies for the type extra.
		case R.id.group_searcher_view_change_btn:
			myFlipper.setDisplayedChild(0);
			
			Button groupButton = (Button)findViewById(R.id.group_searcher_view_change_btn);
			groupButton.setBackgroundResource(R.drawable.png);  
			
			Button shopButton = (Button)findViewById(R.id.shop_seacher_view_change_btn);
			shopButton.setBackgroundDrawable(null);
			break;
		case R.id.shop_seacher_view_change_btn:
			myFlipper.setDisplayedChild(1);
			
			Button shopButton2 = (Button)findViewById(R.id.shop_seacher_view_change_btn);
			shopButton2.setBackgroundResource(R.drawable.png);  
			
			Button groupButton2 = (Button)findViewById(R.id.group_searcher_view_change_btn);
			groupButton2.setBackgroundDrawable(null);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Fades in an image only the first time its URI finishes loading; later loads of the same URI
	 * are shown without animation.
	 */
	private static class AnimateFirstDisplayListener extends
	SimpleImageLoadingListener {

/**
 * Static and synchronized, so every listener and every activity instance share one record of shown
 * URIs for the life of the process, and each URI is added once.
 */
final static List<String> displayedImages = Collections
		.synchronizedList(new LinkedList<String>());

@Override
public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

	// 页面销毁后，轮询线程随之结束，商家页签的也一样
	private volatile boolean destroyed = false;
	private ShopSeacherDetailActivity sssdat;

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so the polling thread stops posting to mHandler once the
		// activity is gone.
		destroyed = true;
		sssdat.destory();
		super.onDestroy();
	}
}
