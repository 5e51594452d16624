/*
 * Fills product_list rows with a title, a struck-through original price, the current price, the
 * sold count, a distance and an image. A saved wifi-only preference and a wifiIsWork flag fixed at
 * construction decide whether the image is fetched or a default drawable is set. Distances of 1 km
 * or more are shown in kilometers with at most one decimal. getItem and getItemId both return the
 * position.
 */
package com.ralvilor.dingdingtuan.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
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

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Description:产品列表提供数据适配
 *
 */
public class ProductAdapter extends BaseAdapter {

    /**
     * mInflater
     */
    private LayoutInflater mInflater;
    /**
     * Kept by reference; rows reflect the list's contents whenever the list view asks for them.
     */
    private List<Map<String, Object>> mData;

    /**
     * Needed in getView to read SharedPreferences. The one-argument constructor leaves it, mData
     * and imageLoader null, so only the long constructor yields a usable adapter.
     */
    Context context;
    /**
     * imageLoader图片加载器
     */
    protected ImageLoader imageLoader;
    /**
     * imageUrls 图片网址
     */
    String[] imageUrls;
    /**
     * options
     */
    DisplayImageOptions options;
    /**
     * The constructor replaces this default with its argument, so the fade-in only applies if the
     * caller passes such a listener.
     */
    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Captured once at construction; a later network change shows only in a newly built adapter.
     */
    private boolean wifiIsWork;

    public ProductAdapter(Context context) {
        mInflater = LayoutInflater.from(context);// 获取布局文件
    }

    /**
     * @param context       上下文
     * @param mData         数据
     * @param imageLoader   图片加载器
     * @param imageUrls     图片网址
     * @param options       options
     * @param wifiIsWork    是否有网络
     */
    public ProductAdapter(Context context, List<Map<String, Object>> mData,
                          ImageLoader imageLoader, String[] imageUrls,
                          DisplayImageOptions options,
                          ImageLoadingListener animateFirstListener,
                          boolean wifiIsWork) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mData = mData;
        this.imageLoader = imageLoader;
        this.imageUrls = imageUrls;
        this.options = options;
        this.animateFirstListener = animateFirstListener;
        this.wifiIsWork = wifiIsWork;
    }

    @Override
    public int getCount() {// 获取总行数
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // The position serves as both item and id, so ids stay tied to rows only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 获取每行的详细内容
        ProductInfo condition = null;
        if (convertView == null) {
            condition = new ProductInfo();
            convertView = mInflater.inflate(R.layout.product_list, null);

            condition.productImage = (ImageView) convertView.findViewById(R.id.product_img);
            condition.productTitle = (TextView) convertView.findViewById(R.id.pruduct_title);
            condition.theNumberHasBeenPurchased = (TextView) convertView.findViewById(R.id.number);
            condition.theOriginalPrice = (TextView) convertView.findViewById(R.id.pruduct_price);
            condition.currentPrice = (TextView) convertView.findViewById(R.id.price);
            condition.distance = (TextView) convertView.findViewById(R.id.distance);

            convertView.setTag(condition);
        } else
            condition = (ProductInfo) convertView.getTag();

        condition.productTitle.setText((String) mData.get(position).get("flag"));                   //标题
        condition.theOriginalPrice.setText((String) mData.get(position).get("price") + "元");   //原价
        // Set on every bind, so a recycled view always keeps the strike-through.
        condition.theOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);        //中划线
        condition.currentPrice.setText((String) mData.get(position).get("nowprice") + "元");    //现价
        // "sells_count" uses toString, so a missing value throws NullPointerException. A missing
        // "price" or "nowprice" instead shows as "null元".
        condition.theNumberHasBeenPurchased.setText("已售" + mData.get(position).get("sells_count").toString() + "份");         //已购买数量

        // The preferences file and the key have the same name. It is read again on every row bind.
        SharedPreferences sp = context.getSharedPreferences("image_wifi_only_RadioButton", Context.MODE_PRIVATE);//获取是否仅在wifi环境下载图片设置
        // The default false applies until the user saves the setting, so images load unless
        // wifi-only was chosen.
        if (sp.getBoolean("image_wifi_only_RadioButton", false)) {//判读是否保存了仅在wif下载图片
            if (wifiIsWork) {//有网络下连接wifi
                imageLoader.displayImage(imageUrls[position], condition.productImage, options, animateFirstListener);
            } else if (!wifiIsWork){//无网络下连接wifi
                // With wifi-only on and no wifi, no download is requested; the default drawable is
                // set as the view's background.
                condition.productImage.setBackgroundResource(R.drawable.default_image);//默认图片
            }
        } else if (!sp.getBoolean("image_wifi_only_RadioButton", false)) {
            imageLoader.displayImage(imageUrls[position], condition.productImage, options, animateFirstListener);
        }
        condition.distance.setTextColor(Color.argb(255, 52, 152, 219));
        // ".#" prints at most one fraction digit, rounding half-even, and drops a zero fraction:
        // 1260 m gives "1.3km" and 2000 m gives "2km".
        DecimalFormat df = new DecimalFormat(".#");//保留一位小数
        // Without "distance" the text is cleared, so a recycled row does not keep the previous
        // row's value.
        if (mData.get(position).get("distance") != null) {
            int distance;
            // The value is parsed from its string form, so a non-integer such as "12.5" throws
            // NumberFormatException.
            distance = Integer.parseInt(mData.get(position).get("distance").toString());

            // Below 100 (negatives too) shows "<100m", 100 to 999 shows whole meters such as
            // "350m", up to 99999 uses the kilometer format above, and 100000 and up shows
            // ">100km".
            if (distance < 100)
                condition.distance.setText("<100m");
            else if (distance < 1000)
                condition.distance.setText(distance + "m");
            else if (distance < 100000)
                condition.distance.setText(df.format(distance / 1000.0) + "km");
            else
                condition.distance.setText(">100km");
        } else {
            condition.distance.setText("");
        }
        return convertView;
    }


    /**
     * Static nested listener with its own static URI list. The first successful load of each URI
     * fades in over 500 ms, and a null bitmap is skipped.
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
