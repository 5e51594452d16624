/*
 * Lists ordered products in product_list rows with a title, a count, an image and an optional
 * distance label. Image URLs come from an array indexed by the same position as mData, and images
 * are shown through Universal Image Loader with a first-time fade-in listener. Distance in meters
 * is turned into coarse text. Row views are recycled with a ProductInfo holder kept in the tag.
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OrderProductAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;

    ImageLoader imageLoader= ImageLoader.getInstance();
    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    String[] imageUrls;
    DisplayImageOptions options;

    public OrderProductAdapter(Context context) {
        mInflater = LayoutInflater.from(context);// 获取布局文件
    }

    /**
     * Unlike the coupon adapter's constructor, the loader comes last here. All three image
     * arguments replace the field defaults.
     */
    public OrderProductAdapter(Context context, List<Map<String, Object>> mData, String[] imageUrls, DisplayImageOptions options,
                               ImageLoader  imageLoader) {
        mInflater = LayoutInflater.from(context);
        this.mData = mData;
        this.imageUrls = imageUrls;
        this.options = options;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {// 获取总行数
        // The one-argument constructor leaves mData null, so this needs the longer constructor.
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
            convertView = mInflater.inflate(R.layout.product_list, null);

            condition.productImage = (ImageView) convertView.findViewById(R.id.product_img);
            condition.productTitle = (TextView) convertView.findViewById(R.id.pruduct_title);
            condition.productDescriptionInfo = (TextView) convertView.findViewById(R.id.price);
            condition.distance = (TextView) convertView.findViewById(R.id.distance);

            convertView.setTag(condition);
        } else
            condition = (ProductInfo) convertView.getTag();

        condition.productTitle.setText((String) mData.get(position).get("flag"));//标题
        condition.productDescriptionInfo.setText("总价：" + (String) mData.get(position).get("productprice"));//价钱
        condition.productDescriptionInfo.setText("数量：" + (String) mData.get(position).get("productnum"));
        // imageUrls must have an entry for every position in mData, or this line throws
        // ArrayIndexOutOfBoundsException.
        imageLoader.displayImage(imageUrls[position], condition.productImage, options, animateFirstListener);
        // Without "distance" the text is cleared, so a recycled row does not show the previous
        // row's distance.
        if (mData.get(position).get("distance") != null) {
            int distance;
            // The value is parsed from its string form, so both an Integer and a digit string
            // work. A decimal such as "12.5" throws NumberFormatException.
            distance = Integer.parseInt(mData.get(position).get("distance").toString());
            // Buckets: anything below 100 (negatives too) shows "<100m". 100 to 999 shows whole
            // meters, e.g. 350 gives "350m". 1000 to 99999 shows kilometers from double division,
            // e.g. 1500 gives "1.5km", 2000 gives "2.0km" and 1234 gives "1.234km". 100000 and up
            // shows ">100km".
            if (distance < 100)
                condition.distance.setText("<100m");
            else if (distance < 1000)
                condition.distance.setText(distance + "m");
            else if (distance < 100000)
                condition.distance.setText(distance / 1000.0 + "km");
            else
                condition.distance.setText(">100km");
        } else {
            condition.distance.setText("");
        }
        return convertView;
    }


    /**
     * Same fade-in listener pattern as the other adapters. Its static URI list belongs to this
     * nested class alone, so fades are tracked separately from other adapters.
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
}
