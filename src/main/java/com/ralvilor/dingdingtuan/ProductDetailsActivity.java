/*
 * Shows one group-buy product and its reviews, and opens the review, order, graphic-details and
 * dialer screens on clicks. Two background threads fetch the product and its reviews. They only
 * store the parsed JSON in fields and set message or messageEva. A third thread polls those two
 * fields once a second and posts message 0 or 1 to mHandler. The handler fills the views on the UI
 * thread and sets the flag back to null so the same data is not shown again. The id and an
 * "overed" flag come from the starting Intent, and three click handlers skip their action until
 * the product has loaded.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.adapter.HasBeEvaluatedAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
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
 * Listens both to its own views' clicks and to the review list's item clicks, so one onClick
 * switch covers every button and panel.
 */
public class ProductDetailsActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	// 从在Internet中获取到的产品信息
	protected String info = null;
	/**
	 * Set by the product fetch thread to the reply's message, or to an empty string on failure.
	 * Any non-null value makes the poller post message 0, and the handler then sets it back to
	 * null.
	 */
	protected String message = null;
	/**
	 * Set only when the reviews reply has a readable message; while it stays null the review part
	 * of the page is never filled.
	 */
	protected String messageEva = null;
	// 消息处理对象，本主题中用于信息的传递，此处不必要作为静态对象
	private Handler mHandler = new Handler();
	/**
	 * The reply's "list" object. It stays null if the fetch or parse fails, and then reads of it
	 * in the handler and in the click handlers throw into their catch blocks.
	 */
	private JSONObject list = null;
	private JSONArray listEva = null;

	/**
	 * Filled from the loaded product rather than from the Intent, and passed on to the next
	 * screens.
	 */
	String id = null;
	String flag = null;
	String price = null;
	Map<String, Object> map = new HashMap<String, Object>();
	ImageView imageView;
	RelativeLayout layout;
	String infoEva = null;
	List<Map<String, Object>> mData;
	HasBeEvaluatedAdapter adapter;
	private ListView evaListView;
	private Button bacButton;
	ProgressDialog dialog;// 进行刷新而调用的进度条
	ScrollView scrollView;
	/**
	 * Indexed by the codes taken from "small_icon". Index 0 is an empty label, so a code 0 shows an
	 * empty tag.
	 */
	String[] stringFlag = { "", "需预约", "新商家", "二维码验证", "热卖", "返积分", "限购",
			"多券合一", "不退款", "7天退款", "过期退款", "不返积分" };// 标签
	DisplayImageOptions options;// 图片处理对象

	String url;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private Button buyNowButton;
	boolean overed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_details_activity);
		scrollView = (ScrollView) findViewById(R.id.detail_mian_view);
		// Starts the page at the top; the reviews handler scrolls to the top again after the list
		// fills in.
		scrollView.smoothScrollTo(0, 0);
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在为您" + "加载。。。。");
		// Dismissed only by message 0, which is posted both when the product fetch succeeds and
		// when it fails.
		dialog.show();
		// Wires the views and starts both fetch threads and the polling thread.
		findView();
		// 初始化图片
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(0))
				.build();
	}

	public void findView() {

		// 团购评价的整体UI界面控件
		layout = (RelativeLayout) findViewById(R.id.more_group_evaluation);
		layout.setOnClickListener(this);

		// 图文详情UI界面的整体布局
		RelativeLayout lay = (RelativeLayout) findViewById(R.id.Graphic_details_rv);
		lay.setOnClickListener(this);
		mData = new ArrayList<Map<String, Object>>();
		adapter = new HasBeEvaluatedAdapter(this, mData);
		// 团购评价显示信息的listView控件
		evaListView = (ListView) findViewById(R.id.The_group_evaluation_listview);

		// 设置监听器
		evaListView.setOnItemClickListener(this);
		bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		Intent intent = getIntent();
		// 跳转到“立即购买”界面的按钮
		buyNowButton = (Button) findViewById(R.id.buy_now);
		// 设置监听器
		buyNowButton.setOnClickListener(this);
		
		// Defaults to false when the extra is missing.
		overed=intent.getBooleanExtra("overed", false);
		if(overed)
		{
			// setClickable comes after setOnClickListener because setting a click listener makes a
			// view clickable again.
			buyNowButton.setClickable(false);
			buyNowButton.setBackgroundColor(Color.argb(255, 188, 188, 188));
			buyNowButton.setText("团购已结束");
		}
		// 团购详情的一些基本信息
		getProductList(intent.getStringExtra("id"));
		// Both fetches start at once with the same id. The handler below is still assigned in
		// time, since the fetch threads only set fields and only the poller, started after it,
		// sends messages.
		getProductEva(intent.getStringExtra("id"));
		LinearLayout layout = (LinearLayout) findViewById(R.id.tell);
		layout.setOnClickListener(this);
		// 显示详情页中的图片
		imageView = (ImageView) findViewById(R.id.image_detail);

		// Created on the UI thread, so handleMessage runs there and may touch views. It replaces
		// the plain Handler from the field initializer.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:

					dialog.dismiss();

					String temp = "";
					try {
						// A missing key anywhere below jumps to the outer catch, which shows the
						// network toast and leaves the remaining views as they were.
						url = list.getString("image");
						imageLoader.displayImage(url, imageView);
						id = list.getString("id").toString();
						TextView text = (TextView) findViewById(R.id.flag);
						flag = list.get("flag").toString();
						text.setText((list.get("flag").toString()));

						text = (TextView) findViewById(R.id.detail);
						text.setText(list.get("name").toString());

						text = (TextView) findViewById(R.id.count);

						text.setText("已售"
								+ list.get("sells_count").toString() + "份");
						SimpleDateFormat format = new SimpleDateFormat("dd");
						Long.parseLong(list.get("sells_count").toString());
						format.format(System.currentTimeMillis()
								- 1383407760000l);
						text = (TextView) findViewById(R.id.time_left);
						// overtime is in seconds and currentTimeMillis in milliseconds, hence the
						// factor 1000. Days left are truncated, so 2.5 days (216000000 ms) show as
						// "剩余2天", and a past end time shows 0.
						if (Long.parseLong(list.get("overtime").toString())
								* 1000 - System.currentTimeMillis() < 0) {
							text.setText("剩余0天");
						} else {
							text.setText("剩余"
									+ ((Long.parseLong(list.get("overtime")
											.toString()) * 1000 - System
											.currentTimeMillis()) / 24 / 60 / 60 / 1000)
									+ "天");
						}

						text = (TextView) findViewById(R.id.taocanxiangqing_tv);
						// 将“|”分隔的套餐内容转为分行显示
						for (int i = 0; i < list.get("intro").toString()
								.length(); i++) {
							String str = "";
							str = list.get("intro").toString().charAt(i) + "";
							// Example: intro "A|B|C" becomes "\nA\nB\nC\n". The first character
							// gets a leading line break, the last a trailing one, and each "|"
							// between them becomes a line break. A "|" in the first or last place
							// is kept as a character.
							if (i == 0) {
								temp += "\n" + str;
							} else if (i == list.get("intro").toString()
									.length() - 1) {
								temp += str + "\n";
							} else {
								if (str.equals("|")) {
									temp += "\n";
								} else {
									temp += str;
								}
							}
						}
						try {
							temp.substring(1, temp.length());
						} catch (Exception e) {
							e.printStackTrace();
						}
						text.setText(temp);
						text = (TextView) findViewById(R.id.Business_information_tv);
						text.setText("商家名称："
								+ list.get("sellername").toString()
								+ "\n\n商家电话："
								+ list.get("sellerphone").toString()
								+ "\n\n商家地址："
								+ list.get("selleraddress").toString() + "\n");
						text = (TextView) findViewById(R.id.Special_tips_tv);
						String temp1 = list.get("cue").toString();

						temp1 = removeTagFromText(temp1);
						// Only the "&nbsp;" entity is dropped.
						String temp2 = temp1.replace("&nbsp;", "");

						String temp3 = "";
						// Each line break is doubled, so "a\nb" becomes "a\n\nb", leaving a blank
						// line between lines.
						for (int i = 0; i < temp2.length(); i++) {
							String str = temp2.charAt(i) + "";
							if (str.equals("\n")) {
								temp3 += str + "\n";
							} else {
								temp3 += str;
							}

						}
						text.setText(temp3);
						// 设置现价
						price = list.getString("nowprice").toString();
						text = (TextView) findViewById(R.id.now_price);
						text.setText(price + "元");

						text = (TextView) findViewById(R.id.original_price);
						text.setText(list.get("price").toString() + "元");
						// setFlags replaces the paint's whole flag set with the strike-through
						// flag.
						text.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

						list.getString("small_icon").toString();
						// Each comma-separated code of "small_icon" goes to an even slot. A
						// fifth code would go beyond index 7 and throws, and that is caught, so
						// longer values are cut off at four tags.
						String str[] = { "", "", "", "", "", "", "", "" };
						int result = 0;
						for (int i = 0; i < list.getString("small_icon")
								.split(",").length; i++) {
							try {
								str[i * 2] = list.getString("small_icon").split(",")[i];

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						// Slots 0, 2, 4 and 6 hold the codes. For example, "4,10" fills slots 0
						// and 2 and shows "热卖" and "过期退款". A non-number in a slot is caught and
						// leaves that tag's text unchanged, but its layout is still shown.
						if (!str[0].equals("")) {
							LinearLayout layout = (LinearLayout) findViewById(R.id.flag1_lv);
							layout.setVisibility(View.VISIBLE);
							text = (TextView) findViewById(R.id.flag_1);

							try {

								result = Integer.parseInt(str[0]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							try {
								text.setText("" + stringFlag[Integer.parseInt(str[0])]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (!str[2].equals("")) {
							LinearLayout layout = (LinearLayout) findViewById(R.id.flag2_lv);
							layout.setVisibility(View.VISIBLE);
							text = (TextView) findViewById(R.id.flag_2);

							try {
								text.setText("" + stringFlag[Integer.parseInt(str[2])]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (!str[4].equals("")) {
							LinearLayout layout = (LinearLayout) findViewById(R.id.flag3_lv);
							layout.setVisibility(View.VISIBLE);
							text = (TextView) findViewById(R.id.flag_3);

							try {
								text.setText("" + stringFlag[Integer.parseInt(str[4])]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						if (!str[6].equals("")) {
							LinearLayout layout = (LinearLayout) findViewById(R.id.flag4_lv);
							layout.setVisibility(View.VISIBLE);
							text = (TextView) findViewById(R.id.flag_4);

							try {
								text.setText("" + stringFlag[Integer.parseInt(str[6])]);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}

					} catch (Exception e) {// 商品没有取到时list为null
						e.printStackTrace();
						Toast.makeText(ProductDetailsActivity.this, "网络连接异常，请检查！",
								Toast.LENGTH_SHORT).show();
					}
					// Cleared after failure too, so a failed load is reported once.
					message = null;
					break;
				case 1:

					// Cleared at once so the next poll does not post the reviews again and append
					// them a second time to mData.
					messageEva = null;
					if (listEva != null) {
						for (int i = 0; i < listEva.length(); i++) {
							map = new HashMap<String, Object>();
							try {
								// A row missing any of these keys throws before mData.add and is
								// left out, so every map in mData has all eight keys.
								JSONObject lists = (JSONObject) listEva.opt(i);
								map.put("username", lists.getString("username"));
								map.put("zongping", lists.getString("zongping"));
								map.put("fuwu", lists.get("fuwu"));// 服务
								map.put("zhiliang", lists.get("zhiliang"));// 质量
								map.put("huanjin", lists.get("huanjin"));// 环境
								map.put("xingjiabi", lists.get("xingjiabi"));// 性价比
								map.put("content", lists.get("content"));// 评论详情
								map.put("create_time", lists.get("create_time"));// 评论时间
								mData.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						RelativeLayout layout = (RelativeLayout) findViewById(R.id.more_group_evaluation);
						layout.setVisibility(View.VISIBLE);
						// A new adapter over the same mData list replaces the one made in
						// findView.
						adapter = new HasBeEvaluatedAdapter(
								ProductDetailsActivity.this, mData);
						evaListView.setAdapter(adapter);
					} else {

						// Shown when the reviews reply had no readable "lists" array.
						TextView evaTextView = (TextView) findViewById(R.id.The_group_evaluation_textview);
						evaTextView.setVisibility(View.VISIBLE);
					}
					scrollView.smoothScrollTo(0, 0);
				}
			}
		};

		// 每秒检查一次数据是否已加载，并通知界面更新
		new Thread(new Runnable() {
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				// This loop ends when the activity is destroyed. It checks once a second and posts
				// at most one message of each kind per tick.
				while (!destroyed) {
					try {
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (message != null) {
						// mHandler was reassigned before this thread started, so the message
						// reaches the handler above.
						mHandler.sendEmptyMessage(0);
					}
					if (messageEva != null) {
						mHandler.sendEmptyMessage(1);
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		case R.id.more_group_evaluation:

			// id is null until message 0 has filled it.
			intent.putExtra("id", id);
			intent.setClass(ProductDetailsActivity.this,
					GroupEvaluationCActivity.class);
			ProductDetailsActivity.this.startActivity(intent);

			break;
		case R.id.back_to_homepage:
			finish();
			break;
		case R.id.buy_now:
			// While the product is not loaded this.list is null, so the NullPointerException
			// reaches the outer catch and no screen opens.
			try {
				// This local Intent named list hides the JSONObject field, hence this.list below.
				Intent list = new Intent();
				list.putExtra("id", id);
				list.putExtra("flag", flag);
				try {
					list.putExtra("nowprice", this.list.getString("nowprice")
							.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				list.setClass(this, SubmitOrderActivity.class);
				startActivity(list);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.Graphic_details_rv:
			try {
				Intent list = new Intent();
				list.putExtra("id", id);
				list.putExtra("flag", flag);
				try {
					list.putExtra("nowprice", this.list.getString("nowprice")
							.toString());
					list.putExtra("price", this.list.getString("price")
							.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				list.setClass(this, GraphicDetailsActivity.class);
				startActivity(list);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.tell:
			String phone = null;
			try {
				// If the product has not loaded yet, the field list is null, and there is no
				// number to call yet.
				phone = list.getString("sellerphone").toString();// 获取电话号码
			} catch (Exception e1) {
				e1.printStackTrace();
				break;
			}
			new AlertDialog.Builder(this)
					.setMessage("是否拨打服务热线？" + "\n" + phone)
					.setPositiveButton("拨打",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									// The number is read again from list when the button is
									// pressed.
									String phone = null;
									try {
										phone = list.getString("sellerphone")
												.toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The two substrings rejoin into the full number; a number
									// shorter than 5 characters is taken as it is.
									String callPhone = phone.length() < 5 ? phone
											: phone.substring(0, 5)
											+ phone.substring(5, phone.length());
									// ACTION_DIAL opens the dialer with the number filled in and
									// does not place the call itself.
									Uri uri = Uri.parse("tel:" + callPhone); // 设置拨号数据.
									Intent call = new Intent(
											Intent.ACTION_DIAL, uri);
									startActivity(call);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
								}
							}).show();

			break;
		}
	}

	/**
	 * 从网络获取商品信息
	 */
	private void getProductList(final String id) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// info first holds the request address built from the id, and then the reply
					// text.
					info = "http://api.groupbuy.example/?r=groupon/item&view="
							+ id;

					WebAccessTools wat = new WebAccessTools(
							ProductDetailsActivity.this);
					info = wat.getWebContent(info);
					try {
						// The reply is parsed twice. list is assigned before message, so the
						// polling thread sees message only once list is there.
						list = new JSONObject(info).getJSONObject("list");
						message = new JSONObject(info).getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
						message = "";// 回复里没有商品：交给界面线程关掉进度框并提示
					}
				} catch (Exception e) {
					e.printStackTrace();
					message = "";// 没有取回内容（网络不通等）：同上
				}
			}
		}).start();
	}

	private void getProductEva(final String id) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// infoEva first holds the address, then the reply text.
					infoEva = "http://api.groupbuy.example/?r=groupon/comments&productid="
							+ id;
					WebAccessTools wat = new WebAccessTools(
							ProductDetailsActivity.this);
					infoEva = wat.getWebContent(infoEva);
					try {
						messageEva = new JSONObject(infoEva)
								.getString("message");
						// If "message" is missing, this line is skipped too, messageEva stays null
						// and the reviews are never posted. If only "lists" is missing, listEva
						// stays null and case 1 shows the empty-review text.
						listEva = new JSONObject(infoEva)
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

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so every listener instance shares it; the synchronized wrapper guards each
		 * single call.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Fades in for 500 ms only the first time a given URI completes; later loads of
				// the same URI show at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * 获得图片---------将网上图片转为Bitmap
	 */
	public static Bitmap getHttpBitmap(String url) {
		URL myFileURL;
		Bitmap bitmap = null;
		try {
			myFileURL = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			// 设置超时时间为6000毫秒，conn.setConnectionTiem(0);表示没有时间限制
			conn.setConnectTimeout(6000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			// 得到数据流
			InputStream is = conn.getInputStream();
			// 解析得到图片
			bitmap = BitmapFactory.decodeStream(is);
			// 关闭数据流
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null when the URL is malformed, the connection or read throws, or the stream cannot be
		// decoded.
		return bitmap;

	}

	/**
	 * Example: "<p>Hi</p>" comes back as "Hi".
	 */
	public String removeTagFromText(String content) { // 去除制定的html标签的方法
		String regxpForTag = "(<[^>]*>)"; // 找到所有<>中的内容
		Pattern pattern = Pattern.compile(regxpForTag);
		Matcher matcher = pattern.matcher(content);
		String allString = content;
		// Each match removes every copy of that tag text from allString, while the matcher keeps
		// scanning the unchanged content. A repeated tag that is matched again just finds nothing
		// left to replace.
		while (matcher.find()) {
			// 对每一个匹配的<>中的内容的处理方法
			String oneTag = matcher.group(0);
			allString = allString.replace(oneTag, "");
		}
		// 将一个或多个 /r 或 /n 替换为空格
		String regxpForTag1 = "(/r+|/n+)";
		Pattern pattern1 = Pattern.compile(regxpForTag1);
		Matcher matcher1 = pattern1.matcher(allString);
		while (matcher1.find()) {
			String oneTag1 = matcher1.group(0);
			allString = allString.replace(oneTag1, " ");
		}
		return allString;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long rowId) {
		Intent intent = new Intent();
		intent.putExtra("zongping", mData.get(position).get("zongping")
				.toString());
		intent.putExtra("fuwu", mData.get(position).get("fuwu").toString());
		intent.putExtra("zhiliang", mData.get(position).get("zhiliang")
				.toString());
		intent.putExtra("xingjiabi", mData.get(position).get("xingjiabi")
				.toString());
		intent.putExtra("huanjin", mData.get(position).get("huanjin")
				.toString());
		intent.putExtra("content", mData.get(position).get("content")
				.toString());
		intent.putExtra("create_time", mData.get(position).get("create_time")
				.toString());

		intent.setClass(this, HasBeenEvaluatedForDetailsactivity.class);
		this.startActivity(intent);
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// volatile, so the polling thread sees this write and leaves its loop within about a
		// second.
		destroyed = true;
		super.onDestroy();
	}
}
