/*
 * Shows shops from a paged web query as markers on a Baidu map, and lists the shops at a tapped
 * marker in a popup that leads to a shop's detail screen. onCreate sets up the map and the Handler
 * and poll thread, then init reads the category, position and distance from the launching Intent
 * and starts a worker-thread request. The worker stores the parsed lists array and the status
 * string in fields. When the poll thread sees status "success", it sends message 0. The handler
 * turns each entry into a row of mData and then sends message 1, which rebuilds the overlay from
 * mData. Paging, a new category result and marker taps all read or reset the shared fields page,
 * category, mData and the overlay.
 */
package com.ralvilor.dingdingtuan.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.adapter.ShopListAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;
import com.ralvilor.dingdingtuan.shop.ShopDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShopMapActivity extends Activity implements View.OnClickListener{
	Context context;
	/**
	 * Sent as the page parameter with pagesize 21. It stays at 1 or more, and onActivityResult
	 * resets it to 1.
	 */
	int page;//控制页数  21个为一页
	BMapManager manager;//百度地图的引擎管理
	ProgressDialog progressDialog;//加载对话框
	/**
	 * Current map zoom level. The zoom buttons keep it between 0 and 18.
	 */
	int sizef = 15;//地图的缩放级别
	private MapView mMapView = null;  //百度地图的控件
	private MapController mMapController = null;//百度地图的控制类
	private OverlayItem mCurItem = null;//覆盖物
	private MyOverlay mOverlay = null;//自定义覆盖物
	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();//覆盖物集合
	/**
	 * Written by the worker thread from the response and polled by the loop thread. "" means no
	 * unhandled response, and "success" asks the handler to parse productList.
	 */
	private String status="";
	private String message="";
	private JSONArray productList=new JSONArray();//数据展示的集合
	/**
	 * One map per shop, with keys image, id, sellername, selleraddress, fav_rate, is_youxiu,
	 * is_groupon, distance, renjun, jingdu and weidu. It is cleared before each new request, so it
	 * holds only the latest page.
	 */
	List<Map<String, Object>> mData;//数据抓取解析后的集合
	/**
	 * Scratch reference reassigned to a fresh HashMap for every row, so rows already added to a
	 * list are not overwritten.
	 */
	Map<String, Object> map = new HashMap<String, Object>();
	private RelativeLayout layoutPopupWindow;//弹出窗口
	ListView myPopListView;
	ShopListAdapter adapter;//自定义适配器
	double mLon1 = 116.400244; // 默认定位的经度
	double mLat1 = 39.963175;// 默认定位的纬度
	private String category="";//类别传递
	private Handler mHandler;//异步消息传递
	private Thread mLoopThread;//循环线程
	/**
	 * Filled from index 0 in onTap, in the same order as the rows passed to the popup, and handed
	 * to ShopListAdapter.
	 */
	private String[] imageUrls = new String[30];//弹出列表的图片地址
	private ImageLoader imageLoader = ImageLoader.getInstance();//多线程下载图片
	private DisplayImageOptions options;//配置文件
	private PopupWindow popupWindow;//气泡窗口
	private String[] titlePopupWindow={//分类内容
			"全部","设计装潢","装修建材","装修设计","家居家具","设计策划",
			"美食特产","甜品糕点","家常小炒","中西美食","日韩料理","地方美食","自助餐","地方特产","火锅海鲜",
			"运动休闲","运动户外","保健按摩","足道浴场","影音欣赏","酒吧KTV","茶室咖啡馆","景点景区","旅游住宿",
			"亲子乐园","儿童摄影","游艺保健","教育培训","玩具用品","婴儿食品",
			"美容护理","美容会所","美发美甲","减肥降脂","化妆护肤",
			"汽车天地","装饰美容","品牌4S店","维修保养","二手车市",
			"驾校培训","珠宝婚庆","摄影写真","珠宝首饰","婚庆采购","婚庆花艺",
			"家居数码","电子数码","家用电器",
			"服装鞋帽","生活日用","宠物天地",
			};
	//与titlePopupWindow一一对应的分类编号
	String string[]={
			""//全部
			,"10","49","50","51","54"
			,"1","13","11","12","14","16"
			,"17","18","52"
			,"2","19","20","21","22"
			,"23","24","25","53"
			,"3","26","27","28","29","30"
			,"4","31","32","33","34"
			,"5","36","35","37","38","39"
			,"6","40","41","42","45"
			,"7","43","44"
			,"46","47","48",
			};
	
	/**
	 * Parsed once in init and sent unchanged with every page and category request.
	 */
	private Double jingdu=0.0,lat=0.0;//经度和纬度
	private int d=0;//距离
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		manager = new BMapManager(getApplication());
		manager.init("YOUR_BAIDU_MAP_KEY",null);
		setContentView(R.layout.my_map_activity);
		context=this;
		//实例化MapView 
		mMapView = new MapView(context);
		// 获取到百度地图的MapView
		mMapView = (MapView) findViewById(R.id.MybaidumapView);
		// 第一页取回之前翻页或换分类时，也有覆盖物可以清空
		mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_marka), mMapView);
		//获取地图控制器
		mMapController = mMapView.getController();
		//设置点击的可用状态
		mMapController.enableClick(false);
		//设置地图显示的级别
		mMapController.setZoom(sizef);
		//设置是否显示内置缩放控件
		mMapView.setBuiltInZoomControls(false); 
		mData = new ArrayList<Map<String, Object>>();
		page = 1;//默认第一页
		// 初始化地图
		final GeoPoint p = new GeoPoint(((int) (mLat1 * 1E6)), ((int) (mLon1 * 1E6)));// 默认中心点的经度和纬度
		// GeoPoint takes micro-degrees, so 39.963175 becomes 39963175 and 116.400244 becomes
		// 116400244.
		mMapController.setCenter(p);//设置地图中心点
		// mHandler must exist before the first request starts, because the worker's failure path
		// and the poll thread both send messages through it.
		myHandle();//启动结果轮询
		init();

	}
	
	void init(){
		//弹出加载框
		progressDialog = new ProgressDialog(context);
		// Stays on screen until message 0 or message 2 dismisses it.
		progressDialog.setMessage("数据加载中...");
	    progressDialog.show();
	    
	    // 配置参数
	    options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_image)	
				.showImageOnFail(R.drawable.default_image)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(0))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) // 图片设置通用方法
				.build();
        // 获取到配置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).memoryCacheExtraOptions(480, 800).defaultDisplayImageOptions(options).build();
		// 把配置项加载到ImageLoader
		ImageLoader.getInstance().init(config);			

		
		//获取上一级跳转的分类类别
		Intent intent = this.getIntent();
		// The launching Intent must carry category, lat, jingdu and d as strings. An empty
		// category means all categories and leaves the button label unchanged.
		category= intent.getStringExtra("category");
		if(category.length()>0){
			// Codes and labels share indexes. For example, category "10" is found at index 1, so
			// the button shows titlePopupWindow[1].
			for (int i = 0; i < string.length; i++) {
				if(category.equals(string[i])){
					Button button =(Button)findViewById(R.id.category);
					button.setText(""+titlePopupWindow[i]);
				}
			}
		}
		// Each extra must parse as a number, otherwise the parse throws and activity creation
		// fails.
		lat= Double.parseDouble(intent.getStringExtra("lat"));
		jingdu= Double.parseDouble(intent.getStringExtra("jingdu"));
		d=Integer.parseInt(intent.getStringExtra("d"));
        //向后台发送请求  
		getProductList("",category,page,lat,jingdu,d);		
		//设置按钮监听
		//上一页
		findViewById(R.id.Previous).setOnClickListener(this);
		//下一页
		findViewById(R.id.next).setOnClickListener(this);
		//返回上一级
		findViewById(R.id.bac_btn).setOnClickListener(this);
		//分类
		findViewById(R.id.category).setOnClickListener(this);
		//放大、缩小
		findViewById(R.id.fangda).setOnClickListener(this);
		findViewById(R.id.suoxiao).setOnClickListener(this);
	}
	
	/**
	 * 初始化覆盖物
	 */
	public void initOverlay() {
		// 将经纬度添加到我的覆盖物子类中
		mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_marka), mMapView);
		// 重复利用统一变量
		String[] weidu=new String[mData.size()];
		String[] jingdu=new String[mData.size()];
		GeoPoint p1 = null;
		// A row is drawn only when its latitude string is longer than 5 characters. For example,
		// "39.963" gets a marker and "39.96" does not.
		for (int i = 0; i < mData.size(); i++) {			
			weidu[i]=mData.get(i).get("weidu").toString();
			jingdu[i]=mData.get(i).get("jingdu").toString();			
			if((weidu[i]+"").length()>5){	
				// Coordinates pass through float before scaling, so 116.400244 becomes roughly
				// 116.40025 and truncates to about 116400250. onTap repeats this exact conversion
				// so its comparison matches.
				p1 = new GeoPoint((int) (Float.parseFloat(weidu[i]) * 1E6),(int) (Float.parseFloat(jingdu[i]) * 1E6));
				OverlayItem item1 = new OverlayItem(p1, "覆盖物"+i, "");
				item1.setMarker(getResources().getDrawable(R.drawable.icon_marka));				
				mOverlay.addItem(item1);				
			}
			// p1 still holds the previous valid point, or null if row 0 was skipped. The map is
			// centered on the first row's point only, when it has one.
			if(i==0 && p1 != null){
				mMapController.setCenter(p1);
			}
		} 
		// mItems is replaced with a copy of the overlay's current items, so it mirrors the markers
		// of the latest page.
		mItems = new ArrayList<OverlayItem>();
		mItems.addAll(mOverlay.getAllItem());// 获取到所有的覆盖物
		// 将重写过的mOverlay对象添加到地图中
		try {
			mMapView.getOverlays().add(mOverlay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Redraws the map so the newly added overlay appears.
		mMapView.refresh();

	}
			
	//向后台提交请求的方法
	private void getProductList(final String sort,final String cate,final int page ,final Double lat,final Double jingdu,final int d) {
		Thread webAccessThead = new Thread(new Runnable() {
			public void run() {
				WebAccessTools Web;
				try {
					// Example query for category "10", page 2:
					// "?r=shop/index&pagesize=21&cate=10&sort=&page=2&lat=…&long=…&d=…". The
					// Double values are concatenated in their default string form.
					String info = AddrClass.url + "?r=shop/index&pagesize=21"												 
							 +"&cate="+cate
							  +"&sort="+sort
							  +"&page="+page
							  +"&lat="+lat
							  +"&long="+jingdu
							  +"&d="+d;			
					 
					Web = new WebAccessTools(MyShopMapActivity.this); 
					// The response is expected to be a JSON object with a lists array and status
					// and message strings.
					info = Web.getWebContent(info);
					try {
						// If lists cannot be read, productList becomes an empty array rather than
						// keeping the previous page's entries.
						productList = new JSONObject(info)
								.getJSONArray("lists");
					} catch (JSONException e1) {						
						e1.printStackTrace();
						productList = new JSONArray();
					}

					try {
						// status, message and productList are written on this worker thread and
						// read by the poll thread and the UI handler. Because the poll thread keys
						// off status, productList is read above, before status reads "success".
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
					} catch (JSONException e1) {						
						e1.printStackTrace();
					}					
				} catch (Exception e) {
					e.printStackTrace();
					// Reached for failures outside the JSON parsing, such as an exception from the
					// web fetch. Message 2 dismisses the dialog and shows a network toast.
					mHandler.sendEmptyMessage(2);// 没有取回内容（网络不通等）
				}

			}
		});
		webAccessThead.start();

	}
	
	//上一页的方法
	public void onLoadPrevious() {
		// Page 1 is the floor. Going back from it only shows a toast.
		if (page > 1) {
			page--;
			// The markers and rows are cleared before the request, so the next message 0 appends
			// only this page's rows.
			mOverlay.removeAll();//清空覆盖物缓冲区
			mItems.removeAll(mItems);
			mData.clear();
			getProductList("",category,page,lat,jingdu,d);
			progressDialog.show();
			TextView textView =(TextView) findViewById(R.id.Mypage_tv);
			textView.setText(""+page);
		} else {
			Toast.makeText(this, "已经是第一页了！", Toast.LENGTH_SHORT).show();
		}

	}

	//下一页的方法
	public void onLoadNext() {
		// A full page suggests more data. For example, 21 rows moves on to the next page, while 14
		// rows shows the no-more-data toast. An empty mData also passes, since 0 % 21 is 0.
		if(mData.size()%21==0){
			page++;
			mOverlay.removeAll();//清空覆盖物缓冲区
			mItems.removeAll(mItems);
			mData.clear();
			getProductList("",category,page,lat,jingdu,d);
			progressDialog.show();
			TextView textView =(TextView) findViewById(R.id.Mypage_tv);
			textView.setText(""+page);
		}else{
			Toast.makeText(this, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
		}
	}

	//异步消息传递的方法
	void myHandle(){
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread, where
		// dialogs and views can be touched.
		mHandler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
				{
					progressDialog.dismiss();
					
					if(productList.length()>0){
						for (int i = 0; i < productList.length(); i++) {
							map = new HashMap<String, Object>();
							try {
								JSONObject jsonObj = (JSONObject) productList.opt(i);
								//图片
								map.put("image",jsonObj.getString("imager") );
								map.put("id", jsonObj.getString("id"));
								map.put("sellername", jsonObj.getString("sellername"));
								map.put("selleraddress", jsonObj.get("selleraddress"));
								map.put("fav_rate", jsonObj.get("fav_rate"));
								map.put("is_youxiu", jsonObj.get("is_youxiu"));
								map.put("is_groupon", jsonObj.get("is_groupon"));
								map.put("distance", jsonObj.get("distance"));
								map.put("renjun", jsonObj.get("renjun"));
								// baidu_map is a comma-separated pair. getPoint takes the part
								// before the first comma as latitude and the next part as
								// longitude.
								String gpsTemp =jsonObj.getString("baidu_map");
								String weidu=getPoint(gpsTemp,0);//纬度
								String jingdu=getPoint(gpsTemp,1);//经度
								map.put("jingdu", jingdu);
								map.put("weidu", weidu);
								mData.add(map);
								
								
							} catch (JSONException e) {								
								e.printStackTrace();
							}							
						}				
												
					}else
					{
 					// An empty list offers only a dialog whose button closes this activity.
 					new AlertDialog.Builder(context)
					.setMessage("当前距离无数据！请重新选择距离！").setNeutralButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					MyShopMapActivity.this.finish();
					}
					})				
					.show();
					}
					status="";
					// Queued after the rows are appended, so the overlay is built from this page
					// on the UI thread. It is sent even for an empty list.
					mHandler.sendEmptyMessage(1);
					break;
				}
				case 1:
					//当取数据结束之后在进行覆盖物的构建管理。 					
					try {
						// An exception here, such as NumberFormatException from a coordinate
						// string, is logged, and the overlay for this page is not added.
						initOverlay();//初始化覆盖物 					
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				case 2:
					progressDialog.dismiss();
					Toast.makeText(context, "网络连接异常，请检查！", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		};
		Thread loopThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				// destroyed is volatile, so the write in onDestroy is seen here and the loop ends
				// within about one sleep period.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {					
						e.printStackTrace();
					}
					// The poll loop checks status every second until the activity is destroyed. Only a
					// "success" status triggers message 0, and the handler resets status to "" so the
					// same response is not parsed twice.
					if (status.equals("success")) {						
						mHandler.sendEmptyMessage(0);
					}

				}

			}
		});
		loopThread.start();
	}
	
	void myLoopThread(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {						
						e.printStackTrace();
					}
					if(!status.equals("success")){
						mHandler.sendEmptyMessage(0);
					}
					
				}
				
			}
		}).start();
		
	}
	
	/**
	 * Scans character by character, with a counting the commas seen. Text before the first comma
	 * goes to lat, and text between the first and second commas goes to jingdu. b == 1 returns
	 * jingdu, and any other b returns lat. For example, "39.96,116.40" gives "39.96" for 0 and
	 * "116.40" for 1. Without a comma, b == 1 returns "". Text after a second comma is ignored.
	 */
	String getPoint(String str,int b){
		String lat="";
		String jingdu="";
		int a=0;
		for (int i = 0; i <str.length(); i++) {
			switch (a) {
			case 0://纬度
				// Checks whether the single character at i is a comma.
				if(!str.substring(i,i+1).endsWith(",")){
					lat=lat+str.substring(i,i+1);
				}else{
					a=1;
				}
				
				break;
			case 1:
				if(!str.substring(i,i+1).endsWith(",")){
					jingdu=jingdu+str.substring(i,i+1);
					
				}else{
					a=2;
				}
				break;				
			default:
				break;
			}
		}
		if(b==1){
			lat=jingdu;
		}
		return lat;
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bac_btn:
			this.finish();
			break;
		// The chosen category code comes back in onActivityResult as the "result" extra.
		case R.id.category://分类
			Intent intent=new Intent();
			intent.setClass(context, ShopListActivity.class);
			Bundle bundle=new Bundle();
			bundle.putInt("result", 0);
			intent.putExtras(bundle);
			this.startActivityForResult(intent, 0);
			break;
		case R.id.Previous:
			onLoadPrevious();
			break;
		case R.id.next:
			onLoadNext();
			break;
		case R.id.fangda:
			// Zooming in stops at 18 with a toast, and zooming out stops at 0 silently.
			if(sizef<18){
				sizef++;
				mMapController.setZoom(sizef);
				mMapView.refresh();
			}else {
				Toast.makeText(context, "已经是最大级别！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.suoxiao:
			if(sizef>0){
				sizef--;
				mMapController.setZoom(sizef);
				mMapView.refresh();
			}
			break;
		default:
			break;
		}		
	}
	
	

	/**
	 * 弹出气泡窗口的显示
	 * @param xOffInDip  在x的偏移量
	 * @param yOffInDip  在y的偏移量
	 * @param mData    显示的数据
	 */
	public void showPopupWindowRight(int xOffInDip, int yOffInDip, final List<Map<String, Object>> mData) {		
		layoutPopupWindow = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.my_map_pop_activity, null);						
		myPopListView = (ListView) layoutPopupWindow.findViewById(R.id.myMapListview);	
		// The popup adapter gets this call's row list and the imageUrls entries filled in the same
		// order by onTap.
		adapter = new ShopListAdapter(context, mData,imageLoader,imageUrls,options,true);
		myPopListView.setAdapter(adapter);		
		myPopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {	
				Intent intent=new Intent();
				// arg2 is the clicked position in the popup list, which indexes the mData
				// parameter passed in here, not the field.
				intent.putExtra("id", mData.get(arg2).get("id").toString());		
				intent.setClass(context, ShopDetailActivity.class);
				startActivity(intent);
				popupWindow.dismiss();						
			}
		});
		popupWindow = new PopupWindow(context);
		popupWindow.setOutsideTouchable(true);//设置touch外面可以获取焦点
		popupWindow.setFocusable(true);//设置popupwindow可以有焦点
		// A background drawable is set so that touches outside the popup can dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());		
		// 设置大小
		popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		// Popup height follows the display height. For example, 800 gives 220, 1280 gives 280,
		// 1920 gives 320, and 320 or below gives 180.
		if(getWindowManager().getDefaultDisplay().getHeight()>320&&getWindowManager().getDefaultDisplay().getHeight()<=480){
			popupWindow.setHeight(180);
		}else if(480<getWindowManager().getDefaultDisplay().getHeight()&&getWindowManager().getDefaultDisplay().getHeight()<=800){
			popupWindow.setHeight(220);
		}else if(getWindowManager().getDefaultDisplay().getHeight()>800&&getWindowManager().getDefaultDisplay().getHeight()<=1280){
			popupWindow.setHeight(280);
		}else if (getWindowManager().getDefaultDisplay().getHeight()>1280) {
			popupWindow.setHeight(320);
		}else{
			popupWindow.setHeight(180);
		}		
		// 设置显示的View
		popupWindow.setContentView(layoutPopupWindow);
		// 设置要显示的位置
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.LEFT|Gravity.TOP, xOffInDip, yOffInDip);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads. A cancelled choice keeps the current page and category.
		switch (resultCode) {
		case RESULT_OK:
			page=1;
			// data must carry extras with a "result" string. An empty string selects all
			// categories, labelled with titlePopupWindow[0].
			category=data.getExtras().getString("result");
			mOverlay.removeAll();
			mItems.removeAll(mItems);
			mData.clear();
			getProductList("",category,page,lat,jingdu,d);		
			
			if(category.length()>0){
				for (int i = 0; i < string.length; i++) {
					if(category.equals(string[i])){
						Button button =(Button)findViewById(R.id.category);
						button.setText(""+titlePopupWindow[i]);
					}
				}
			}else {
				Button button =(Button)findViewById(R.id.category);
				button.setText(""+titlePopupWindow[0]);
			}
			TextView textView =(TextView) findViewById(R.id.Mypage_tv);
			textView.setText(""+page);
			progressDialog.show();
			break;
		default:
			break;
		}		
	}

	@Override
	protected void onDestroy() {		
		// Set first so the poll thread stops posting messages to a finishing activity.
		destroyed = true;
		mMapView.destroy();
		if (manager != null) {
			manager.destroy();
			manager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {		
		// The map engine is stopped while paused and restarted in onResume.
		mMapView.onPause();
		if (manager != null) {
			manager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {		
		mMapView.onResume();
		if (manager != null) {
			manager.start();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back finishes the activity and reports the key as unhandled, while other keys keep their
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * 
	 * 构建自定义的覆盖物
	 * 
	 */
	public class MyOverlay extends ItemizedOverlay {

		@Override
		public boolean onTap(int index) {
			// Collects every row at the tapped marker's position, mapped with the keys
			// ShopListAdapter reads.
			List<Map<String, Object>> mDatabuffer = new ArrayList<Map<String, Object>>();
			// 添加点击到的覆盖物的点击监听事件，让其显示信息对话框
			OverlayItem item = getItem(index);// 获取到被点击的覆盖物
			mCurItem = item;			
			mMapController.setCenter(item.getPoint());// 设置为地图的中心点
			mMapView.refresh();//刷新地图
			int a=0;
			String u="";			
			for (int i = 0; i < mData.size(); i++) {
				u =mData.get(i).get("weidu").toString();
				if((u+"").length()>5){
					// A tapped marker is matched back to its rows by latitude and longitude,
					// compared in micro-degrees after the same float conversion used when the
					// marker was built. Every row at that spot is listed.
					if((int)(Float.parseFloat(mData.get(i).get("weidu").toString()) * 1E6)==item.getPoint().getLatitudeE6()
							&& (int)(Float.parseFloat(mData.get(i).get("jingdu").toString()) * 1E6)==item.getPoint().getLongitudeE6()){
						// a counts matched rows, so imageUrls[a] lines up with the row added to
						// mDatabuffer at the same step.
						imageUrls[a]=mData.get(i).get("image").toString();						
						map = new HashMap<String, Object>();
						map.put("id", mData.get(i).get("id"));
						map.put("sellername",mData.get(i).get("sellername"));
						map.put("selleraddress",mData.get(i).get("selleraddress"));
						map.put("fav_rate",mData.get(i).get("fav_rate"));
						map.put("is_youxiu",mData.get(i).get("is_youxiu") );
						map.put("is_groupon",mData.get(i).get("is_groupon") );
						map.put("distance",mData.get(i).get("distance") );
						map.put("renjun", mData.get(i).get("renjun"));
						a=a+1;
						mDatabuffer.add(map);
					}
				}
				
			}			
			// Vertical offset is half the display height minus 300. For example, a 1280-pixel-tall
			// display gives 340.
			showPopupWindowRight(0, (getWindowManager().getDefaultDisplay().getHeight()/2)-300, mDatabuffer);	
			return false;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

	}
	
	/**
	 * 图片首次显示时的淡入动画监听
	 *
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every listener and safe across loader
		 * threads. Each image fades in over 500 ms only on its first completed load.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages
						.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;
}
