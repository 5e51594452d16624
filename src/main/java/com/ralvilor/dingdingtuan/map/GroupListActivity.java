/*
 * Shows a list of category names and, when one is tapped, returns a matching search parameter to
 * the calling activity and closes. The list rows come from titlePopupWindow, and the tapped row's
 * position indexes into the string array, so both arrays must stay aligned position by position.
 */
package com.ralvilor.dingdingtuan.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvilor.dingdingtuan.DDTMainActivity;
import com.ralvilor.dingdingtuan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类搜索列表
 * 
 */
public class GroupListActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * The twelve row labels; the position of each label picks its parameter in the string array.
	 */
	private String[] titlePopupWindow = { "全部", "摄影写真", "亲子教育", "娱乐休闲", "美妆护肤",
			"汽车保养", "美食餐饮", "年货主题", "现代家电", "服装鞋帽", "生活家居", "旅游景点" };
	//所有的公共搜索参数，不喜欢不行呀
	String[] string = new String[]{ "","48","46","49","47","45","43","44","62","63","65","74","","renqi","sale","price"};
	
	ListView listView;
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_list_activity);
		init();
	}
	void init(){
		context = this;
		//设置listview的监听器
		listView = (ListView)findViewById(R.id.mylistview);
		listView.setOnItemClickListener(this);
		List<String> list = new ArrayList<String>();
		// 设置listView的界面
		for (int i = 0; i < titlePopupWindow.length; i++) {
			list.add(titlePopupWindow[i]);
		}
		// The rows use a built-in single-line layout backed by a copy of the title array.
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_expandable_list_item_1, list));
		//本页面返回按钮的监听器
		findViewById(R.id.back_to_homepage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes the activity without setting a result, so the caller gets
				// RESULT_CANCELED.
				finish();
			}
		});
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The intent only carries the result back through setResult; the class set on it does not
		// cause a new activity to start.
		intent = intent.setClass(context, DDTMainActivity.class);
		Bundle bundle = new Bundle();
		// A tap at position 3 sends string[3] under the key "result".
		bundle.putString("result", string[position]);
		intent.putExtras(bundle);
		// RESULT_OK lets the calling activity read the "result" extra.
		setResult(RESULT_OK, intent);
		finish();
	}

}
