/*
 * Shows one page of group-buy products as markers on a Baidu map, fetched by category, location
 * and distance. init starts a fetch thread that stores the reply in productList and then status. A
 * second thread polls status once a second and sends message 0 to the main-thread handler. The
 * handler turns productList into mData entries with parsed coordinates, clears status, then sends
 * message 1 so initOverlay draws the markers. Paging and a category picked in GroupListActivity
 * each clear mData and the overlay before fetching again. Tapping a marker lists every product at
 * the same coordinates in a popup, and picking one opens its details page.
 */
package com.ralvilor.dingdingtuan.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.ProductDetailsActivity;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.adapter.ProductAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在地图上显示团购产品位置的页面
 */
public class MyMapActivity extends Activity implements View.OnClickListener{

	/**
	 * Shown by init, paging and category changes; only handler cases 0 and 2 dismiss it.
	 */
	ProgressDialog progressDialog;
    /**
     * Created in myHandle on the main thread; what 0 means data is ready, 1 means draw markers, 2
     * means the fetch threw.
     */
    private Handler mHandler;
    private Thread mLoopThread;
    BMapManager manager;
	ListView myPopListView;
	
	ProductAdapter adapter;
	/**
	 * 1-based page number sent to the server; each page requests 21 products.
	 */
	int page;
	Context context;
	/**
	 * One map per product of the current page, keyed image, id, flag, nowprice, price,
	 * sells_count, jingdu and weidu; filled by handler case 0 and cleared before every refetch.
	 */
	List<Map<String,Object>> mData;
	 private RelativeLayout layoutPopupWindow;
	 private PopupWindow popupWindow;
	 /**
	  * Current zoom level, starting at 15 and moved one step per zoom button press.
	  */
	 int sizef=15;

    private MapView mMapView = null;
    private MapController mMapController = null;
    private OverlayItem mCurItem = null;

    // ItemizedOverlay图层
    private MyOverlay mOverlay = null;
    /**
     * Copy of the overlay's items, refilled after each draw and emptied before each refetch.
     */
    private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
    
	/**
	 * Fades an image in only the first time its URI loads; the static synchronized list is shared
	 * by every popup and every image-loading thread.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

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
    // 网络访问返回的数据
    private String status = "";
    private String message = "";
    /**
     * Replaced as a whole by the fetch thread and read by handler case 0 on the main thread.
     */
    private JSONArray productList = new JSONArray();
    

    /**
     * Scratch map: handler case 0 and onTap assign a fresh HashMap before filling each entry, so
     * no two list entries share a map.
     */
    Map<String,Object> map=new HashMap<String, Object>();

    /**
     * Default center; GeoPoint needs microdegrees, so 39.963175 becomes 39963175 and 116.400244
     * becomes 116400244 after truncation.
     */
    double mLon1 = 116.400244; 
	double mLat1 = 39.963175; //默认为北京
    
    private String category="";
  
    /**
     * Thirty slots that onTap fills in popup order with the image URL of each product at the
     * tapped marker.
     */
    private String[] imageUrls = new String[30];
    
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    
    // 所有分类标题
	private String []titlePopupWindow=new String[]{"全部","摄影写真","亲子教育","娱乐休闲",
			"美妆护肤","汽车保养","美食餐饮","年货主题","现代家电","服装鞋帽","生活家居","旅游景点"};
	// 分类标题对应的分类id
	String string[] = 
				{"","48","46","49","47","45","43",
				 "44","62","63","65","74"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //使用地图sdk前需先初始化BMapManager. BMapManager是一个全局的类，也可用于访问加密、计算，检索等接口 
        manager = new BMapManager(getApplication());
        //注意：请在试用setContentView前初始化BMapManager对象，否则会报错
        manager.init("YOUR_BAIDU_MAP_KEY", null);

        setContentView(R.layout.my_map_activity);

        context = this;
       
        // 系统地图控件
        mMapView = new MapView(context);
        // The map view used from here on is the one in the layout.
        mMapView = (MapView) findViewById(R.id.MybaidumapView); // 获取地图控件id
        // 第一页取回之前翻页或换分类时，也有覆盖物可以清空
        mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_marka), mMapView);

        mMapController = new MapController(mMapView);
        // Controller taken from the map view; every later zoom and center call goes through it.
        mMapController = mMapView.getController(); //获取mapView地图控制器
        mMapController.enableClick(false);//禁止地图点击绑定事件
        mMapController.setZoom(sizef);//设置地图缩放比例1-18

        mMapView.setBuiltInZoomControls(false); // 设置缩放按钮是否显示

        mData = new ArrayList<Map<String,Object>>();
        // Paging starts at the first page; onActivityResult resets it to 1 for a new category.
        page=1;
        

        GeoPoint p = new GeoPoint((int)(mLat1 * 1E6), (int)(mLon1 * 1E6));
        mMapController.setCenter(p); //设置地图中心点
        
	    // Must run before init so mHandler exists before the fetch thread can send message 2.
	    myHandle();
        init();
        
    }

		/**
		 * Shows the progress dialog, configures the shared ImageLoader singleton with memory and
		 * disk caching, reads the category, lat, jingdu and d extras, and starts the page-1 fetch.
		 * It also registers this activity as the listener for all six buttons.
		 */
		void init(){
	        progressDialog=new ProgressDialog(context);
	        progressDialog.setMessage("数据加载中...");
	        progressDialog.show();
	        
	        options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new RoundedBitmapDisplayer(0))
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).memoryCacheExtraOptions(480, 800)
					.defaultDisplayImageOptions(options).build();
	
		ImageLoader.getInstance().init(config);
	        
	        Intent intent=getIntent();
			category = intent.getStringExtra("category");
		    
			// The category id is looked up in string, and the same index in titlePopupWindow gives
			// the label; for example "46" is at index 2, giving "亲子教育". An empty id leaves the
			// button text from the layout.
			if(category.length() > 0){
		    	for(int i=0; i < string.length;i++){
		    		if(category.equals(string[i])){
		    			Button btn=(Button) findViewById(R.id.category);
						btn.setText(""+titlePopupWindow[i]);
		    		}
		    	}
		    }
	        // The extras arrive as strings and must parse as numbers; they are kept in fields for
	        // every later fetch.
	        lat = Double.parseDouble(intent.getStringExtra("lat"));
            jingdu= Double.parseDouble(intent.getStringExtra("jingdu"));
            distance = Integer.parseInt(intent.getStringExtra("d"));
	        getProductList(page,category,"",lat,jingdu,distance);
	        
	        findViewById(R.id.Previous).setOnClickListener(this);
			findViewById(R.id.next).setOnClickListener(this);
			findViewById(R.id.bac_btn).setOnClickListener(this);
			findViewById(R.id.category).setOnClickListener(this);
			findViewById(R.id.fangda).setOnClickListener(this);
			findViewById(R.id.suoxiao).setOnClickListener(this);
	    }
	
    /**
     * Builds a new overlay with one marker per mData entry, centers on the first product, then
     * attaches it to the map and redraws. Products sharing a location get stacked markers, which
     * onTap groups back together.
     */
    public void initOverlay(){
    	
        mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_marka), mMapView);
    	
		  for(int i = 0; i < mData.size();i++){
				// 产品的纬度
			    String numweidu = mData.get(i).get("weidu").toString();
			    // 产品的经度
				String numjingdu = mData.get(i).get("jingdu").toString();
			  // Coordinates are parsed as float before scaling, so the last digits can differ from
			  // a double parse; onTap repeats this exact conversion so marker and product values
			  // still compare equal.
			  int weidu = (int)(Float.parseFloat(numweidu) * 1E6);
		    	int jingdu = (int)(Float.parseFloat(numjingdu) * 1E6);
				GeoPoint cPoint1 = new GeoPoint(weidu, jingdu );
				OverlayItem item1 = new OverlayItem(cPoint1, "覆盖物" + i, ""); // 创建item
				item1.setMarker(getResources().getDrawable(R.drawable.icon_marka));
                mOverlay.addItem(item1);
                
                // Only the first product moves the center; with no products the center stays where
                // it was.
                if(i == 0){
                	mMapController.setCenter(cPoint1);
                }
		  }

           	// 把所有的覆盖物添加到图层
        mItems = new ArrayList<OverlayItem>();
        mItems.addAll(mOverlay.getAllItem());
        mMapView.getOverlays().add(mOverlay);
        mMapView.refresh();
        
    }
    
    /**
	 * 获取产品列表数据
	 */
	private void getProductList(final int pages,final String category,final String sort,final Double lat,final Double jingdu,final int distance) {
		
		// Each request runs on its own thread and never touches mData; results reach the UI only
		// through productList, status and the handler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				try {
					
					// Example: page 2, category "46", lat 39.9, long 116.4 and d 3000 give
					// "...?r=groupon/buyList&page=2&pagesize=21&category=46&sort=&lat=39.9&long=116.4&d=3000".
					// The page size of 21 is what onLoadNext checks against.
					String SERVICE_URL = AddrClass.url + "?r=groupon/buyList&"+"page="+pages+"&pagesize=21"+"&category="+category+"&sort="+sort+"&lat="+lat+"&long="+jingdu+"&d="+distance;
					String info = new WebAccessTools(MyMapActivity.this).getWebContent(SERVICE_URL);

					// productList is read first, so it holds this page once the poll thread sees
					// status.
					try {
						productList = new JSONObject(info).getJSONArray(
								"lists");
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without a readable "lists" array leaves an empty list, so the
						// handler shows the no-data dialog if status still reads success.
						productList = new JSONArray();
					}

					try {
						// status is written after productList; the poll thread acts only when it
						// equals "success", so any other value or a missing field sends no
						// message.
						status = new JSONObject(info).getString("status");
						message = new JSONObject(info).getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any exception from building the URL or fetching goes to case 2, which closes
					// the dialog and shows a toast.
					mHandler.sendEmptyMessage(2);// 没有取回内容（网络不通等）
				}
			}
		}).start();
	}
	
	/**
	 * 上一页
	 */
    public void onLoadPrevious(){
    	
    	// Going back is allowed only from page 2 upward.
    	if(page > 1){
    		page--;
    		// The old markers, items and products are cleared first so the new page's results are
    		// not mixed with them.
    		mOverlay.removeAll();
            mItems.removeAll(mItems);
            mData.clear();
    		getProductList(page,category,"",lat,jingdu,distance);
    		progressDialog.show();
    		TextView tvPage = (TextView) findViewById(R.id.Mypage_tv);
    		tvPage.setText(""+page);
    	}else{
    			Toast.makeText(this,"已经是第一页了！",Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * 下一页
     */
    public void onLoadNext(){
    		// A full page of 21 means more may exist; a short page such as 7 stops paging, while
    		// an empty page also passes since 0 % 21 is 0.
    		if(mData.size() % 21 == 0){
    			page++;
    			mOverlay.removeAll();
    			mItems.removeAll(mItems);
    			mData.clear();
    			getProductList(page,category,"",lat,jingdu,distance);
    			progressDialog.show();
    			TextView tvPage = (TextView) findViewById(R.id.Mypage_tv);
    			tvPage.setText(""+page);
    		}else{
    			Toast.makeText(this,"没有更多的数据了！",Toast.LENGTH_SHORT).show();
    		}
    }
    
    /**
     * Request parameters set in init from the intent and reused by paging and category changes.
     */
    private Double jingdu = 0.0;
    private Double lat    = 0.0;
    private int distance = 0;
    /**
     * Creates the handler and starts the thread that polls status.
     */
    void myHandle(){
    	
        mHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	super.handleMessage(msg);
		    	switch (msg.what) {
				case 0://网络访问的状态
					
					progressDialog.dismiss(); // 数据加载完毕
					
				   	 // 根据产品列表初始化 mData
	                if (productList.length() > 0) {
	                    for (int i=0;i < productList.length();i++){
	           
	                    	//生成新的空的map对象 
	           		        map=new HashMap<String, Object>();
	                        try {
	                            JSONObject jsonObj = (JSONObject)productList.opt(i);
	                            map.put("image", jsonObj.getString("image"));
	                            map.put("id",jsonObj.getString("id"));
	                            map.put("flag", jsonObj.getString("flag"));
	                            // Prices and sales count keep their raw JSON types via get, while
	                            // image, id and flag are read as strings.
	                            map.put("nowprice", jsonObj.get("nowprice"));
	                            map.put("price",jsonObj.get("price"));
	                            map.put("sells_count",jsonObj.get("sells_count"));
	                     
	                            // 获取每个产品的经度与纬度
	                            String baiduPoint = jsonObj.getString("baidu_map");
	                            // baidu_map holds "latitude,longitude"; for example "39.9,116.4"
	                            // gives weidu "39.9" and jingdu "116.4".
	                            String weidu = getPoint(baiduPoint, 0);
	                            String jingdu = getPoint(baiduPoint, 1);
	                            
	                            map.put("jingdu", jingdu);
	                  		    map.put("weidu", weidu);
	                  		    
	                  		    //加入到已经存在的集合中
	                  		    mData.add(map);
	                  		    
	                        } catch (JSONException e) {
	                            // A missing field skips only that product, because the map is
	                            // added to mData only after every field is read.
	                            e.printStackTrace();
	                           
	                        }
	                    }
	                }else{
	                	
	                	new AlertDialog.Builder(context).setMessage("当前距离无数据！请重新选择距离！")
						.setNeutralButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0,int arg1) {
						finish();
					    }
				        }) .show();
				        
	                }
	                // Clearing status before sending 1 stops the poll thread from sending 0 again
	                // and adding the same products twice.
	                status = ""; // 清空标志位，等待下一次数据返回
	                // Markers are drawn in a separate message, after mData holds the whole page.
	                mHandler.sendEmptyMessage(1); // 通知绘制覆盖物
	                break;
				case 1:
					initOverlay(); // 初始化自定义覆盖物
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
		
		// 等待数据返回
       new Thread(new Runnable(){
    	  // Checks status once a second and exits once onDestroy sets destroyed; volatile makes
    	  // that write visible to this thread.
    	  public void run() {
    		  while(!destroyed){
	    		  try {
					Thread.sleep(1000);
				  } catch (InterruptedException e) {
					e.printStackTrace();
				  }
	    		  if(status.equals("success")){
						mHandler.sendEmptyMessage(0);   
	    		  }
    		  }
    	  }
       }).start();
        
    }
    
    /**
     * 循环去 mHandler.sendEmptyMessage(0);
     */
    void myLoopThread(){
    	
    	new Thread(new Runnable(){
      	  public void run() {
      		  while(true){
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
    
	  // 自定义覆盖物图层
	  public class MyOverlay extends ItemizedOverlay{
			
		   /**
		    * The default marker is the same drawable that initOverlay sets on each item.
		    */
		   public MyOverlay(Drawable defaultMarker, MapView mapView) {
			   super(defaultMarker, mapView);
		   }

			/**
			 * 点击覆盖物，弹出该位置的产品列表
			 */
			@Override
			public boolean onTap(int index) {
				// Gathers every product whose converted coordinates equal the tapped marker's,
				// copies its six display fields, and shows them in the popup.
				List<Map<String,Object>> mDatabuffer = new ArrayList<Map<String,Object>>();
				OverlayItem item = getItem(index);
				// 把点击的覆盖物设为中心点
				mCurItem = item;
				mMapController.setCenter(mCurItem.getPoint());
				// 刷新地图
				mMapView.refresh();
				int count = 0;
				for(int i = 0; i < mData.size();i++){
					// 产品的纬度
				    String numweidu = mData.get(i).get("weidu").toString();
					int weidu = (int)(Float.parseFloat(numweidu) * 1E6);

					// Products are matched to the tapped marker by latitude and longitude,
					// converted the same way as in initOverlay (float times 1E6, truncated).
					if(weidu == item.getPoint().getLatitudeE6() && (int)(Float.parseFloat(
							mData.get(i).get("jingdu").toString()) * 1E6) == item.getPoint().getLongitudeE6()){
						// Indexed by count so each URL matches its row in the popup list.
						imageUrls[count] = mData.get(i).get("image").toString();
						map = new HashMap<String, Object>();
			 			map.put("image", mData.get(i).get("image"));
						map.put("id",    mData.get(i).get("id"));
						map.put("flag", mData.get(i).get("flag"));
						map.put("nowprice", mData.get(i).get("nowprice"));
						map.put("price", mData.get(i).get("price"));
						map.put("sells_count", mData.get(i).get("sells_count"));
						  	count++;
					        mDatabuffer.add(map);
					}
				}
				// The popup goes at the left edge, 300 pixels above mid-screen; a 1280-pixel-high
				// display gives y = 340.
				showPopupWindowRight(0,getWindowManager().getDefaultDisplay().getHeight()/2 - 300,mDatabuffer);
				return false;
			}

			@Override
			public boolean onTap(GeoPoint pt, MapView mMapView) {
				// Taps on empty map areas are not handled.
				return false;
			}
		}


		/**
		 * 解析 "纬度,经度" 格式的坐标，index 为 1 时返回经度，否则返回纬度
		 */
		String getPoint(String baidu_map,int index){

			// A small state machine: state 0 gathers characters before the first comma into
			// node[0], state 1 gathers up to the second comma into node[1], and state 2 ignores
			// the rest. "39.9,116.4,x" gives "39.9" for index 0 and "116.4" for index 1, and a
			// string without a comma gives "" for index 1.
			int state = 0 ;
			String []node = new String[3];
			node[0] = "";
			node[1] = "";

			for(int i = 0; i < baidu_map.length(); i++){
				switch (state){
					case 0 :
						// Each one-character substring is tested for being a comma.
						if(!baidu_map.substring(i, i+1).endsWith(",")){
							node[0] +=  baidu_map.substring(i, i+1);
						}else{
							state = 1;
						}
						break;
					case 1 :
						if(!baidu_map.substring(i, i+1).endsWith(",")){
							node[1] +=  baidu_map.substring(i, i+1);
						}else{
							state = 2;
						}
						break;
				}
			}
			return (index == 1? node[1]:node[0]);
		}


		/**
		 * 点击事件
		 */
		@Override
		public void onClick(View v) {
		
			switch (v.getId()) {
			case R.id.bac_btn:
				MyMapActivity.this.finish();
				break;
			// Opens the category picker with request code 0; the chosen id comes back in
			// onActivityResult under "result".
			case R.id.category:
					Intent intent = new Intent(); 
					intent.setClass(context, GroupListActivity.class); 
					Bundle bundle = new Bundle(); 
					bundle.putInt("result", 0); 
					intent.putExtras(bundle); 
					startActivityForResult(intent, 0);
				break;
				
			case R.id.Previous:
					 	onLoadPrevious();
					break;
					
			case R.id.next:
					onLoadNext();
					
					break;
			case R.id.fangda:
					// Zoom in stops at 18, and each change redraws the map.
					if(sizef < 18){
						sizef++;
						mMapController.setZoom(sizef);//设置地图缩放比例1-18
						mMapView.refresh();
					}else{
						Toast.makeText(context,"已经是最大级别！",Toast.LENGTH_SHORT).show();
						break;
					}
					break;
					
			case R.id.suoxiao:
					// Zoom out steps down until the level reaches 0.
					if(sizef > 0){
						sizef--;
						mMapController.setZoom(sizef);//设置地图缩放比例1-18
						mMapView.refresh();
					}
					break;
			default:
				break;
			}
			
		}

	
    /**
     * 弹出显示产品列表的PopupWindow
     */
    public void showPopupWindowRight(int x,int y,final List<Map<String,Object>> mData) {

        // Inflates the popup list; the mData parameter here is the tapped marker's products, not
        // the field of the same name.
        layoutPopupWindow = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.my_map_pop_activity, null);
        myPopListView = (ListView) layoutPopupWindow.findViewById(R.id.myMapListview);
        ImageLoadingListener animateFirstListener = new MyMapActivity.AnimateFirstDisplayListener();
		adapter = new ProductAdapter(context, mData, imageLoader,imageUrls,options,animateFirstListener,true);
    	myPopListView.setAdapter(adapter);
    	myPopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				Intent intent=new Intent();
				// arg2 is a row position in the popup list, so the id comes from the tapped
				// marker's products.
				intent.putExtra("id",mData.get(arg2).get("id").toString());
				
				// The id is saved under "DDT_ID" as well as sent as an extra; commit writes it
				// synchronously before the details page starts.
				SharedPreferences userInfo = getSharedPreferences("DDT_ID", MODE_PRIVATE);
				SharedPreferences.Editor edit=userInfo.edit();
				edit.putString("id", mData.get(arg2).get("id").toString());
				edit.commit();	
				
				intent.setClass(context, ProductDetailsActivity.class);
				MyMapActivity.this.startActivity(intent);
				popupWindow.dismiss();

			}
        	
        });
    	popupWindow = new PopupWindow(context);
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setFocusable(true);
    	// PopupWindow needs a background for outside touches to dismiss it.
    	popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth());
    	
    	// Height by display height: up to 480 gives 180, 481–800 gives 220, 801–1280 gives 280,
    	// and above 1280 gives 320; a 720-pixel display gets 220.
    	if(getWindowManager().getDefaultDisplay().getHeight()> 320 && getWindowManager().getDefaultDisplay().getHeight()<= 480){
    		popupWindow.setHeight(180);
    	}else if(480 < getWindowManager().getDefaultDisplay().getHeight() && getWindowManager().getDefaultDisplay().getHeight() <= 800){
    		popupWindow.setHeight(220);
    	}else if(getWindowManager().getDefaultDisplay().getHeight() > 800 && getWindowManager().getDefaultDisplay().getHeight() <= 1280){
    		popupWindow.setHeight(280);
    	}else if(getWindowManager().getDefaultDisplay().getHeight() > 1280){
    		popupWindow.setHeight(320);
    	}else{
    		popupWindow.setHeight(180);
    	}
    	popupWindow.setContentView(layoutPopupWindow);
    	// Anchored to the page's root view, with x and y measured from the top-left.
    	popupWindow.showAtLocation((View) findViewById(R.id.main), 
    			Gravity.LEFT|Gravity.TOP, x, y);


    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	super.onActivityResult(requestCode, resultCode, data);
	 	// Only RESULT_OK matters, whatever the request code; it resets to page 1, clears the old
	 	// results, fetches the chosen category and relabels the button, with an empty id shown as
	 	// "全部".
	 	switch (resultCode) {
	 	case RESULT_OK:
			 	 page=1;
			 	category=data.getExtras().getString("result"); 
    			mOverlay.removeAll();
    	        mItems.removeAll(mItems);
    	        mData.clear();
    	 		getProductList(page,category,"",lat,jingdu,distance);
    	 		
    	 		if(category.length() > 0){
    		    	for(int i=0; i < string.length;i++){
    		    		if(category.equals(string[i])){
    		    			Button btn=(Button) findViewById(R.id.category);
							btn.setText(""+titlePopupWindow[i]);
    		    		}
    		    	}
    		    }else{
	    		   Button btn=(Button) findViewById(R.id.category);
				   btn.setText(""+titlePopupWindow[0]);
    		    }
    		  		TextView tvPage = (TextView) findViewById(R.id.Mypage_tv);
    		  		tvPage.setText(""+page);
				    progressDialog.show();
			    	break;
	 	default:
	 		break;
	 	}
    }

    
    @Override
    protected void onDestroy() {
        // Set first so the polling thread stops on its next check.
        destroyed = true;
        mMapView.destroy(); //MapView的destroy()方法，在所有地图使用结束时调用，销毁地图资源
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();//MapView的onPause()方法，在该Activity暂停时调用，暂停地图的绘制
        if (manager != null) {
            // The map manager is paused with the activity and started again in onResume.
            manager.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();//MapView的onResume()方法，在该Activity重新启动时调用，重绘地图
        if (manager != null) {
            manager.start();
        }
        super.onResume();
    }
    
    /**
	 * 重写activity中的onKeyDown()方法，判断按下的是否是返回键
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 这里重写返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 按下的如果是BACK，直接关闭页面
			// Back closes the page directly instead of passing the key on.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

    // 页面销毁后，轮询线程随之结束
    private volatile boolean destroyed = false;
}
