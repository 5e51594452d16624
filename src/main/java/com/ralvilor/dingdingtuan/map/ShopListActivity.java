/*
 * Lets the user pick a shop category in two levels and hands its id back to the caller as the
 * "result" extra. Tapping a parent in listView either returns at once (the first entry, "全部") or
 * fills childListView with that parent's children and records the parent in parentType. Tapping a
 * child adds the child's position to the offset from jisuan(parentType), picks that id from
 * businessType, stores it in cate, sets RESULT_OK and finishes. The back button finishes without
 * calling setResult.
 */
package com.ralvilor.dingdingtuan.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralvilor.dingdingtuan.DDTMainActivity;
import com.ralvilor.dingdingtuan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopListActivity extends Activity implements OnItemClickListener {
	Context context;

	ListView listView ;
	ListView childListView;
	/**
	 * Parent labels; the position of a label in listView is the value stored in parentType, and
	 * parent i (from 1) shows titlePopupWindowChild(i+1).
	 */
	private String[] titlePopupWindow = { "全部", 
			"设计装潢", 
			"美食特产", 
			"运动休闲",
			"亲子乐园", 
			"美容护理", 
			"汽车天地", 
			"珠宝婚庆",
			"家居数码" };
	
	/**
	 * Child lists are numbered parent position plus one; each starts with "全部", which maps to the
	 * first id of that parent's run in businessType. Child1 is empty, matching parent 0, which
	 * returns without showing children.
	 */
	protected String[]  titlePopupWindowChild1={};
	protected String[]  titlePopupWindowChild2={ 
			"全部" ,
			"装修建材", 
		"装修设计", 
		"家居家具", 
		"设计策划", };


protected String[] titlePopupWindowChild3 = { 
		"全部",
		"甜品糕点", 
		"家常小炒", 
		"中西美食", 
		"日韩料理", 
		"地方美食", 
		"自助餐", 
		"地方特产", 
		"火锅海鲜", };

protected String[] titlePopupWindowChild4 = {
		"全部",
		"运动户外",
		"保健按摩", 
		"足道浴场", 
		"影音欣赏", 
		"酒吧KTV", 
		"茶室咖啡馆", 
		"景点景区", 
		"旅游住宿", };

protected String[] titlePopupWindowChild5 = { 
		"全部",
		"儿童摄影", 
		"游艺保健", 
		"教育培训", 
		"玩具用品", 
		"婴儿食品", };

protected String[] titlePopupWindowChild6 = {
		"全部",
		"美容会所", 
		"美发美甲", 
		"减肥降脂", 
		"化妆护肤", };

protected String[]  titlePopupWindowChild7 = {
		"全部",
		"装饰美容", 
		"品牌4S店", 
		"维修保养", 
		"二手车市", 
		"驾校培训", };

protected String[]  titlePopupWindowChild8 = {
		"全部",
		"摄影写真", 
		"珠宝首饰", 
		"婚庆采购", 
		"婚庆花艺", };

protected String[]  titlePopupWindowChild9 = {
		"全部",
		"电子数码", 
		"家用电器", 
		"服装鞋帽", 
		"生活日用", 
		"宠物天地", };

/**
 * Shared scratch map; Setdata and Setchilddata replace it on each loop pass, so after a call it
 * holds the last map they built.
 */
protected HashMap<String, Object> map = new HashMap<String, Object>(); 

/**
 * Ids returned by the activity's own onItemClick, indexed directly by list position; same entries
 * in the same order as businessType.
 */
String string[] = {"","10", "49", "50", "51", "54", "1", "13", "11", "12", "14",
			"16", "17", "18", "52", "2", "19", "20", "21", "22", "23", "24", "25",
			"53", "3", "26", "27", "28", "29", "30", "4", "31", "32", "33", "34",
			"5", "36", "35", "37", "38", "39", "6", "40", "41", "42", "45", "7",
			"43", "44", "46", "47", "48" };
	/**
	 * Parent position last tapped in listView; the child click handler reads it, so it must always
	 * be set together with the child list it belongs to.
	 */
	int parentType = 0;
	// Category ids; the children of each parent category follow one another, starting at jisuan(parentType)
	String businessType[] = {"","10", "49", "50", "51", "54", "1", "13", "11", "12", "14",
			"16", "17", "18", "52", "2", "19", "20", "21", "22", "23", "24", "25",
			"53", "3", "26", "27", "28", "29", "30", "4", "31", "32", "33", "34",
			"5", "36", "35", "37", "38", "39", "6", "40", "41", "42", "45", "7",
			"43", "44", "46", "47", "48" }; 
	/**
	 * Last id chosen from the child list; the same value is sent back as the result extra.
	 */
	protected String cate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_list_activity);
		// init must run after setContentView, since it looks up the list views and the back button
		// by id.
		init();
	}

	void init(){
		// context is used by the adapters and by the intents' setClass, so it must be set before
		// any click can arrive.
		context = this;	

		childListView = (ListView) findViewById(R.id.mychildlistview);	
		childListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Every case does the same lookup; a position above 8 matches no case and nothing
				// happens, so no child list may hold more than nine entries (the longest, Child3
				// and Child4, hold exactly nine).
				switch(position){

				case 0:
					int i = jisuan(parentType);

					// Example: parent 3 (运动休闲) gives i = 15; tapping child position 2 picks
					// businessType[17], which is "20", while position 0 ("全部") picks
					// businessType[15], which is "2".
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					// RESULT_OK with the id in the "result" extra goes to the activity that
					// started this one for a result; finish delivers it.
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 1:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 2:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 3:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 4:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 5:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 6:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 7:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 8:
					 i = jisuan(parentType);
					cate = businessType[i+position];
					bundle.putString("result", businessType[i+position]);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;




				}

			}

		});
		
		listView = (ListView) findViewById(R.id.mylistview);

		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Setdata(position);
				List<String> data ;
				switch(position){
				case 0:   
					// Parent 0 has no children: it returns string[0] at once instead of filling
					// the child list.
					parentType = 0;
					Intent intent = new Intent();
					intent = intent.setClass(context, DDTMainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("result", string[0]);

					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();				
					break;


				case 1:
					// parentType must match the child array shown here, because child clicks use
					// it to choose the offset into businessType.
					parentType = 1;
					data = Setchilddata(titlePopupWindowChild2);
					// A new adapter replaces the previous parent's children each time a parent is
					// tapped.
					childListView.setAdapter(new ArrayAdapter<String>(context,
							android.R.layout.simple_expandable_list_item_1,data));
					break;
				case 2:
					parentType = 2;
					data = Setchilddata(titlePopupWindowChild3);
					childListView.setAdapter(new ArrayAdapter<String>(context, 
							android.R.layout.simple_expandable_list_item_1,data));   
					break;
				case 3:
					parentType = 3;
					data = Setchilddata(titlePopupWindowChild4);
					childListView.setAdapter(new ArrayAdapter<String>(context, 
							android.R.layout.simple_expandable_list_item_1,data)); 
					break;
				case 4:
					parentType = 4;
					data = Setchilddata(titlePopupWindowChild5);
					childListView.setAdapter(new ArrayAdapter<String>(context,
							android.R.layout.simple_expandable_list_item_1,data));
					break;
				case 5:
					parentType = 5;
					data = Setchilddata(titlePopupWindowChild6);
					childListView.setAdapter(new ArrayAdapter<String>(context,
							android.R.layout.simple_expandable_list_item_1,data));
					break;
				case 6:
					parentType = 6;
					data = Setchilddata(titlePopupWindowChild7);
					childListView.setAdapter( new ArrayAdapter<String>(context,
							android.R.layout.simple_expandable_list_item_1,data));
					break;
				case 7:
					parentType = 7;
					data = Setchilddata(titlePopupWindowChild8);
					childListView.setAdapter( new ArrayAdapter<String>(context,
							android.R.layout.simple_expandable_list_item_1,data));
					break;
				case 8:
					parentType = 8;
					data = Setchilddata(titlePopupWindowChild9);
					childListView.setAdapter( new ArrayAdapter<String>(context,
							android.R.layout.simple_expandable_list_item_1,data));
					break;

				}

			}

		});

		
		// The parent list is filled once here; its order must match the switch cases above and the
		// offsets in jisuan.
		List<String> data = new ArrayList<String>();
		for(int j = 0;j<titlePopupWindow.length;j++){
			data.add(titlePopupWindow[j]);
		}


		listView.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_expandable_list_item_1,data)); 

		findViewById(R.id.back_to_homepage).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});



	}

	/**
	 * Returns string[position] directly, with no parent offset; needs context set by init, and
	 * position must be below the length of string (52).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent = intent.setClass(context, DDTMainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("result", string[position]);

		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}


	/**
	 * Maps a parent position to its child array; index 0 gives the empty Child1, and any index
	 * outside 0 to 8 returns null.
	 */
	String[] selectChild(int index) {
		String[] string = null;
		switch (index) {
		case 0:
			string = titlePopupWindowChild1;
			break;
		case 1:
			string = titlePopupWindowChild2;
			break;
		case 2:
			string = titlePopupWindowChild3;
			break;
		case 3:
			string = titlePopupWindowChild4;
			break;
		case 4:
			string = titlePopupWindowChild5;
			break;
		case 5:
			string = titlePopupWindowChild6;
			break;
		case 6:
			string = titlePopupWindowChild7;
			break;
		case 7:
			string = titlePopupWindowChild8;
			break;
		case 8:
			string = titlePopupWindowChild9;
			break;

		}
		return string;
	}

	// Offset in businessType where the children of the given parent category start
	int jisuan(int parentType){
		// Each offset is the previous one plus the previous parent's child count, e.g. 6 = 1 + 5
		// entries of Child2 and 15 = 6 + 9 of Child3; the last run, 46 plus the 6 of Child9, ends
		// at 52, the length of businessType. A value outside 0 to 8 is returned unchanged.
		// Changing any child array means shifting these offsets and businessType together.
		switch(parentType){
		case 0:
			parentType = 0;
			break;
		case 1:
			parentType = 1;
			break;
		case 2:
			parentType = 6;
			break;
		case 3:
			parentType = 15;
			break;
		case 4:
			parentType = 24;
			break;
		case 5:
			parentType = 30;
			break;
		case 6:
			parentType = 35;
			break;
		case 7:
			parentType = 41;
			break;
		case 8:
			parentType = 46;
			break;

		}
		return parentType;

	}

	/**
	 * Builds one row map per parent label with keys "flag" (the label) and "itemImage", where "0"
	 * marks row 0 and "1" marks the rest.
	 */
	List<Map<String, Object>> getdata(){
		List<Map<String,Object>> mData = new ArrayList<Map<String,Object>>();     

		for(int i = 0;i<titlePopupWindow.length;i++){
			Map<String,Object> map = new HashMap<String, Object>();
			if(i!=0){
				map.put("flag", titlePopupWindow[i]);   
				map.put("itemImage", "1");   
			}
			else
			{
				map.put("flag", titlePopupWindow[i]);   
				map.put("itemImage", "0");  
			}
			mData.add(map);
		}
		return mData;

	}


	/**
	 * Same rows as getdata, but "0" marks the row at position; a position outside the list leaves
	 * every row at "1". Each pass also replaces the shared map field.
	 */
	List<Map<String, Object>> Setdata(int position){
		List<Map<String,Object>> mData = new ArrayList<Map<String,Object>>();     

		for(int i = 0;i<titlePopupWindow.length;i++){
			map = new HashMap<String, Object>();
			if(i!=position){
				map.put("flag", titlePopupWindow[i]);   
				map.put("itemImage", "1");   
			}
			else
			{
				map.put("flag", titlePopupWindow[i]);   
				map.put("itemImage", "0");  
			}
			mData.add(map);
		}
		return mData;

	}
	/**
	 * Copies the labels into a new list in the same order; an empty array, such as Child1, gives
	 * an empty list.
	 */
	List<String> Setchilddata(String[] items){
		List<String> mData = new ArrayList<String>();     

		for(int i = 0;i<items.length;i++){
			map = new HashMap<String, Object>();
			mData.add(items[i]);
		}
		return mData;

	}





}
