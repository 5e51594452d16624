/*
 * Builds a header strip of three ad images that open product, category-list or shop pages. On
 * construction a background thread fetches the ad JSON into shared fields, and the layout and
 * image loader are set up. A polling thread then checks once a second for the server's success
 * message. When that message appears, it posts to a handler on the constructing thread, which
 * copies the ads into mDataAbs and loads their images. Clicks look up the ad by button position,
 * and detaching from the window stops the poller.
 */
package com.ralvilor.dingdingtuan.myListView;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.ProductDetailsActivity;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.shop.ShopDetailActivity;
import com.ralvilor.dingdingtuan.view.ABSGroupBuyListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class absLieanerActivity extends LinearLayout implements
		View.OnClickListener {

	/**
	 * Raw lists array from the server, written by the fetch thread and read by the handler; it
	 * stays null if the response lacks that key.
	 */
	protected JSONArray abstList;
	protected ImageView button1;
	protected ImageView button2;
	protected ImageView button3;
	/**
	 * One map per parsed ad with keys id, url and type; indices 0 to 2 belong to button1 to
	 * button3.
	 */
	List<Map<String, Object>> mDataAbs;

	protected Handler mHandler;
	DisplayImageOptions options;
	/**
	 * infoAbs first holds the request address, then the response body; messageAbs holds the server
	 * message, whose success text is the poller's signal that abstList is ready.
	 */
	protected String infoAbs = "";
	protected String messageAbs = "";
	Map<String, Object> mapAbs = new HashMap<String, Object>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shared by the fetch thread, which stores the response's top-level type, and by onClick,
	 * which overwrites it with the clicked ad's type.
	 */
	protected String type = "";

	Context context;

	public absLieanerActivity(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The fetch may finish before or after init, because nothing reads its results until the
		// poller sees the success message.
		getAdsList(context);
		init(context);
		// 接收handle消息，显示广告图片

		sendMessage(context);
		// The field is set last; onClick uses it, while the helpers above take the parameter
		// directly.
		this.context = context;

	}

	public absLieanerActivity(Context context) {
		super(context);
		getAdsList(context);
		init(context);
		// 接收handle消息，显示广告图片

		sendMessage(context);
		this.context = context;

	}

	void init(Context context) {

		mDataAbs = new ArrayList<Map<String, Object>>();

		// The inflated header is added as a child so that findViewById below can find bt1 to bt3
		// inside it.
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.absheaher, null);

		addView(moreView);
		// 初始化imageloader
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				// 加载图片时会在ImageView中显示的图片
				.showImageForEmptyUri(R.drawable.default_image)
				// 加载空图片时
				.showImageOnFail(R.drawable.default_image)
				// 加载失败
				.cacheInMemory(true).cacheOnDisc(true)
				// bitmap加载后缓存到内存
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		// Passes this configuration to the shared ImageLoader singleton's init, with the options
		// above as the default and in-memory bitmaps capped at 480 by 800 pixels.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).memoryCacheExtraOptions(480, 800)
				.defaultDisplayImageOptions(options) // 默认显示图像的选项
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

		// Each ad slot sends its clicks to onClick below and shows the default drawable until the
		// handler loads an image into it.
		button1 = (ImageView) findViewById(R.id.bt1);
		button1.setOnClickListener(this);

		button2 = (ImageView) findViewById(R.id.bt2);
		button2.setOnClickListener(this);

		button3 = (ImageView) findViewById(R.id.bt3);
		button3.setOnClickListener(this);

	}

	/**
	 * Fetches the ad list off the UI thread and leaves its results only in fields; it posts
	 * nothing itself.
	 */
	private void getAdsList(final Context context) {

		// get the ads list from the server:
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					infoAbs = "http://api.shop-demo.example/?r=groupon/ads";

					WebAccessTools adsListinternet = new WebAccessTools(context);
					infoAbs = adsListinternet.getWebContent(infoAbs);

					try {
						// message and type are parsed in one try and lists in another, so a
						// missing message key does not stop abstList from being read, though the
						// poller then never fires.
						messageAbs = new JSONObject(infoAbs)
								.getString("message");
						type = new JSONObject(infoAbs).getString("type");

					} catch (JSONException e) {
						e.printStackTrace();
					}

					try {
						abstList = new JSONObject(infoAbs)
								.getJSONArray("lists");

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					// A network or other failure leaves messageAbs empty, so the poller never
					// signals and all three buttons keep their default images.
					e.printStackTrace();
				}

			}

		}).start();

	}

	void sendMessage(final Context context) {

		// Created with no looper argument, so it runs messages on the thread that ran the
		// constructor, which is where the ImageViews are updated.
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				/** 广告图片显示的handle */
				switch (msg.what) {
				case 0: {
					// Cleared first so that later poller ticks no longer match and stop posting
					// message 0.
					messageAbs = "";

					// An entry missing id, url or type is logged and skipped, so mDataAbs can be
					// shorter than abstList.
					for (int i = 0; i < abstList.length(); i++) {
						mapAbs = new HashMap<String, Object>();
						JSONObject jsonObj;
						try {
							jsonObj = (JSONObject) abstList.opt(i);
							mapAbs.put("id", jsonObj.getString("id"));
							mapAbs.put("url", jsonObj.getString("url"));
							mapAbs.put("type", jsonObj.getString("type"));
							mDataAbs.add(mapAbs);

						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
					// 只显示取到的广告，不足三条时其余位置保持默认图片
					if (mDataAbs.size() > 0)
						imageLoader.displayImage(mDataAbs.get(0).get("url")
								.toString(), button1);
					// With two parsed ads, for example, only the checks for index 0 and 1 pass,
					// and button3 keeps its default image.
					if (mDataAbs.size() > 1)
						imageLoader.displayImage(mDataAbs.get(1).get("url")
								.toString(), button2);
					if (mDataAbs.size() > 2)
						imageLoader.displayImage(mDataAbs.get(2).get("url")
								.toString(), button3);
				}
					break;
				}
			}

		};
		// The poller compares messageAbs with the success text once a second and, on a match,
		// posts message 0 to mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// detached is set by onDetachedFromWindow, which ends this loop about one sleep
				// later.
				while (!detached) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}

					if (messageAbs.equals("获取成功")) {

						mHandler.sendEmptyMessage(0);
					}
				}

			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		// Each button reads the ad at its own index: p opens product details, c the group-buy list
		// and s the shop detail, each with the ad id as the id extra; any other type does nothing.
		switch (v.getId()) {
		case R.id.bt1:

			try {
				type = mDataAbs.get(0).get("type").toString();
				if (type.equals("p")) {

					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(0).get("id").toString());
					i.setClass(context, ProductDetailsActivity.class);
					context.startActivity(i);
				} else if (type.equals("c")) {
					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(0).get("id").toString());
					i.setClass(context, ABSGroupBuyListActivity.class);
					context.startActivity(i);
				} else if (type.equals("s")) {
					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(0).get("id").toString());
					i.setClass(context, ShopDetailActivity.class);
					context.startActivity(i);
				}

			} catch (Exception e) {
				// Reached when this slot's ad is not loaded; with two ads, tapping button3 throws
				// IndexOutOfBoundsException and the user sees a please-wait notice.
				e.printStackTrace();
				Toast.makeText(context, "尚未从服务器获取到该内容，请稍等！",
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.bt2:

			try {
				type = mDataAbs.get(1).get("type").toString();
				if (type.equals("p")) {

					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(1).get("id").toString());
					i.setClass(context, ProductDetailsActivity.class);
					context.startActivity(i);
				} else if (type.equals("c")) {
					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(1).get("id").toString());
					i.setClass(context, ABSGroupBuyListActivity.class);
					context.startActivity(i);
				} else if (type.equals("s")) {
					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(1).get("id").toString());
					i.setClass(context, ShopDetailActivity.class);
					context.startActivity(i);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "尚未从服务器获取到该内容，请稍等！",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.bt3:

			try {
				type = mDataAbs.get(2).get("type").toString();
				if (type.equals("p")) {

					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(2).get("id").toString());
					i.setClass(context, ProductDetailsActivity.class);
					context.startActivity(i);
				} else if (type.equals("c")) {
					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(2).get("id").toString());
					i.setClass(context, ABSGroupBuyListActivity.class);
					context.startActivity(i);
				} else if (type.equals("s")) {
					Intent i = new Intent();
					i.putExtra("id", mDataAbs.get(2).get("id").toString());
					i.setClass(context, ShopDetailActivity.class);
					context.startActivity(i);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "尚未从服务器获取到该内容，请稍等！",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// 离开窗口（所在页面销毁）后，轮询线程随之结束
	private volatile boolean detached = false;

	@Override
	protected void onDetachedFromWindow() {
		// The flag is volatile so the polling thread sees this write.
		detached = true;
		super.onDetachedFromWindow();
	}
}
