/*
 * Fills reused order_list rows from a list of maps. Each row's "flag" text goes into the title
 * view, and its "number" goes into the view with id price, after a coupon-number label. A
 * ProductInfo instance serves as the holder kept in the view tag, and only its two text fields are
 * set here.
 */
package com.ralvilor.dingdingtuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.model.ProductInfo;

import java.util.List;
import java.util.Map;

public class EvaluateAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;

    public EvaluateAdapter(Context context) {
        // Leaves mData null, so getCount needs the two-argument constructor.
        mInflater = LayoutInflater.from(context);// 获取布局文件
    }

    public EvaluateAdapter(Context context, List<Map<String, Object>> mData) {
        mInflater = LayoutInflater.from(context);
        this.mData = mData;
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
            convertView = mInflater.inflate(R.layout.order_list, null);
            condition.productTitle = (TextView) convertView.findViewById(R.id.pruduct_title);
            condition.productDescriptionInfo = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(condition);
        } else
            condition = (ProductInfo) convertView.getTag();

        // The casts to String mean a non-String "flag" or "number" throws ClassCastException.
        condition.productTitle.setText((String) mData.get(position).get("flag"));//评价选项
        // A missing "number" shows as the word null after the label, because of string
        // concatenation.
        condition.productDescriptionInfo.setText("券号：" + (String) mData.get(position).get("number"));//券号
        return convertView;
    }


}
