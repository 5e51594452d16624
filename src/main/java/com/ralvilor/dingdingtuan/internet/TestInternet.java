/*
 * Reports whether the device has an active mobile or Wi-Fi connection, using the system
 * ConnectivityManager available to this Activity.
 */
package com.ralvilor.dingdingtuan.internet;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//检测手机网络状态的工具类
public class TestInternet extends Activity{

	public boolean TestInternet(){
		ConnectivityManager conMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo.State mobile = null;
		try {
			//判断是否连接移动网络
			 mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();  
		} catch (Exception e) {
			e.printStackTrace();
			// If the mobile lookup throws, its state counts as UNKNOWN, which is not treated as
			// connected.
			mobile = NetworkInfo.State.UNKNOWN;
		}
		//判断是否连接WiFi网络
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
		// True when either network's state name is CONNECTED.
		if(mobile.toString().equals("CONNECTED") || wifi.toString().equals("CONNECTED")){  
	    
	        return true;  
	}
		return false;
}
	
}
