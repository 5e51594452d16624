/*
 * Shows the user's coupons. Each row gets a title from "flag", an expiry date from the
 * "perioddate" seconds timestamp, and an image that Universal Image Loader loads from imageUrls at
 * the same position. Position indexes both mData and imageUrls, so the array must be at least as
 * long as the list. A static list of URIs already shown makes each image fade in only on its first
 * display.
 */
package com.ralvilor.dingdingtuan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.model.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 我的劵适配器
 */
public class MyTicketAdapter extends BaseAdapter {
    /**  图片加载器*/
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Every adapter creates its own listener, but all of them share the nested class's static URI
     * list.
     */
    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    String[] imageUrls;
    DisplayImageOptions options;

    public MyTicketAdapter(Context context) {
        mInflater = LayoutInflater.from(context);// 获取布局文件
    }

    /**
     * The loader passed in replaces the getInstance default, and imageUrls and options come only
     * from here; the one-argument constructor leaves them and mData null.
     */
    public MyTicketAdapter(Context context, List<Map<String, Object>> mData, ImageLoader imageLoader, String[] imageUrls, DisplayImageOptions options) {
        mInflater = LayoutInflater.from(context);
        this.mData = mData;
        this.imageLoader = imageLoader;
        this.imageUrls = imageUrls;
        this.options = options;
    }

    @Override
    public int getCount() {// 获取总行数
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {// 获取每行的详细内容
        ProductInfo condition = null;
        if (convertView == null) {
            condition = new ProductInfo();
            convertView = mInflater.inflate(R.layout.my_ticket_item, null);

            condition.productImage = (ImageView) convertView.findViewById(R.id.default_image);
            condition.productTitle = (TextView) convertView.findViewById(R.id.flag);
            condition.productDescriptionInfo = (TextView) convertView.findViewById(R.id.time);

            convertView.setTag(condition);
        } else
            condition = (ProductInfo) convertView.getTag();

        condition.productTitle.setText((String) mData.get(position).get("flag"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd "); // 设置日期格式
        System.currentTimeMillis();
        // "perioddate" must be a String of decimal seconds. It is scaled to milliseconds and
        // formatted as yyyy-MM-dd with a trailing space, in the default time zone.
        String dateTime = df.format( Long.parseLong((String) mData.get(position).get("perioddate")) *1000);

        System.out.println((1383407760000L - System.currentTimeMillis())/24/60/60/1000);
        // The newline puts the date on its own line under the label.
        condition.productDescriptionInfo.setText("有效期至\n" + dateTime);
        // An imageUrls array shorter than mData throws ArrayIndexOutOfBoundsException at the first
        // position past its end.
        imageLoader.displayImage(imageUrls[position], condition.productImage, options, animateFirstListener);
        return convertView;
    }


    /**
     * Static nested, so it keeps no reference to an adapter. The fade-in record lives in a static
     * field for as long as the class is loaded.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * A LinkedList wrapped in a synchronized view. Its contains is a linear scan, so each
         * check costs more as more distinct URIs are shown.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap has nothing to animate. The first successful load of a URI fades in
            // over 500 ms and records the URI; later loads of that URI appear at once.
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

}
