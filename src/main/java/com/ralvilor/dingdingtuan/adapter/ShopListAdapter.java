/*
 * Binds a list of seller maps to rows that show a name, an address, a photo, a group-buy badge, a
 * star rating and a distance. getView reuses each row's cached Info holder and fills it from mData
 * and the parallel imageUrls array at the same position. Whether a photo is loaded depends on a
 * stored "wifi only" preference and on the wifiIsWork flag passed in. AnimateFirstDisplayListener
 * fades in an image only the first time its URI finishes loading.
 */
package com.ralvilor.dingdingtuan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ralvilor.dingdingtuan.R;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

//商家列表界面所用的Adapter
public class ShopListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	Context context;
	/**
	 * Each row map is read with the keys "sellername", "selleraddress", "is_groupon", "fav_rate"
	 * and "distance", and imageUrls is indexed by the same position.
	 */
	private List<Map<String, Object>> mData;
	

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	String[] imageUrls;
	DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Network state captured once at construction and not re-checked for each row.
	 */
	private boolean wifiIsWork;

	//ShopListAdapter的构造方法
	public ShopListAdapter(Context context, List<Map<String, Object>> mData,
			ImageLoader imageLoader, String[] imageUrls,
			DisplayImageOptions options, boolean wifiIsWork) {
		mInflater = LayoutInflater.from(context);
		this.mData = mData;
		this.imageLoader = imageLoader;
		this.imageUrls = imageUrls;
		this.options = options;
		this.context = context;
		this.wifiIsWork = wifiIsWork;
	}

	public ShopListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The row count comes only from mData, so imageUrls needs at least as many entries or
	 * displayImage throws for the extra positions.
	 */
	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		Info info;
		// A new row is inflated and its child views are looked up once, then stored as the view's
		// tag so recycled rows skip findViewById.
		if (convertView == null) {
			info = new Info();
			convertView = mInflater.inflate(R.layout.shop_list_adapter, null);

			info.imageView = (ImageView) convertView.findViewById(R.id.image);//商家列表界面左侧图片
			info.imageView2 = (ImageView) convertView.findViewById(R.id.is_group);//商家列表界面商家名字左侧团图片
			info.sellerName = (TextView) convertView.findViewById(R.id.sellernam);//商家列表界面商家名字
			info.myRating = (RatingBar) convertView.findViewById(R.id.pingjia);//商家列表界面商家评分
			info.addressTextView = (TextView) convertView.findViewById(R.id.address);//商家列表界面商家地址
			info.distance = (TextView) convertView.findViewById(R.id.distance);//商家列表界面商家距离
           convertView.setTag(info);
		} else {
			info = (Info) convertView.getTag();
		}

		// 商家名字
		info.sellerName.setText(((String) mData.get(position).get("sellername")));

		// 地址
		info.addressTextView.setText((String) mData.get(position).get(
				"selleraddress"));

		// 图片
		SharedPreferences sp1 = context.getSharedPreferences("image_wifi_only_RadioButton", Context.MODE_PRIVATE);
		// The preference is read on every bind, so changing it affects rows bound afterwards
		// without rebuilding the adapter.
		Boolean wifiBool = sp1.getBoolean("image_wifi_only_RadioButton",false);
		//图片的显示，不标准的代码
		if (wifiBool == true) {
			if (wifiIsWork == true) {
				imageLoader.displayImage(imageUrls[position], info.imageView,options, animateFirstListener);
			}else if (wifiIsWork == false) {
				info.imageView.setBackgroundResource(R.drawable.default_image);
			}
		}else if (wifiBool == false) {
			imageLoader.displayImage(imageUrls[position], info.imageView,options, animateFirstListener);
		}

		
		
		// 团按钮是否可用
		if (Integer.parseInt(mData.get(position).get("is_groupon").toString()) == 1) {
			if (Integer.parseInt(mData.get(position).get("is_groupon")
					.toString()) == 2) {
				info.imageView2.setVisibility(View.GONE);
			} else {
				info.imageView2.setVisibility(View.VISIBLE);
			}
		} else {
			info.imageView2.setVisibility(View.GONE);
		}

		// 星级评分
		if (!mData.get(position).get("fav_rate").toString().equals("")) {			
			// fav_rate is treated as a percentage and scaled to five stars, so 80 gives 80 * 5 /
			// 100 = 4 stars, and an empty string gives 0.
			info.myRating.setRating(Float.parseFloat(mData.get(position)
					.get("fav_rate").toString())* 5 / 100);
		} else {
			info.myRating.setRating(0);
		}

		// 距离设置
		info.distance.setTextColor(Color.argb(255, 52, 152, 219));
		// One optional decimal place for kilometre values.
		DecimalFormat df = new DecimalFormat(".#");
		try {
			int distance;
			// When the distance entry is absent, the text view keeps whatever it already held.
			if (mData.get(position).get("distance") != null) {
				distance = Integer.parseInt(mData.get(position).get("distance").toString());
				// Bands: under 100 shows "<100m", under 1000 shows metres, under 100000 shows km,
				// e.g. 2345 gives 2.345, formatted "2.3km", and larger values show ">100km".
				if (distance < 100) {
					info.distance.setText("<100m");
				} else if (distance < 1000) {
					info.distance.setText(distance + "m");
				} else if (distance < 100000) {
					info.distance.setText(df.format(distance / 1000.0) + "km");
				} else {
					info.distance.setText(">100km");
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so the set of already faded-in URIs is shared by every adapter and lasts for the
		 * process; the synchronized wrapper allows calls from loader threads.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI is faded in over 500 ms only on its first successful load; later loads
				// appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * View holder kept in each row's tag so its child views are found only once.
	 */
	public class Info {
		ImageView imageView;
		ImageView imageView2;
		TextView sellerName;
		TextView addressTextView;
		TextView distance;
		RatingBar myRating;
	}

}
