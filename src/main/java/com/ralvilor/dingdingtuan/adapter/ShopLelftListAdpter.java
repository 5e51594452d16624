/*
 * Binds a list of maps to text_popup_window rows. Each row shows its "flag" text, and its image is
 * made visible when "itemImage" equals "0". Row views are recycled through an Evaluat holder in
 * the tag, and the position serves as both item and id.
 */
package com.ralvilor.dingdingtuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilor.dingdingtuan.R;

import java.util.List;
import java.util.Map;

public class ShopLelftListAdpter extends BaseAdapter {

    LayoutInflater mInflater;
    private List<Map<String, Object>> mData;

    String[] strings;

    public ShopLelftListAdpter(Context context,List<Map<String, Object>> mData) {
        mInflater = LayoutInflater.from(context);// 获取布局文件
        // The list is kept by reference, and getCount reads it directly.
        this.mData = mData;
    }

    @Override
    public int getCount() {// 获取总行数
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returning the position lets callers map a click back to mData by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {// 获取每行的详细内容
        Evaluat condition = null;
        if (convertView == null) {
            condition = new Evaluat();
            convertView = mInflater.inflate(R.layout.text_popup_window, null);

            condition.item = (TextView) convertView.findViewById(R.id.tv_text);
            condition.imageView = (ImageView) convertView.findViewById(R.id.item_image);

            convertView.setTag(condition);
        } else
            condition = (Evaluat) convertView.getTag();

        // Only the "0" case changes visibility; for any other value the image keeps the visibility
        // this view already has. A missing "itemImage" throws NullPointerException from toString.
        if ( mData.get(position).get("itemImage").toString().equals("0")) {
            condition.imageView.setVisibility(View.VISIBLE);
        }
        // "flag" is read with toString, so a missing value throws rather than showing empty text.
        condition.item.setText( mData.get(position).get("flag").toString());
        return convertView;
    }


    /**
     * Holder kept in a row view's tag, holding that row's image and text views.
     */
    public class Evaluat {
        ImageView imageView;
        TextView item;
    }
}
