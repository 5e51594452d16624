/*
 * Renders review rows from a list of maps: a masked user name, a date built from a seconds
 * timestamp, the review text, a title, and a rating label whose text and color depend on
 * "zongping". Row views are recycled through an Evaluat holder in the tag. The username field is
 * scratch space that each getView call overwrites, so it carries no state from row to row.
 */
package com.ralvilor.dingdingtuan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvilor.dingdingtuan.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class HasBeEvaluatedAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, Object>> mData;
    private String username;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    String[] imageUrls;
    DisplayImageOptions options;

    public HasBeEvaluatedAdapter(Context context) {
        mInflater = LayoutInflater.from(context);// 获取布局文件
    }

    public HasBeEvaluatedAdapter(Context context,  List<Map<String, Object>> mData) {
        mInflater = LayoutInflater.from(context);
        // Only the list comes from the caller; mData is kept by reference.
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
        Evaluat condition = null;
        if (convertView == null) {
            condition = new Evaluat();
            convertView = mInflater.inflate(R.layout.yijin_pingjia_list, null);
            condition.userName = (TextView) convertView.findViewById(R.id.user_name);
            condition.time = (TextView) convertView.findViewById(R.id.time);
            condition.content = (TextView) convertView.findViewById(R.id.content);
            condition.zongping = (TextView) convertView.findViewById(R.id.zongping);
            condition.flag = (TextView) convertView.findViewById(R.id.flag);
            convertView.setTag(condition);
        } else
            condition = (Evaluat) convertView.getTag();

        // Masking keeps the first and last character and puts three asterisks between them, so
        // "alice" becomes "a***e" and "a" becomes "a***a". An empty or missing name throws inside
        // the try and is swallowed, and the name view is then left unchanged for this row.
        try {
            username = mData.get(position).get("username").toString().trim();
            username = username.charAt(0) + "***" + username.charAt(username.length() - 1);  //隐私设置
            condition.userName.setText(username);//用户
        } catch (Exception e) {
        }
        username = mData.get(position).get("create_time").toString().trim();
        // The pattern ends in a space, so every date carries a trailing space. The date is
        // formatted in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd "); // 设置日期格式
        System.currentTimeMillis();
        // "create_time" is a String of seconds, multiplied by 1000 into the milliseconds that
        // format expects. Unlike name and flag, a bad value here, non-String or non-numeric,
        // throws out of getView.
        String dateTime = df.format(Long.parseLong((String) mData.get(position).get("create_time")) * 1000);
        condition.time.setText(dateTime);//时间
        condition.content.setText((String) mData.get(position).get("content"));//评论内容
        // A missing "flag" only logs a stack trace, and the title view keeps its earlier text.
        try {
            condition.flag.setText(mData.get(position).get("flag").toString());//标题
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The rating is compared as a string. "1" gives a good review in orange and "2" a middling
        // one in black. Any other value, such as "0" or "3", falls through to a bad review. A
        // missing value throws NullPointerException from toString.
        if (mData.get(position).get("zongping").toString().equals("1")) {
            condition.zongping.setText("好评");
            condition.zongping.setTextColor(Color.argb(255, 240, 145, 10));//橙色
        }
        else if(mData.get(position).get("zongping").toString().equals("2")){
            condition.zongping.setText("中评");// 1：好评  2：中评  其他：差评
            condition.zongping.setTextColor(Color.argb(255, 0, 0, 10));//黑色
        }else {
            condition.zongping.setText("差评");
            condition.zongping.setTextColor(Color.argb(255, 0, 0, 10));//黑色
        }

        return convertView;
    }


    /**
     * Holder for the five text views of one review row, kept in the row view's tag.
     */
    public class Evaluat {
        TextView userName;//用户名
        TextView time;//时间
        TextView content;//内容
        TextView flag;//标题
        TextView zongping;//总评
    }
}
