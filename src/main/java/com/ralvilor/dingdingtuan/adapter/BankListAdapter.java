/*
 * Binds a list of maps to bank rows. Each row shows the "name" value as text and uses the "iocn"
 * value, parsed as an integer, as the background resource of an icon. A row view is inflated only
 * when none is recycled, and an Evaluat holder kept in its tag saves looking up its two widgets
 * again.
 */
package com.ralvilor.dingdingtuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvilor.dingdingtuan.R;

import java.util.List;
import java.util.Map;

public class BankListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    String[] imageUrls;
    DisplayImageOptions options;

    /**
     * Leaves mData null, and getCount reads it, so rows must come from the two-argument
     * constructor.
     */
    public BankListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);// 获取布局文件
    }

    public BankListAdapter(Context context, List<Map<String, Object>> mData) {
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so rows follow whatever it holds when the list view asks
        // for them.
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
        Evaluat condition = null;
        if (convertView == null) {
            condition = new Evaluat();
            convertView = mInflater.inflate(R.layout.bank_list_item, null);
            condition.name = (TextView) convertView.findViewById(R.id.bank_name);
            condition.icon = (ImageView) convertView.findViewById(R.id.bank_iocn);
            convertView.setTag(condition);
        } else
            condition = (Evaluat) convertView.getTag();

        // String concatenation makes a missing "name" show as the text null instead of throwing.
        condition.name.setText(""+ mData.get(position).get("name"));
        // "iocn" must hold the decimal form of a drawable resource id: a missing key throws
        // NullPointerException and non-numeric text throws NumberFormatException.
        condition.icon.setBackgroundResource(Integer.parseInt( mData.get(position).get("iocn").toString()));

        return convertView;
    }


    /**
     * Holder cached in a row view's tag, holding that row's two widgets.
     */
    public class Evaluat {
        TextView name;
        ImageView icon;
    }
}
