/*
 * Shows one ticket's number, password, expiry date and product name from the Intent extras, then
 * fetches the ticket's QR code picture. onCreate starts getTicket, which requests the ticket code
 * on a worker thread and stores status, qrcode and message in fields. A second thread sleeps in
 * 2-second steps until status is set, then checks it once. On success it posts 0, which shows the
 * qrcode URL through ImageLoader; on error it posts 1, which opens LoginActivity.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralvilor.dingdingtuan.internet.WebAccessTools;
import com.ralvilor.dingdingtuan.model.AddrClass;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTicketDetailAcitivity extends Activity implements View.OnClickListener{

    ImageView myTicketImageView;
    DisplayImageOptions options;
    protected ProgressDialog progressDialog;
    protected JSONArray productList;
    /**
     * Starts empty, so if a successful response has no qrcode key, displayImage receives an empty
     * URI and the options show the default picture.
     */
    protected String qrcode = "";
    protected String message;
    /**
     * Stays null until the response sets it; the waiting thread in onCreate relies on that null.
     */
    protected String status;
    String url;
    private Handler mHandler;
    ImageLoader imageLoader=ImageLoader.getInstance();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题显示
		super.setContentView(R.layout.ticket_detail_activity);
		
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image)
				.cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(0))
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);
		myTicketImageView = (ImageView) findViewById(R.id.erweima_webview);
		
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        // The user can dismiss the dialog with the back key; the fetch and the waiting thread keep
        // running.
        progressDialog.setCancelable(true);
        
        Intent intent = getIntent();//用来获取上一个页面传递过来的数据
        
        TextView number_textview=(TextView) findViewById(R.id.number);
        number_textview.setText("券号："+intent.getStringExtra("number"));
        TextView password_textview=(TextView) findViewById(R.id.password);
        password_textview.setText("密码："+intent.getStringExtra("password"));
        TextView periodate_textview=(TextView) findViewById(R.id.time_left);
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd ");
        String time;
        // perioddate is a count of seconds, multiplied by 1000 to give milliseconds; a missing or
        // non-numeric extra makes parseLong throw, and onCreate fails.
        time=simpleDateFormat.format(Long.parseLong(intent.getStringExtra("perioddate"))*1000);
        periodate_textview.setText("有效期到："+time);
        TextView name_textview=(TextView) findViewById(R.id.name);
        name_textview.setText("产品："+intent.getStringExtra("flag"));
        
		Button button=(Button) findViewById(R.id.back_to_homepage);
		button.setOnClickListener(this);
		
        SharedPreferences sharedPreferences=getSharedPreferences("DDT_username", MODE_PRIVATE);
        // The request starts before mHandler is assigned; only the waiting thread uses mHandler,
        // and it starts after the handler exists.
        getTicket(sharedPreferences.getString("uid", ""),sharedPreferences.getString("identify", ""),intent.getStringExtra("ticketid"));
        
        progressDialog.show();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					
					progressDialog.dismiss();
					// url keeps the address of the code that was displayed.
					url = qrcode;
					status = "";
					imageLoader.displayImage(qrcode, myTicketImageView,options);
					break;
				
				case 1:
					startActivity(new Intent(MyTicketDetailAcitivity.this,
							LoginActivity.class));
					progressDialog.dismiss();
					status = "";
					break;
				case 2:
					progressDialog.dismiss();
					break;
				}
			}
		};
		
		// 每两秒检查一次请求状态，直到有了结果
		new Thread(new Runnable() {

			// Status is checked every 2 seconds until the response has set it, or the screen is
			// destroyed; the dialog can also be cancelled, as setCancelable(true) allows.
			public void run() {
				while (status == null && !destroyed) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				try {
					// After the screen is destroyed without a response, status is still null.
					// equals then throws and is caught below, so no message is sent.
					if (status.equals("success")) {

						Message message = new Message();
						message.what = 0;
						mHandler.sendMessage(message);
						status = "";
					} else if (status.equals("error")) {
						Message message = new Message();
						message.what = 1;
						mHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
    @Override
    public void onClick(View v) {
    
        switch (v.getId()) {
            case R.id.back_to_homepage:
            	this.finish();
                break;
            default:
                break;
        }
    
    }
    
    
    public void getTicket(final String uid, final String identify, final String ticketid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Builds the request on AddrClass.url with the user/ticketCode route; the
					// ticketid extra selects the ticket.
					String info = AddrClass.url
							+ "?r=user/ticketCode&uid=" + uid
							+ "&identify=" + identify + "&ticketid=" + ticketid;
					WebAccessTools webAccessTools = new WebAccessTools(
							MyTicketDetailAcitivity.this);
					info = webAccessTools.getWebContent(info);

					try {
						JSONObject obj = new JSONObject(info);
						// status is parsed in its own try block, so a missing qrcode or message
						// below cannot stop status from being set.
						status = obj.getString("status");
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						JSONObject obj = new JSONObject(info);
						// If qrcode is missing, the catch leaves qrcode at its previous value and
						// message unread.
						qrcode = obj.getString("qrcode");
						message = obj.getString("message");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
