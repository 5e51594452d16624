/*
 * Shows a pageable list of evaluations for the product whose id comes in the launching intent, and
 * opens a detail screen when a row is tapped. Fetching runs on a short-lived thread that writes
 * the shared fields status, message and productList. A second thread, started in onCreate, polls
 * status once a second and posts codes to mHandler, which builds row maps into mData on the UI
 * thread. Code 0 replaces the list on a first load or refresh, code 3 appends a further page, and
 * code 1 reports an error. page, flagFirst and flagCanLoadMore decide how each result is applied.
 */
package com.ralvilor.dingdingtuan;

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

public class GroupEvaluationCActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		XListView.IXListViewListener {
	
    /**
     * Last "lists" array parsed by the fetch thread, or null when the response had none; the
     * handler reads it on the UI thread.
     */
    protected JSONArray productList = null;

    /**
     * True while the next successful response should replace mData rather than append to it;
     * onRefresh sets it again and case 0 clears it after rebuilding.
     */
    protected boolean flagFirst = true;

    /**
     * status is "success", "error" or empty, where empty means idle; the fetch thread and the
     * handler write it and the polling thread reads it. info holds first the request URL, then the
     * response text.
     */
    protected String status,info;
    protected String message;
    protected ProgressDialog progressDialog;

    // 存放单条评价数据
    protected HashMap<String, Object> map = new HashMap<String, Object>();

    /**
     * Row maps backing the adapter; the handler changes it on the UI thread and onItemClick reads
     * from it.
     */
    List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

    private Button bacButton;

    XListView listView;// 声明XLishView对象

    private HasBeEvaluatedAdapter adapter;// 声明适配器

    private int page = 1;// 标记页数
    
    String id = null;
    boolean flagGet = true;

    // 用于返回和刷新对象的处理构造
    private Handler mHandler;

    private Handler handler;

    /**
     * False while a load-more request is in flight, which blocks another page increment until
     * handler case 1 or 3 sets it back.
     */
    private boolean flagCanLoadMore = true;

    // 最后一个可见条目的位置
    private int lastVisibleIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.group_evaluation_activity);
	Button button = (Button) findViewById(R.id.back_to_homepage);
	
	button.setOnClickListener(this);
	adapter = new HasBeEvaluatedAdapter(this, mData);

	bacButton = (Button) findViewById(R.id.back_to_homepage);
	bacButton.setOnClickListener(this);

	listView = (XListView) findViewById(R.id.my_listview);

	listView.setOnItemClickListener(this);
	listView.setOnScrollListener(this);
	listView.setXListViewListener(this);

	// 启用上拉加载
	listView.setPullLoadEnable(true);
	// 创建一个正在加载的对话框
	progressDialog = new ProgressDialog(this);
	progressDialog.setMessage("加载中...");
	// onLoad starts the first fetch before mHandler exists; only the polling thread, started
	// further down, posts to mHandler.
	id = getIntent().getStringExtra("id");
	onLoad();
	mHandler = new Handler() {
	    private boolean flagGet = true;

	    public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0:
		    // 商品列表信息获取成功，执行此if
		    progressDialog.dismiss();
		    // Replace path: clears mData and rebuilds it from the current productList; when
		    // productList is null the empty-message label is shown instead.
		    if (flagFirst && productList != null) {

			mData.clear();
			listView.stopLoadMore();
			listView.stopRefresh();
			for (int i = 0; i < productList.length(); i++) {
			    // 重新分配内存
			    map = new HashMap<String, Object>();
			    // If an entry lacks any of these keys it throws before mData.add, so that entry is
			    // skipped after the toast while the other entries are still added.
			    try {
				JSONObject jsonObj = (JSONObject) productList
					.opt(i);
				map.put("username", jsonObj.getString("username"));
				map.put("zongping", jsonObj.getString("zongping"));
				map.put("fuwu", jsonObj.get("fuwu"));
				map.put("zhiliang", jsonObj.get("zhiliang"));
				map.put("huanjin", jsonObj.get("huanjin"));
				map.put("xingjiabi", jsonObj.get("xingjiabi"));
				map.put("content", jsonObj.get("content"));
				map.put("create_time",
					jsonObj.get("create_time"));

				mData.add(map);
			    } catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(GroupEvaluationCActivity.this, ""
					+ message, Toast.LENGTH_SHORT).show();
			    }
			}

			adapter.notifyDataSetChanged();
			listView.setAdapter(adapter);
			flagFirst = false;
			message = null;
			status = "";
		    } else {
			// 若加载数据失败，则出现“无数据”标签！
			TextView textView = (TextView) findViewById(R.id.message);
			// 显示TextView标签
			textView.setVisibility(View.VISIBLE);
		    }
		    break;
		case 1:
		    // 加载数据失败，执行此语句；加载更多失败时退回原来的页码，以便再次加载
		    Toast.makeText(GroupEvaluationCActivity.this, "" + message,
			    Toast.LENGTH_SHORT).show();
		    progressDialog.dismiss();
		    listView.stopRefresh();
		    listView.stopLoadMore();
		    // flagCanLoadMore is false only while a load-more is pending, so the failed page is
		    // undone: page 3, requested after 42 rows, falls back to 2, and the next pull asks for
		    // 3 again.
		    if (!flagCanLoadMore) {
			page -= 1;
			flagCanLoadMore = true;
		    }
		    message = null;
		    status = "";
		    break;
		case 2:
		// The polling thread posts 3, never 2. Here status is cleared only when productList is
		// non-null.
		case 3:
		    // 加载更多成功，追加到集合
		    if (productList != null) {
			for (int i = 0; i < productList.length(); i++) {
			    // 重新分配内存
			    map = new HashMap<String, Object>();
			    try {
				JSONObject jsonObj = (JSONObject) productList
					.opt(i);
				map.put("username", jsonObj.getString("username"));
				map.put("zongping", jsonObj.getString("zongping"));
				map.put("fuwu", jsonObj.get("fuwu"));
				map.put("zhiliang", jsonObj.get("zhiliang"));
				map.put("huanjin", jsonObj.get("huanjin"));
				map.put("xingjiabi", jsonObj.get("xingjiabi"));
				map.put("content", jsonObj.get("content"));
				map.put("create_time",
					jsonObj.get("create_time"));

				mData.add(map);
			    } catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(GroupEvaluationCActivity.this, ""
					+ message, Toast.LENGTH_SHORT).show();
			    }
			}
			// Re-enables load-more so the next pull can request the following page.
			flagCanLoadMore = true;
			adapter.notifyDataSetChanged();
			message = null;
			status = "";
		    }
		    listView.stopLoadMore();

		    break;
		}
	    }
	};
	progressDialog.show();

	// 轮询请求状态并通知处理器
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		// Polls status once a second until the activity is destroyed.
		while (!destroyed) {
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e1) {
			e1.printStackTrace();
		    }
		    Message message;
		    try {
			// Until the first response sets status it is null, so equals throws and the catch
			// below skips that tick. Success with flagFirst is tested before plain success so a
			// first load or refresh takes the replace path. Status is cleared at once so the next
			// tick does not post 0 again.
			if (status.equals("success") && flagFirst) {
			    message = new Message();
			    message.what = 0;
			    mHandler.sendMessage(message);
			    status = "";
			} else if (status.equals("error")) {
			    message = new Message();
			    message.what = 1;
			    mHandler.sendMessage(message);
			} else if (status.equals("success")) {
			    message = new Message();
			    message.what = 3;
			    mHandler.sendMessage(message);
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
	    break;

	default:
	    break;
	}
    }

    // 重写点击子条目时间
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	try {
	    Intent intent = new Intent();
	   
	    // The list position is reduced by two before indexing mData, so position 2 opens entry 0;
	    // a position outside mData throws, and the catch drops the tap.
	    intent.putExtra("zongping", mData.get(arg2-2).get("zongping").toString());
	    intent.putExtra("fuwu", mData.get(arg2-2).get("fuwu").toString());
	    intent.putExtra("zhiliang", mData.get(arg2-2).get("zhiliang").toString());
	    intent.putExtra("xingjiabi", mData.get(arg2-2).get("xingjiabi").toString());
	    intent.putExtra("huanjin", mData.get(arg2-2).get("huanjin").toString());
	    intent.putExtra("content", mData.get(arg2-2).get("content").toString());
	    intent.putExtra("create_time", mData.get(arg2-2).get("create_time").toString());
	    intent.setClass(GroupEvaluationCActivity.this, HasBeenEvaluatedForDetailsactivity.class);
	    startActivity(intent);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 在新线程中获取评价列表
     **/
    private void getProductList(final String id, final int page) {

	// 开启新线程
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {

		    // The page size of 21 must match the 21 in onLoadMore, which uses it to judge whether
		    // another page may exist.
		    info = "http://api.shop.example/?r=groupon/comments&productid="+id+"&page="
			    + page + "&pagesize=21";
		    info = new WebAccessTools(GroupEvaluationCActivity.this)
			    .getWebContent(info);
		    // If the body is not JSON, status and message keep their previous values, and the next
		    // parse fails too, leaving productList null.
		    try {
			status = new JSONObject(info).getString("status");
			message = new JSONObject(info).getString("message");
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		    try {
			productList = new JSONObject(info)
				.getJSONArray("lists");
		    } catch (JSONException e) {
			e.printStackTrace();
			productList = null;
		    }
		} catch (Exception e) {
		    // Reached when the request itself fails; status "error" makes the polling thread post
		    // code 1, which toasts this message.
		    e.printStackTrace();
		    // 没有取回内容（网络不通等）
		    message = "网络连接异常，请检查！";
		    status = "error";
		}
	    }
	}).start();
    }

    @Override
    public void onScroll(AbsListView recyclerView, int firstVisibleItem,
	    int visibleItemCount, int totalItemCount) {
	// 避免空对象异常处理
	lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	try {
	    // lastVisibleIndex is zero-based, so with firstVisibleItem 5 and 4 visible rows it is 8,
	    // and the condition holds when the adapter has 9 rows.
	    if (lastVisibleIndex + 1 == adapter.getCount()
		    && adapter.getCount() > 0) {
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
    public void onScrollStateChanged(AbsListView arg0, int arg1) {

    }

    private void onLoad() {
	getProductList(id, page);
    }    

    @Override
    public void onRefresh() {
	   // Resetting page and flagFirst makes the next success go through case 0 and replace the
	   // list with page 1.
	   page = 1;
	    flagFirst = true;
	    onLoad();        
	    listView.stopLoadMore();
    }

    @Override
    public void onLoadMore() {
	// A count that is a multiple of 21 means every fetched page was full, so another page may
	// exist; 42 rows requests page 3. An empty adapter also passes, since 0 % 21 is 0.
	if (adapter.getCount() % 21 == 0  && flagCanLoadMore) {
	    page += 1;
	    onLoad();
	    flagCanLoadMore = false;
	} else if (adapter.getCount() % 21 != 0) {
	    // A count that is not a multiple of 21 means the last page was partial, so the user is
	    // told there is no more data and the footer's loading state is stopped.
	    LinearLayout layouFooter = (LinearLayout)(LayoutInflater.from(this).inflate(R.layout.xlistview_footer,null));
	    View xlistFooter = layouFooter.findViewById(R.id.xlistview_footer_content);
	    xlistFooter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    TextView textView = (TextView)xlistFooter.findViewById(R.id.xlistview_footer_hint_textview);
	    textView.setText("没有更多了数据了！");
	    Toast.makeText(this, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
	    listView.stopLoadMore();

	}
    }

    // 页面销毁后，轮询线程随之结束
    private volatile boolean destroyed = false;

    @Override
    protected void onDestroy() {
	// destroyed is volatile so the polling thread sees this write and leaves its loop after its
	// current sleep.
	destroyed = true;
	super.onDestroy();
    }
}
