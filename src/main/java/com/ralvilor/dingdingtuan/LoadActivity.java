/*
 * Shows a splash screen, marks the first launch in preferences, and checks the server for a newer
 * version before opening the main screen. upDate starts a worker thread that fetches the update
 * reply and stores its versionCode and download link in fields. A second thread polls every second
 * and posts message 0 to mhHandler once versionCode is non-null. The handler compares the server
 * version with the installed one, then either shows the update dialog or opens DDTMainActivity and
 * finishes. Both loops end once onDestroy sets destroyed.
 */
package com.ralvilor.dingdingtuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.ralvilor.dingdingtuan.internet.WebAccessTools;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadActivity extends Activity {

	private boolean[] flag = new boolean[1];
	
	Handler mhHandler;
	
	private String versionCode;
	
	protected String download;
	
	protected int loaclVersionCode;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
		
		setContentView(R.layout.load_activity);

		// 获得用户是否曾经使用过的信息，存放在“CitiGame.ini”中
		SharedPreferences setting = getSharedPreferences("CitiGame.ini", MODE_PRIVATE);
		// The default of true makes a missing key count as a first launch.
		Boolean user_first = setting.getBoolean("FIRST", true);
		
		
		if (user_first) {// 第一次
			flag[0] = true;
			// FIRST is written false at once, so this branch runs only until the preference file
			// is cleared.
			setting.edit().putBoolean("FIRST", false).commit();
			
			// On first launch the wifi-only image preference is seeded as true.
			SharedPreferences.Editor sharedata = getSharedPreferences("image_wifi_only_RadioButton", MODE_PRIVATE).edit();
			sharedata.putBoolean("image_wifi_only_RadioButton", true);
			sharedata.commit();
		}
		
		upDate();
		
		new Thread(){
			public void run() {
				super.run();
				// mhHandler is assigned only after this thread starts, so the one-second sleep
				// before the first check is what lets the field be set before it is used.
				while(!destroyed){
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// versionCode stays null until the upDate thread writes it, either from the
					// reply or as "0" on failure.
					if(versionCode != null){
						mhHandler.sendEmptyMessage(0);
					}
				}
			};
		}.start();
		
		mhHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					loaclVersionCode = getVerCode(LoadActivity.this);
					// The server value is parsed as a float and compared with the integer code,
					// for example "3" against installed 2 gives 3.0 > 2 and shows the dialog.
					float serverVersion = Float.parseFloat(versionCode);
					// Clearing the field stops the poller from posting message 0 again.
					versionCode = null;
					if(serverVersion > loaclVersionCode){
						//弹出提示信息
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoadActivity.this);			
						
						alertDialog.setMessage("发现新版本");
						// The dialog cannot be dismissed, so the user has to choose one of the two
						// buttons.
						alertDialog.setCancelable(false);
						
						alertDialog.setNegativeButton("下次", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(getBaseContext(),DDTMainActivity.class));
								finish();
							}
						});
						
						alertDialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The link comes from the download field of the update reply and
								// is opened in a browser.
								Uri uri = Uri.parse(download);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
								Toast.makeText(LoadActivity.this, "应用将通过浏览器下载，下载后请手动安装！", Toast.LENGTH_LONG).show();
								finish();
							}
						});
						alertDialog.show();
						
					}else{
						startActivity(new Intent(getBaseContext(),DDTMainActivity.class));
						finish();
					}
					break;

				default:
					break;
				}
			};
		};
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	private void upDate() {
		//检查更新
		
						
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					String url_str = "http://api.groupbuy.example/?r=default/getUpdate";
					
					String info = new WebAccessTools(LoadActivity.this).getWebContent(url_str);
					
					
					
					try {
						versionCode = new JSONObject(info).getString("versionCode");						
					}catch(JSONException e){
						e.printStackTrace();
						versionCode = "0";// 检查更新失败时当作没有新版本，直接进入主界面
					}
						
					try {
						// The reply is parsed a second time here, and download stays null if the
						// key is absent.
						download = new JSONObject(info).getString("download");						
					}catch(JSONException e){
						e.printStackTrace();
					}								
						
			}catch (Exception e){
				e.printStackTrace();
				versionCode = "0";// 检查更新失败时当作没有新版本，直接进入主界面
			}
		}
	}).start();		
	
	}
	/**
	* 获取当前客户端版本信息
	*/
	public static int getVerCode(Context context) {
		// -1 is returned when the package lookup fails.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					"com.ralvilor.dingdingtuan", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	} 

	// 页面销毁后，轮询线程随之结束
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		// destroyed is volatile, so the polling thread sees this write and leaves its loop.
		destroyed = true;
		super.onDestroy();
	}
}
