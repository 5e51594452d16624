/*
 * Shows the reviews other users left for one seller, identified by the "id" Intent extra, in a
 * pull-to-refresh list that is filled page by page with 21 rows per request. A fetch thread stores
 * each reply in shared fields (status, message, productList), and a polling thread checks status
 * every second and sends mHandler a what-code. The handler turns the JSON rows into maps on the
 * main thread and resets status to empty. Refresh and load-more change page and flagFirst before
 * starting another fetch, and tapping a row opens a detail screen with that review's fields.
 */
package com.ralvilor.dingdingtuan.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.HasBeenEvaluatedForDetailsactivity;
import com.ralvilor.dingdingtuan.R;
import com.ralvilor.dingdingtuan.adapter.HasBeEvaluatedAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已经被评价的界面 显示出来其他人对此位街坊的评价
 */
public class ShopEvaluationActivity extends Activity  implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, XListView.IXListViewListener{
	
	/**
	 * Wraps the same list object that the handler fills, so each change to list must be followed
	 * by notifyDataSetChanged.
	 */
	private HasBeEvaluatedAdapter adapter ;
	
	//返回按钮
	private Button bacButton;
	
	private Handler handler; //用于执行定时任务
	protected ProgressDialog progressDialog;
	protected String info;
	/**
	 * Hand-off between threads: the fetch sets "success" or "error", and the handler sets it back
	 * to empty after consuming it. It starts as null, before any reply has arrived.
	 */
	protected String status;
	protected String message;
	XListView listView;
	/**
	 * The "lists" array of the latest reply, or null when the reply has none; the handler reads it
	 * on the main thread.
	 */
	protected JSONArray productList = null ;
	
	/**
	 * True means the next successful reply replaces the list (what 0) instead of appending to it
	 * (what 3). onRefresh sets it, and the first fill clears it.
	 */
	protected boolean  flagFirst = true;
	private boolean  flagCanLoadMore = true; //含参flag  用于读取网络数据不 继续发送网络请求的
	protected HashMap<String, Object> map = new HashMap<String, Object>();
	
	List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	
	private Handler mHandler;
	
	private int page=1;//起初页是第一页 
	
	/**街坊的id  用于获得相关 数据的*/
	String id = null;
	/**判断  是否再次请求数据   即是否发送网络请求来刷新数据*/
	boolean  flagGet = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.group_evaluation_activity);
		
		Button btBacToHome = (Button) findViewById(R.id.back_to_homepage);
		btBacToHome.setOnClickListener(this);
		
		adapter = new HasBeEvaluatedAdapter(this, list);
		
		bacButton = (Button) findViewById(R.id.back_to_homepage);
		bacButton.setOnClickListener(this);
		
		listView = (XListView) findViewById(R.id.my_listview);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中...");
		id = getIntent().getStringExtra("id");
		
		// Only starts the fetch. Results reach the UI through the polling thread started below,
		// which begins after mHandler is assigned.
		onLoad();
		
		
		
		mHandler = new Handler(){
			
			private boolean flagGet = true;
			
			//往adapter中加数据
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:

					progressDialog.dismiss();
					
					if (flagFirst && productList!=null) {
						
						// Clearing first makes a refresh replace any pages already shown instead
						// of adding to them.
						list.clear();
						
						listView.stopLoadMore();
						listView.stopRefresh();
						
						for( int i = 0; i < productList.length(); i ++  ){
							
							map = new HashMap<String, Object>();
							//遍历JsonArray
							JSONObject jsonObj;
							try {
								
								jsonObj = (JSONObject) productList.opt(i);

								//用于储存map的中的值进行子界面
								map.put("username", jsonObj.getString("username"));
								map.put("zongping", jsonObj.getString("zongping"));
								map.put("fuwu",		 jsonObj.get("fuwu"));
								map.put("zhiliang",	 jsonObj.get("zhiliang"));
								map.put("huanjin",	 jsonObj.get("huanjin"));
								map.put("xingjiabi",	 jsonObj.get("xingjiabi"));
								map.put("content", 				 jsonObj.get("content"));
								map.put("create_time", 			 jsonObj.get("create_time"));
								list.add(map);
								
							} catch (JSONException e) {
								e.printStackTrace();
								// A row whose reply lacks any of these keys is left out; the
								// remaining rows are still added.
								Toast.makeText(ShopEvaluationActivity.this, ""+message, Toast.LENGTH_SHORT).show();
							}
						}
						adapter.notifyDataSetChanged();
						// The adapter is attached on the first fill; later pages only need
						// notifyDataSetChanged.
						listView.setAdapter(adapter);
						flagFirst = false;
						message = null;
						status = "";
						
					}
					break;
				case 1:
					// 加载失败；加载更多失败时退回原来的页码，以便再次加载
					Toast.makeText(ShopEvaluationActivity.this, ""+message, Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					listView.stopRefresh();
					listView.stopLoadMore();
					// The failed request was a load-more, so page is moved back. Example: page
					// went from 2 to 3 and failed, so it returns to 2 and the next pull asks for
					// page 3 again.
					if (!flagCanLoadMore) {
						page --;
						flagCanLoadMore = true;
					}
					message = null;
					status = "";
					break;
				case 2:  //2 与 3 共用同一处理


				case 3:
					if (productList != null) {
						
						for( int i = 0; i < productList.length(); i ++  ){
							
							map = new HashMap<String, Object>();
							//遍历JsonArray
							JSONObject jsonObj;
							try {
								
								jsonObj = (JSONObject) productList.opt(i);
								
								//用于储存map的中的值进行子界面
								map.put("username", jsonObj.getString("username"));
								map.put("zongping", jsonObj.getString("zongping"));
								map.put("fuwu",		 jsonObj.get("fuwu"));
								map.put("zhiliang",	 jsonObj.get("zhiliang"));
								map.put("huanjin",	 jsonObj.get("huanjin"));
								map.put("xingjiabi",	 jsonObj.get("xingjiabi"));
								map.put("content", 				 jsonObj.get("content"));
								map.put("create_time", 			 jsonObj.get("create_time"));
								list.add(map);
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ShopEvaluationActivity.this, ""+message, Toast.LENGTH_SHORT).show();
							}
						}
						// Appending is done, so another load-more may start.
						flagCanLoadMore = true ;
						adapter.notifyDataSetChanged();
						message = null;
						status = "";
					}
					listView.stopLoadMore();
					
					break;
				default:
					break;
				}
			}
		};
		
		
		
		progressDialog.show();
		
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Runs until onDestroy sets destroyed; each pass sleeps one second and turns
				// status into at most one message.
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						// While status is still null, this comparison throws, the catch below
						// absorbs it, and the loop simply polls again.
						if (status.equals("success") && flagFirst) {
							
							Message msg =  new Message();
							msg.what = 0;
							mHandler.sendMessage(msg);
							//发送完message就需要把status给置为空
							status = "";
						}
						else if( status.equals("error") ){
							Message msg =  new Message();
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
						else if (status.equals("success")){
							Message msg =  new Message();
							msg.what = 3;
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}).start();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_to_homepage:
				finish();
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			Intent intent=new Intent();
			intent.putExtra("flag1", "1");
			// List position 2 maps to entry 0 of list. Lower positions or a missing key throw, and
			// the catch ignores the tap.
			intent.putExtra("zongping", list.get(arg2 - 2).get("zongping").toString()); 
			intent.putExtra("fuwu", list.get(arg2 - 2).get("fuwu").toString()); 
			intent.putExtra("zhiliang", list.get(arg2 - 2).get("zhiliang").toString()); 
			intent.putExtra("xingjiabi", list.get(arg2 - 2).get("xingjiabi").toString()); 
			intent.putExtra("huanjin", list.get(arg2 - 2).get("huanjin").toString()); 
			intent.putExtra("content", list.get(arg2 - 2).get("content").toString()); 
			intent.putExtra("create_time", list.get(arg2 - 2).get("create_time").toString()); 
			intent.setClass(ShopEvaluationActivity.this, HasBeenEvaluatedForDetailsactivity.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取评价列表
	 * @param id
	 * @param page
	 */
	private void getProductList(final String id, final int page) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Asks for one page of the seller's comments. pagesize 21 must match the
					// divisor used in onLoadMore.
					info = "http://api.groupbuy.example/?r=shop/comments&sellerid="+id+"&page="+page+""+"&pagesize=21";
					WebAccessTools access = new WebAccessTools(ShopEvaluationActivity.this);
					info = access.getWebContent(info);
					try {
						// Parsed separately from "lists", so a reply without a list still delivers
						// its status and message. productList is then null.
						status = (new JSONObject(info)).getString("status");
						message = (new JSONObject(info)).getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						productList = (new JSONObject(info)).getJSONArray("lists");
					} catch (JSONException e) {
						e.printStackTrace();
						productList = null;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// 没有取回内容（网络不通等）
					message = "网络连接异常，请检查！";
					// Reached when the fetch or parsing fails with anything other than a
					// JSONException; the poller then reports this message through case 1.
					status = "error";
				}
			}
		}).start();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Index of the last row on screen. Example: first row 5 with 4 visible gives 8.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		
		try {
			if (lastVisibleIndex + 1 == adapter.getCount()&& adapter.getCount()>0 ) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

						}
					}, 2000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	private int  lastVisibleIndex;
	private void onLoad() {
		
		getProductList(id, page);
	
	}
	
	@Override
	public void onRefresh() {
		// Starting again from page 1 with flagFirst set makes the next success go through case 0,
		// which clears the old rows.
		page = 1 ;
		flagFirst = true ;
		onLoad();

		listView.stopLoadMore();
	}
	@Override
	public void onLoadMore() {
		
		// A row count that is a multiple of 21 means the last page was full, so the next page is
		// requested. Example: 42 rows requests page 3, while 30 rows (remainder 9) shows "no more
		// data". With 0 rows, 0 % 21 == 0, so page 2 is requested.
		if( (adapter.getCount()) % 21 == 0 && flagCanLoadMore)
		{
			page ++ ;
			onLoad();
			flagCanLoadMore = false ;
		}
		//如果当前的数据的条数 不能被每页的数据的条数整除  那么即是没有更多的数据了  说明最后一页不足21条数据
		else if( (adapter.getCount() % 21) != 0 )
		{
			LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.xlistview_footer, null);
			View moreView = linearLayout.findViewById(R.id.xlistview_footer_content);
			moreView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView text = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview) ;
			text.setText("没有更多了数据了！");
			Toast.makeText(this, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
			listView.stopLoadMore();
		}
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// destroyed is volatile, so the polling thread sees this write and exits after its current
		// sleep.
		destroyed = true;
		super.onDestroy();
	}
}
