/*
 * Shows the order list the server returns for pay=0 in a pull-to-refresh list that asks for 21
 * rows per page. Each request runs on its own thread, which fetches the list and leaves the
 * outcome in the shared fields status, message and productList. A second thread polls status once
 * a second and posts a code to a main-thread Handler: 0 rebuilds the list, 3 appends a page, 1
 * opens the login screen and 2 reports a network failure. flagFirst chooses between rebuild and
 * append, while page and flagCanLoadMore keep a single load-more request pending at a time.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.adapter.OrderProductAdapter;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUnpayOrderListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
    private Button bacButton ;
    private OrderProductAdapter productAdapter;
    protected ProgressDialog progressDialog;
    /**
     * info first holds the request URL and then the response body; status and message are written
     * by the fetch thread and read by the polling thread and the Handler.
     */
    protected String info,status,message  ;
    private RelativeLayout  regsiterRelativeLayout;
    private Button loginButton;
    private Handler mHandler;
    /**
     * Latest page of orders from the server, replaced on every fetch, or null when the response
     * had no lists array.
     */
    protected JSONArray productList = new JSONArray();
    /**
     * While true, a successful response rebuilds the list through code 0 instead of appending
     * through code 3; onRefresh sets it back to true.
     */
    protected boolean flagFirst = true ;
    protected HashMap<String, Object> map = new HashMap<String, Object>();
    List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    XListView listView ;
    /**
     * Page number sent with the next request, starting at 1 and reset to 1 by onRefresh.
     */
    private int page  = 1 ;
    /**
     * Set false when a load-more request is sent, so further load-more gestures are ignored until
     * code 3 or code 2 sets it true again.
     */
    private boolean flagCanLoadMore = true  ;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Picture URLs indexed like the rows of mData, handed to the adapter together with mData.
     */
    String[] imageUrls =  new String[100];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_unpay_order_activity);
        // Every missing, empty or failed picture shows default_image; the displayer is given a
        // radius of 0.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(480, 800)
                .defaultDisplayImageOptions(options)
                .build();
        // Initialises the singleton that the imageLoader field and the adapter use, so it must run
        // before initable builds the adapter.
        ImageLoader.getInstance().init(config);
        initable();
    }
    private void initable() {
        productAdapter=new OrderProductAdapter(this,mData,imageUrls,options,imageLoader);
        bacButton = (Button) findViewById(R.id.back_to_homepage);
        bacButton.setOnClickListener(this);
        listView = (XListView) findViewById(R.id.order_listview);
        listView.setOnItemClickListener(this);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        // The first page is requested before the Handler exists; that works because the fetch
        // thread only sets fields, and the polling thread started below reads them later.
        onLoad();
        mHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0 :{
                        TextView textView ;
                        progressDialog.dismiss();
                        // Code 0 is only posted while flagFirst is true, so productList decides
                        // the branch: null means no lists array came back and the message view is
                        // shown instead.
                        if(flagFirst && productList != null){
                             textView = (TextView)findViewById(R.id.message) ;
                            textView.setVisibility(View.GONE);
                            //告诉XListView数据已经加载完成了
                            listView.stopRefresh();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            //获得系统时间，并把系统时间赋值给currentTime
                            long currentTime = System.currentTimeMillis();
                            //将long类型的currentTime 转化为字符串。
                            df.format(currentTime);
                            listView.setRefreshTime(df.format(currentTime));
                            // A refresh discards all earlier rows, so the rebuilt list starts
                            // again at index 0, as do the picture slots.
                            mData.clear();
                            for(int i=0; i < productList.length(); i++){
                                map = new HashMap<String, Object>();
                                try {
                                    JSONObject jsonObj = (JSONObject) productList.opt(i);
                                    // imageUrls holds 100 slots; each picture takes the slot of
                                    // the row added next, here and on the load-more path.
                                    imageUrls[mData.size()] = jsonObj.getString("ph_img");
                                    // getString and get throw when a key is missing, so such a row
                                    // is never added; its picture slot is overwritten by the next
                                    // row because mData.size() did not grow.
                                    map.put("orderid", jsonObj.getString("orderid"));
                                    map.put("flag", jsonObj.getString("flag"));
                                    map.put("productid", jsonObj.get("productid"));
                                    map.put("ph_img", jsonObj.get("ph_img"));
                                    map.put("productnum", jsonObj.getString("productnum"));
                                    map.put("productprice", jsonObj.getString("productprice"));
                                    map.put("totalprice", jsonObj.get("totalprice"));
                                    mData.add(map);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            productAdapter.notifyDataSetChanged();
                            listView.setAdapter(productAdapter);
                            // Later successes now reach code 3 and append rather than rebuild.
                            flagFirst = false;
                            message = null ;
                        }
                        else{
                             textView = (TextView)findViewById(R.id.message) ;
                            textView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 1 :{
                        // status is cleared here rather than in the polling thread, which keeps
                        // posting code 1 until this runs.
                        MyUnpayOrderListActivity.this.startActivity(new Intent(MyUnpayOrderListActivity.this,
                                LoginActivity.class));
                        progressDialog.dismiss();
                        status = "";
                        break;
                    }
                    case 2 :{
                        // 请求失败：关掉进度框，停下列表的刷新和加载，加载更多时退回原来的页码以便再试
                        progressDialog.dismiss();
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        if(!flagCanLoadMore){
                            page = page - 1 ;
                            flagCanLoadMore = true ;
                        }
                        Toast.makeText(MyUnpayOrderListActivity.this,"网络连接异常，请检查！",Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 3 :{
                        // A null productList leaves status unchanged, so the polling thread keeps
                        // posting code 3 and only stopLoadMore runs.
                        if(productList != null){
                            TextView textView = (TextView)findViewById(R.id.message) ;
                            textView.setVisibility(View.GONE);
                            //告诉XListView数据已经加载完成了
                            listView.stopLoadMore();
                            for(int i=0; i < productList.length(); i++){
                                map = new HashMap<String, Object>();
                                try {
                                    JSONObject jsonObj = (JSONObject) productList.opt(i);
                                    imageUrls[mData.size()] = jsonObj.getString("ph_img");
                                    map.put("orderid", jsonObj.getString("orderid"));
                                    map.put("flag", jsonObj.getString("flag"));
                                    map.put("productid", jsonObj.get("productid"));
                                    map.put("ph_img", jsonObj.get("ph_img"));
                                    map.put("productnum", jsonObj.getString("productnum"));
                                    map.put("productprice", jsonObj.getString("productprice"));
                                    map.put("totalprice", jsonObj.get("totalprice"));

                                    mData.add(map);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Shows the server's message text for a row that failed to
                                    // parse.
                                    Toast.makeText(MyUnpayOrderListActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                                }
                            }
                            productAdapter.notifyDataSetChanged();
                            message = null ;
                            status = "";
                            // Reopens load-more after a page has been appended.
                            flagCanLoadMore = true  ;
                        }
                        else{
                            listView.stopLoadMore();
                        }
                        break;
                    }
                    default :{
                        break;
                    }
                }
            }
        };
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                // Runs until onDestroy sets destroyed, checking status once a second, so a
                // response is handled up to a second after it arrives.
                while(!destroyed){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // While status is still null before the first response, equals throws and
                        // the outer catch keeps the loop running.
                        if(status.equals("success") && flagFirst) {
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                            status = "";
                        }
                        else if(status.equals("error")) {
                            Message message = new Message();
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }
                        else if(status.equals("success")) {
                            Message message = new Message();
                            message.what = 3;
                            mHandler.sendMessage(message);
                        }
                        else if(status.equals("fail")) {
                            mHandler.sendEmptyMessage(2);
                            status = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 获取未付款订单列表
     */
    private void getProductList(final String uid,final String identify,final int page) {
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for 21 rows per page; onLoadMore relies on that same number to decide
                    // whether another page may exist.
                    info = AddrClass.url + "?r=user/orders&uid=" + uid + "&pagesize=21"+"&identify=" + identify +"&pay=0"+"&page="+page;
                    info = new WebAccessTools(MyUnpayOrderListActivity.this).getWebContent(info);
                    try {
                        // If the body is not JSON with a status field, status keeps its previous
                        // value and the polling thread does not react.
                        status = new JSONObject(info).getString("status");
                        message = new JSONObject(info).getString("message");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // If "lists" is missing, productList is null: there is no data.
                        productList = new JSONObject(info)
                                .getJSONArray("lists");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        productList = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 没有取回内容（网络不通等）
                    status = "fail";
                }
            }
        });
        newThread.start(); // 线程启动
    }
    @Override
    public void onClick(View v) {
        Intent i ;
        switch (v.getId()){
            case R.id.back_to_homepage: {
                i = new Intent();
                i = i.setClass(MyUnpayOrderListActivity.this, DDTMainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("result", 0);
                i.putExtras(bundle);
                // Returns RESULT_OK with result 0 to the activity that started this one, then
                // closes.
                setResult(RESULT_OK, i);
                finish();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            Intent  intent = new Intent();
            // mData is indexed at position minus 2, so a click at position 2 opens the first row;
            // a position outside mData throws and the catch drops the click.
            intent.putExtra("orderId", mData.get(position - 2).get("orderid").toString());
            intent.putExtra("productprice", mData.get(position - 2).get("productprice").toString());
            intent.putExtra("flag", mData.get(position - 2).get("flag").toString());
            intent.putExtra("productnum", mData.get(position - 2).get("productnum").toString());

            intent.setClass(this ,
                    OrderConfirmationActivity.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * 读取登录信息并加载当前页的订单
     */
    private void onLoad() {

        // uid and identify default to empty strings when they are not stored, and are still sent
        // in the request.
        SharedPreferences sp = getSharedPreferences("DDT_username", MODE_PRIVATE);

        getProductList(sp.getString("uid", ""), sp.getString("identify", ""), page);

    }

    @Override
    public void onRefresh() {
        // Goes back to page 1 and sets flagFirst, so the response is handled by code 0, which
        // replaces all rows.
        page = 1 ;
        flagFirst = true ;
        onLoad();
        listView.stopLoadMore();
    }

    @Override
    public void onLoadMore() {
        // A full page fills the row count to a multiple of 21: with 21 rows 21 % 21 == 0 and page
        // 2 is requested, but with 15 rows 15 % 21 == 15 and the footer reports no more data.
        if(productAdapter.getCount()%21 == 0  && flagCanLoadMore){
            page  = page + 1 ;
            onLoad();
            listView.stopRefresh();
            flagCanLoadMore = false ;
        }
        else{
            // The footer is inflated fresh and not attached to the list, so its hint text change
            // is not shown; only the toast is visible.
            LinearLayout layout = (LinearLayout) LinearLayout.inflate(MyUnpayOrderListActivity.this, R.layout.xlistview_footer, null);
            View view1 = layout.findViewById(R.id.xlistview_footer_content);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            view1.setLayoutParams(lp);
            TextView textView = (TextView)view1.findViewById(R.id.xlistview_footer_hint_textview);
            textView.setText("没有更多了数据了！");
            Toast.makeText(MyUnpayOrderListActivity.this,"没有更多的数据了！",Toast.LENGTH_SHORT).show();
            listView.stopLoadMore();
        }
    }

    // 页面销毁后，轮询线程随之结束
    private volatile boolean destroyed = false;

    @Override
    protected void onDestroy() {
        // Lets the polling thread leave its loop on its next check.
        destroyed = true;
        super.onDestroy();
    }
}
