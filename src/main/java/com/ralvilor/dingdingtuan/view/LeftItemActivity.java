/*
 * Shows a category menu in a small window pinned to the bottom-left corner, sized from the screen
 * and the display density. onCreate shrinks and places the window before filling the list.
 * Choosing any entry posts message 0 to the handler held by the application object, then closes
 * this screen.
 */
package com.ralvilor.dingdingtuan.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.DDTMainActivity;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.model.MyAPP;

import java.util.ArrayList;
import java.util.List;

public class LeftItemActivity extends Activity implements AdapterView.OnItemClickListener {
	private List<String> data;
	private BaseAdapter adapter;
	MyAPP mAPP = null;
	DDTMainActivity.MyHandler mHandler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.left_item_activity);
		// 获取当前 activity 的 window 的 WindowManager
		WindowManager windowManager = getWindowManager();
		// 获取 WindowManager 中的 Display 对象
		Display display = windowManager.getDefaultDisplay();
		Rect outRect = new Rect();
		// 这个方法获得整个应用程序的可视区域 大小
		LeftItemActivity.this.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(outRect);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float tm =  dm.density;
		mAPP = (MyAPP) getApplication();
		// onItemClick posts to this handler, so the application must hold one by the time a row is
		// tapped.
		mHandler = mAPP.getHandler();
		// 获取当前 activity 的 Window
		Window window = getWindow();
		// 获取 window 的属性
		WindowManager.LayoutParams params = window.getAttributes();
		Toast.makeText(this,  (100*tm)+"", Toast.LENGTH_LONG).show();
		// 设置 window 的高度
		params.height = (int) (display.getHeight() - 30 - 100 * tm);
		// 设置 window 的宽度为屏幕宽度的60%
		params.width = (int) (display.getWidth()*0.6);
		
		// 设置 window 的 x 坐标为 0
		params.x = 0;
		// 设置 window 的透明度为 1
		params.alpha = 1.0f;
		// 设置 window 的背景黑暗度为 0
		params.dimAmount = 0.0f;
		// 将属性设置给 window
		window.setAttributes(params);
		// With x set to 0, this anchors the window against the left and bottom edges.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		data = new ArrayList<String>();
		data.add("全部");
		data.add("摄影写真");
		data.add("亲子教育");
		data.add("娱乐休闲");
		data.add("美妆护肤");
		data.add("摄影写真");
		data.add("亲子教育");
		data.add("娱乐休闲");
		data.add("美妆护肤");
		data.add("汽车保养");
		data.add("美食餐饮");
		data.add("节日主题");
		data.add("服装鞋帽");
		data.add("生活家居");
		data.add("旅游景点");
		ListView lv = (ListView) findViewById(R.id.mylistview);
		lv.setOnItemClickListener(this);
		// Builds a new TextView for every row without reusing convertView; getItem and getItemId
		// are not used by the click handler.
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = new TextView(getApplicationContext());
				tv.setText(data.get(position));
				tv.setTextColor(Color.rgb(0, 0, 0));
				tv.setTextSize(25);
				return tv;
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public Object getItem(int position) {
				return null;
			}
			@Override
			public int getCount() {
				return data.size();
			}
		};
		lv.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The same message is sent for every row; the chosen position is not passed on.
		mHandler.sendEmptyMessage(0);
		finish();
	}
}
