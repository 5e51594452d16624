/*
 * Shows one seller's detail page. onCreate calls init, which wires the views and click listeners,
 * starts a polling thread through listenTheNetworkStatus, and then starts four background fetches
 * keyed by the "id" intent extra: seller detail, photo album, group-buy products and the first
 * page of comments. Each fetch thread parses its JSON reply into shared fields and then sets a
 * status string. Once a second the poller checks those strings and posts messages 0 to 3 to
 * mHandler, which fills the views on the main thread and resets the status. Polling stops once
 * onDestroy sets destroyed.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.HasBeenEvaluatedForDetailsactivity;
import com.ralvilor.dingdingtuan.ProductDetailsActivity;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.adapter.HasBeEvaluatedAdapter;
import com.ralvilor.dingdingtuan.adapter.ProductAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         卖家详情
 */
public class ShopDetailActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	/**
	 * Written by the seller-detail thread, first with the request URL and then with the raw reply
	 * text that is parsed from it.
	 */
	protected String info = "";// == 请求返回的结果
	protected String message = ""; // ==得到返回的消息
	protected String status = ""; // ==得到返回的状态值
	/**
	 * Replaced by an empty JSONObject in init, so a message 0 that arrives with no parsed "lists"
	 * object fails the length check and fills nothing.
	 */
	protected JSONObject detialObject = null;// == 得到返回的内容
	ListView productListView;
	private ListView productListView1;
	private ListView productListView2;

	// == 设置缓存
	private DisplayImageOptions options;
	/**
	 * One listener shared by all product adapters, so the fade-in history is common to all three
	 * lists.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Slot i receives product i's image URL in message 2. The whole array goes to the first
	 * adapter, while slots 1 and 2 are wrapped in one-element arrays for the other two adapters.
	 */
	private String[] imageUrls = new String[100];

	private JSONArray shopListArray = null; // == 返回的数组内容
	/**
	 * Used as a scratch row: message 2 and message 3 assign a fresh HashMap on every loop pass, so
	 * each row added to a list is a separate object.
	 */
	protected HashMap<String, Object> map = new HashMap<String, Object>();// ==获取详细请求的结果字段
	protected String statusShopDeatil = ""; // == 商家信息的状态
	/**
	 * Created in listenTheNetworkStatus while init runs on the main thread, so handleMessage also
	 * runs there and may touch views.
	 */
	private Handler mHandler; // == 异步中接受返回状态的消息的句柄
	private String id = ""; // == 商家的id
	ProgressDialog dialog;
	protected String statusInfoPhoto = ""; // == 商家相册的状态
	protected JSONArray photoList; // == 商家相册信息的列表
	protected String statusProduct = ""; // == 商家团购商品列表的状态
	protected JSONArray productList; // == 商家团购商品列表
	/**
	 * mData, mData1 and mData2 each receive at most one row: products 0, 1 and 2 of the group-buy
	 * reply.
	 */
	private List<Map<String, Object>> mData;
	List<Map<String, Object>> mData1;
	List<Map<String, Object>> mData2;
	/**
	 * Stays 0 until message 0 parses "comment_count", so a tap on the evaluation section before
	 * then shows the no-evaluation dialog.
	 */
	int comment_count = 0;
	protected String statuspingjia = "";
	protected String messagepingjia; // ==得到商家评价返回的消息
	protected JSONArray productListPingjia = new JSONArray(); // == 返回的商家评价数据
	protected List<Map<String, Object>> mDataPingjia; // ==获取商家动态的评价列表
	ListView listView;
	String fav_rate;
	RatingBar ratingBar;
	String mapPoint;
	String sellername = "";// == 获取商家名字
	String telphoneNumber;// == 获取商家联系方式
	String temp;// == 去掉不需要的数据的标签字符串

	/**
	 * Stays null until message 1 runs, so the album section shows its "no photos" dialog until the
	 * photo list has been processed.
	 */
	String string[]; // == 所有大图的地址数组
	String fuwu;// == 商家星级评价服务
	String zhiliang;// =商家星级评价质量
	String xingjiabi;// == 商家星级评价性价比
	String huanjin;// == 商家星级评价环境
	String shuliang;// == 商家星级评价数量
	int xiangcedaxiao = 0;// == 相册的大小

	/**
	 * Hides the title bar, inflates the layout and leaves all other setup to init.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_detail_activity);
		init();
	}

	/**
	 * The poller and handler are set up before the fetches start. The dialog is assigned after the
	 * fetches start but before any message can be handled, because handler messages queue on the
	 * main thread until init returns.
	 */
	void init() {

		mData = new ArrayList<Map<String, Object>>();
		mData1 = new ArrayList<Map<String, Object>>();
		mData2 = new ArrayList<Map<String, Object>>();
		mDataPingjia = new ArrayList<Map<String, Object>>();
		Button bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		detialObject = new JSONObject();
		productList = new JSONArray();
		ratingBar = (RatingBar) findViewById(R.id.pingjia);
		ratingBar.setFocusable(false);
		// Returning true consumes every touch, and together with the non-focusable and
		// non-clickable settings this leaves the bar display-only.
		ratingBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The stub, empty-URI and failure images are all default_image, images are cached in
		// memory and on disc, and the corner radius is 0.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		ratingBar.setClickable(false);
		// == 异步监听异步的结果（子线程）
		listenTheNetworkStatus();
		// == 先获取对应商家的id
		Intent intent = getIntent();
		// The same id feeds all four fetch URLs and the extras for OveredGroupBuyActivity and
		// ShopEvaluationActivity. If the extra is missing, the value is null and string
		// concatenation puts "null" into the URLs.
		id = intent.getStringExtra("id");
		// == 获取商家信息和相册列表
		photoList = new JSONArray();
		getSellerList(id);
		getPhotoList(id);
		// == 获取商家的团购列表
		getGrouping(id);
		// == 获取商家评论列表
		getShoppingjiaList(id, 1);

		// Because the dialog is not cancelable, it closes only when handler case 0 dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("加载中...");
		dialog.show();
		// == 数据填充部分
		// --------------------------------------公司的商品列表---------------------------------------------
		productListView = (ListView) findViewById(R.id.is_group_listview); // ==
																			// 获取正在团购的商品列表listview
		productListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				// The row position indexes mData, which holds only the first product, so position
				// 0 is the only one that can match.
				intent.putExtra("id", mData.get(arg2).get("id").toString());
				intent.setClass(ShopDetailActivity.this,
						ProductDetailsActivity.class);
				startActivity(intent);
			}
		});
		productListView1 = (ListView) findViewById(R.id.is_group_listview1);
		productListView1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.putExtra("id", mData1.get(arg2).get("id").toString());
				intent.setClass(ShopDetailActivity.this,
						ProductDetailsActivity.class);
				startActivity(intent);
			}
		});
		productListView2 = (ListView) findViewById(R.id.is_group_listview2);
		productListView2.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.putExtra("id", mData2.get(arg2).get("id").toString());
				intent.setClass(ShopDetailActivity.this,
						ProductDetailsActivity.class);
				startActivity(intent);
			}
		});

		// --------------------------------------评价列表-----------------------------------------------------
		listView = (ListView) findViewById(R.id.pingjia_listview);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Copies the tapped comment's overall, service, quality, value and environment
				// ratings, its text and its time as strings for the details screen.
				Intent intent = new Intent();
				intent.putExtra("flag1", "1");
				intent.putExtra("flag", "");
				intent.putExtra("zongping", mDataPingjia.get(arg2)
						.get("zongping").toString());
				intent.putExtra("fuwu", mDataPingjia.get(arg2).get("fuwu")
						.toString());
				intent.putExtra("zhiliang", mDataPingjia.get(arg2)
						.get("zhiliang").toString());
				intent.putExtra("xingjiabi", mDataPingjia.get(arg2)
						.get("xingjiabi").toString());
				intent.putExtra("huanjin", mDataPingjia.get(arg2).get("huanjin")
						.toString());
				intent.putExtra("content", mDataPingjia.get(arg2).get("content")
						.toString());
				intent.putExtra("create_time",
						mDataPingjia.get(arg2).get("create_time").toString());
				intent.setClass(ShopDetailActivity.this,
						HasBeenEvaluatedForDetailsactivity.class);
				startActivity(intent);
			}
		});
		// ----------设置监听事件------------
		// --------------已结束团购--------------
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.overed_group_buy);
		layout.setOnClickListener(this);
		// -----------------用户评价----------------------
		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.pingjia_rv);
		layout1.setOnClickListener(this);
		// --------------------------地图----------------------
		RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.map_rv);
		layout2.setOnClickListener(this);
		// ----------------------商家相册--------------------------------
		RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.photo_album);
		layout3.setOnClickListener(this);

		// ----------------------联系电话------------------------------
		RelativeLayout layout4 = (RelativeLayout) findViewById(R.id.tel_rv);
		layout4.setOnClickListener(this);

	}

	/**
	 * Dispatches on the id of the back button and of the five sections that init registered with
	 * this listener.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_homepage:
			finish();
			break;
		// == 已结束的团购
		case R.id.overed_group_buy:
			Intent intent3 = new Intent();
			intent3.putExtra("id", id);
			intent3.setClass(this, OveredGroupBuyActivity.class);
			startActivity(intent3);
			break;
		// == 商家相册
		case R.id.photo_album:
			// string is built in message 1, and an array of length 0 means the album reply held no
			// photos.
			if (string != null && string.length > 0) {
				Intent intent2 = new Intent();
				intent2.putExtra("url", string);
				intent2.setClass(this, ImagePagerActivity.class);
				startActivity(intent2);
			} else {
				new AlertDialog.Builder(ShopDetailActivity.this)
						.setMessage("该商家相册没有照片！")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
			}

			break;
		// == 用户评价
		case R.id.pingjia_rv:
			// Each rating extra is a field set in message 0, so all of them are null if that
			// message never succeeded.
			if (comment_count > 0) {
				Intent intent = new Intent();
				intent.putExtra("fav_rate", fav_rate);
				intent.putExtra("fuwu", fuwu);
				intent.putExtra("zhiliang", zhiliang);
				intent.putExtra("xingjiabi", xingjiabi);
				intent.putExtra("huanjin", huanjin);
				intent.putExtra("shuliang", shuliang);
				intent.setClass(this, ShopEvaluatedForDetailsactivity.class);
				startActivity(intent);
			} else {
				new AlertDialog.Builder(ShopDetailActivity.this)
						.setMessage("尚未有团友对该商家作出评价！")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								}).show();
			}

			break;
		// == 地图
		case R.id.map_rv:
			Intent intent1 = new Intent();
			// mapPoint is null until message 0 has filled the views. Null, or five characters or
			// fewer, count as no location.
			if (mapPoint != null && mapPoint.length() > 5) {
				intent1.putExtra("point", mapPoint);
				intent1.putExtra("sellername", sellername);
				intent1.setClass(this, BaiDuMapActivity.class);
				startActivity(intent1);
			} else {
				Toast.makeText(this, "尚无该商家的位置信息！", Toast.LENGTH_SHORT).show();
			}

			break;
		// == 电话
		case R.id.tel_rv:
			if (telphoneNumber == null) {// 商家信息还没有取到
				break;
			}
			new AlertDialog.Builder(ShopDetailActivity.this)
					.setMessage("是否拨打商家电话？\n" + telphoneNumber)
					.setPositiveButton("拨打",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Rejoins the first five characters with the rest, giving back
									// the same string; a number shorter than five characters is
									// taken as it is.
									String dialNumber = telphoneNumber.length() < 5 ? telphoneNumber
											: telphoneNumber.substring(0, 5)
											+ telphoneNumber.substring(5,
													telphoneNumber.length());
									// ACTION_DIAL only opens the dialer with the number filled in,
									// and the user still has to place the call.
									Uri uri = Uri.parse("tel:" + dialNumber);
									Intent intent = new Intent(
											Intent.ACTION_DIAL, uri);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {

								}
							}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the main-thread handler first and then starts the poller, because the poller calls
	 * mHandler.sendEmptyMessage from its first pass onward.
	 */
	public void listenTheNetworkStatus() {
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Only case 0 dismisses the loading dialog. It comes for any status, a failed
					// request included.
					dialog.dismiss();
					// message must equal the success text exactly. A reply with any other message
					// still closes the dialog but leaves the views unchanged.
					if (detialObject.length() > 0
							&& message.equals("获取成功")) {
						try {
							mapPoint = detialObject.getString("baidu_map");
							// == 显示商家名字
							TextView textView = (TextView) findViewById(R.id.seller_name);
							sellername = detialObject.getString("sellername");
							textView.setText( detialObject.getString("sellername"));
							// == 商家的人均
							TextView textView1 = (TextView) findViewById(R.id.renjun);
							textView1.setText("人均："
									+ detialObject.getString("renjun"));
							// == 商家综合评级
							ratingBar.setRating(Float.parseFloat(detialObject
									.getString("fav_rate")) / 100 * 5);
							TextView textView2 = (TextView) findViewById(R.id.fav_rate);
							textView2.setText(detialObject.getString("fav_rate")
									+ "%");
							// == 商家评论数
							TextView textView3 = (TextView) findViewById(R.id.number);
							// The count is parsed to an int so that the evaluation click can test
							// it, while the label shows the raw string unless the count is zero.
							comment_count = Integer.parseInt(detialObject
									.getString("comment_count"));
							if (comment_count == 0) {
								textView3.setText("0");
							} else {
								textView3.setText(""
										+ detialObject
												.getString("comment_count"));
							}

							// == 商家地址
							TextView textView4 = (TextView) findViewById(R.id.address);
							textView4.setText(""
									+ detialObject.getString("selleraddress"));
							// == 商家电话
							TextView textView5 = (TextView) findViewById(R.id.tephone_number);
							telphoneNumber = detialObject
									.getString("sellerphone");
							textView5.setText(""
									+ detialObject.getString("sellerphone"));
							// == 商家简介
							TextView textView6 = (TextView) findViewById(R.id.Introduction);
							// Tags and "/r" or "/n" runs are handled by removeTagFromText before
							// the entity is dropped.
							String text = removeTagFromText(detialObject
									.getString("intro"));
							// Only the "&nbsp;" entity is dropped.
							String body = text.replace("&nbsp;", "");
							textView6.setText("" + body);
							// == 商家营业时间
							TextView textView7 = (TextView) findViewById(R.id.Business_Hour_tv);
							textView7
									.setText("营业时间："
											+ detialObject.getString("time2"));
							// == 商家类型
							TextView textView8 = (TextView) findViewById(R.id.Business_type);
							textView8
									.setText("商家类型："
											+ detialObject.getString("cate"));
							// == 这些是数据用来传递到评价详情中去用的
							fav_rate = detialObject.getString("fav_rate");
							fuwu = detialObject.getString("fuwu");
							zhiliang = detialObject.getString("zhiliang");
							huanjin = detialObject.getString("huanjin");
							xingjiabi = detialObject.getString("xingjiabi");
							shuliang = detialObject.getString("comment_count");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Clearing the status stops the poller from sending message 0 again.
					statusShopDeatil = "";
					break;
				case 1:
					// == 显示相册照片总数photoList
					TextView textView = (TextView) findViewById(R.id.phone_number);
					// Shows the photo count, for example 12 photos gives "12张".
					textView.setText("" + photoList.length() + "张");
					// == 获取大图的信息地址
					string = new String[photoList.length()];
					if (photoList.length() > 0) {
						string = new String[photoList.length()];
						for (int i = 0; i < photoList.length(); i++) {
							JSONObject jsonObj = (JSONObject) photoList.opt(i);
							try {
								string[i] = jsonObj.getString("attach_bigImage")
										.toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						try {
							// == 显示前两张的相册信息
							ImageView imageView = (ImageView) findViewById(R.id.photo1);
							// Index 0 exists because the list is non-empty, but opt(1) returns
							// null when there is only one photo, hence the null check before the
							// second thumbnail.
							JSONObject jsonObj = (JSONObject) photoList.opt(0);
							imageLoader.displayImage(jsonObj.getString(
									"attach_thumb").toString(), imageView);
							ImageView imageView1 = (ImageView) findViewById(R.id.photo2);
							JSONObject jsonObj1 = (JSONObject) photoList.opt(1);
							if (jsonObj1 != null) {
								imageLoader.displayImage(jsonObj1.getString(
										"attach_thumb").toString(), imageView1);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					statusInfoPhoto = "";
					break;
				case 2:
					// == 显示商品列表
					if (productList.length() > 0) {
						int lenght = productList.length();
						for (int i = 0; i < productList.length(); i++) {

							map = new HashMap<String, Object>();
							try {
								JSONObject jsonObj = (JSONObject) productList
										.opt(i);
								// Every product's image URL is stored, but products after index 2
								// are parsed without being added to any list.
								imageUrls[i] = jsonObj.getString("image");
								map.put("id", jsonObj.getString("id"));
								map.put("flag", jsonObj.getString("flag"));
								map.put("nowprice", jsonObj.get("nowprice"));
								map.put("price", jsonObj.get("price"));
								map.put("sells_count",
										jsonObj.get("sells_count"));
								// Each product index goes to its own single-row list, and each
								// adapter gets its product's image at row 0.
								if (i == 0) {
									mData.add(map);
								} else if (i == 1) {
									mData1.add(map);
								} else if (i == 2) {
									mData2.add(map);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// The first adapter gets mData and the full URL array, and each adapter is
						// handed the Wi-Fi state read by Testwifi at that moment.
						ProductAdapter adapter = new ProductAdapter(
								ShopDetailActivity.this, mData, imageLoader,
								imageUrls, options, animateFirstListener,
								Testwifi());
						// ==加载adpter
						productListView.setAdapter(adapter);
						// An adapter is built only when a product exists at that position; for
						// example, with 2 products only the first two lists get adapters.
						if (lenght > 1) {

							ProductAdapter adapter1 = new ProductAdapter(
									ShopDetailActivity.this, mData1,
									imageLoader, new String[] { imageUrls[1] }, options,
									animateFirstListener, Testwifi());
							// ==加载adpter
							productListView1.setAdapter(adapter1);
						}
						if (lenght > 2) {
							productListView1 = (ListView) findViewById(R.id.is_group_listview2);
							ProductAdapter adapter1 = new ProductAdapter(
									ShopDetailActivity.this, mData2,imageLoader,
									new String[] { imageUrls[2] }, options, animateFirstListener,Testwifi());
							// ==加载adpter
							productListView1.setAdapter(adapter1);
						}
						statusProduct = "";
					} else {
						TextView textView1 = (TextView) findViewById(R.id.error);
						textView1.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
					
					// Filling the list, hiding the hint and showing "see more" all require a
					// non-empty comment page.
					if(productListPingjia.length() > 0){
						// == 提示字段消失
						TextView textView2 = (TextView) findViewById(R.id.pingjiatishi);
						textView2.setVisibility(View.GONE);
						// == 查看更多评论的按钮显示显示
						RelativeLayout layout = (RelativeLayout) findViewById(R.id.see_more);
						layout.setVisibility(View.VISIBLE);
						layout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								// The full comment list screen receives only the seller id.
								intent.putExtra("id", id);
								intent.setClass(ShopDetailActivity.this,ShopEvaluationActivity.class);
								startActivity(intent);
							}
						});
						// Rows are appended to mDataPingjia. A row whose fields fail to parse
						// shows a toast and is skipped, because the add call is never reached.
						for (int i = 0; i < productListPingjia.length(); i++) {
							map = new HashMap<String, Object>();
							try {
								JSONObject jsonObj = (JSONObject) productListPingjia
										.opt(i);
								map.put("username", jsonObj.getString("username"));
								map.put("zongping",
										jsonObj.getString("zongping"));
								map.put("fuwu", jsonObj.get("fuwu"));
								map.put("zhiliang", jsonObj.get("zhiliang"));
								map.put("xingjiabi", jsonObj.getString("xingjiabi"));
								map.put("content", jsonObj.getString("content"));
								map.put("huanjin", jsonObj.getString("huanjin"));
								map.put("create_time", jsonObj.get("create_time"));
								map.put("reply", jsonObj.get("reply"));
								mDataPingjia.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ShopDetailActivity.this, "异常？", Toast.LENGTH_SHORT)
										.show();
							}

						}
						HasBeEvaluatedAdapter adapter = new HasBeEvaluatedAdapter(ShopDetailActivity.this, mDataPingjia);
						listView.setAdapter(adapter);
						statuspingjia = "";
					}
					break;
				default:
					break;
				}

			}
		};
		// The polling thread only reads the status fields and posts message codes, leaving all
		// view work to mHandler on the main thread.
		new Thread(new Runnable() {
			public void run() {
				// Polls every second until the activity is destroyed. Each fetch sets its status
				// field, to "success" or, for the seller detail, to any answer or "error", and the
				// matching handler case resets it to "" so the same result is shown only once. The flag may be read again before the main thread clears it, so
				// a handler case can run twice.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Unlike the other three checks, this one fires for any non-empty status,
					// "error" included.
					if (!statusShopDeatil.equals("")) {
						mHandler.sendEmptyMessage(0);
					}
					if (statusInfoPhoto.equals("success")) {
						mHandler.sendEmptyMessage(1);
					}
					if (statusProduct.equals("success")) {
						mHandler.sendEmptyMessage(2);
					}
					if (statuspingjia.equals("success")) {
						mHandler.sendEmptyMessage(3);
					}
				}

			}
		}).start();

	}

	// --------------------------------获取商家的相关信息----------------------------------------------

	private void getSellerList(final String id) {
		// Fetches the seller detail on a background thread, building the URL from AddrClass.url
		// and requesting it through WebAccessTools.
		new Thread(new Runnable() {
			public void run() {
				try {
					// == 拼接成url
					info = AddrClass.url + "?r=shop/detail&sellerid=" + id;

					// == 获得了请求之后的返回值
					WebAccessTools tool = new WebAccessTools(
							ShopDetailActivity.this);
					info = tool.getWebContent(info);
					String info1 = "http://api.shopdeal.example/?r=shop/photo&sellerid="
							+ id;
					WebAccessTools tool1 = new WebAccessTools(ShopDetailActivity.this);
					info1 = tool1.getWebContent(info1);
					try {
						// status is set last, so when the poller sees it, message and detialObject
						// already hold this reply.
						message = new JSONObject(info).getString("message");
						// If the reply has no "lists" object, parsing throws and the status
						// becomes "error", even though message may already hold the new value.
						detialObject = new JSONObject(info)
								.getJSONObject("lists");
						statusShopDeatil = new JSONObject(info)
								.getString("status");

					} catch (JSONException e) {
						e.printStackTrace();
						statusShopDeatil = "error";
					}
				} catch (Exception e) {
					// Any failure of the request itself, not only of JSON parsing, also sets
					// "error", so message 0 still comes and the loading dialog closes.
					e.printStackTrace();
					statusShopDeatil = "error";// 没有取回内容（网络不通等）
				}
			}
		}).start();
	}

	/**
	 * Fetches the album list in the background. Message 1 is triggered only by a "success" status.
	 */
	private void getPhotoList(final String id) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// == 拼接成url
					String info = AddrClass.url + "?r=shop/photo&sellerid="
							+ id;
					// == 获得了请求之后的返回值
					WebAccessTools tool = new WebAccessTools(
							ShopDetailActivity.this);
					info = tool.getWebContent(info);
					try {
						// If the status parses but "lists" does not, photoList keeps the empty
						// array set in init and message 1 shows "0张". If the status itself fails
						// to parse, it stays "" and no message 1 is sent.
						statusInfoPhoto = new JSONObject(info)
								.getString("status");
						photoList = new JSONObject(info)
								.getJSONArray("lists");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// ---------------------请求正在或者未结束的团购列表信息---------------------------------------
	private void getGrouping(final String id) {
		// Fetches the seller's current group-buy products in the background for message 2.
		new Thread(new Runnable() {
			public void run() {
				try {
					// == 拼接成url
					String info = AddrClass.url + "?r=shop/groupon&sellerid="
							+ id;
					// == 获得了请求之后的返回值
					WebAccessTools tool = new WebAccessTools(
							ShopDetailActivity.this);
					info = tool.getWebContent(info);
					try {
						// == 二层解析
						statusProduct = new JSONObject(info)
								.getString("status");
						productList = new JSONObject(info)
								.getJSONArray("lists");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// ----------------------获取商家评论信息的列表----------------------------------------------------
	private void getShoppingjiaList(final String id, final int page) {
		// Requests one page of comments with a page size of 3, and init always asks for page 1.
		new Thread(new Runnable() {
			public void run() {
				try {
					// == 拿到请求结果
					String info = AddrClass.url + "?r=shop/comments&sellerid="
							+ id + "&page=" + page + "&pagesize=3";
					WebAccessTools tool = new WebAccessTools(
							ShopDetailActivity.this);
					info = tool.getWebContent(info);

					try {
						// == 二层解析
						statuspingjia = new JSONObject(info)
								.getString("status");
						messagepingjia = new JSONObject(info)
								.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The list is parsed in its own try, so a reply missing status or message can
					// still supply productListPingjia.
					try {
						productListPingjia = new JSONObject(info)
								.getJSONArray("lists");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 去掉文本中的HTML标签，并把"/r"、"/n"序列替换为空格
	 */
	public String removeTagFromText(String content) {
		// The result is built in the shared temp field. The first pass finds every "<...>" in the
		// original content and removes all copies of each match, so "<p>Hi</p>" becomes "Hi".
		temp = content;
		String regEx = "(<[^>]*>)";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(content);
		while (m.find()) {
			String group = m.group(0);// group()得到匹配到的小字串
			temp = temp.replace(group, "");
		}

		// Matches a forward slash followed by one or more r or n characters, not the escape
		// characters, and each match becomes one space; for example, "a/nnb" becomes "a b".
		String regEx11 = "(/r+|/n+)";
		Pattern p11 = Pattern.compile(regEx11);
		m = p11.matcher(temp);
		while (m.find()) {
			String group = m.group(0);// group()得到匹配到的小字串
			temp = temp.replace(group, " ");
		}

		return temp;
	}

	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading, and later loads
	 * of the same URI show it directly.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the record of shown URIs is shared by every instance and
		 * lasts as long as the class is loaded.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		// == 图片首次加载完成时渐显
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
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

	// == 商品列表点击监听
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Switches on the id of the clicked row view. Only is_group_listview opens
		// ProductDetailsActivity, using the product id from mData.
		Intent intent = new Intent();
		switch (arg1.getId()) {
		case R.id.is_group_listview:
			intent.putExtra("id", mData.get(arg2).get("id").toString());
			intent.setClass(this, ProductDetailsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when the Wi-Fi network's state prints as "CONNECTED", and it is queried
	 * afresh for each adapter built in message 2.
	 */
	public boolean Testwifi() {
		boolean flag = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (wifi.toString().equals("CONNECTED")) {
			flag = true;
		}
		return flag;
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// The flag is volatile so the poller sees this write, and the poller stops after its
		// current sleep, up to about a second later.
		destroyed = true;
		super.onDestroy();
	}
}
