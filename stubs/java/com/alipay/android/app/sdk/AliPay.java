/*
 * Stand-in for the Alipay payment SDK, a billing service that is not rebuilt here. pay() takes
 * no money and always answers that the order is unpaid.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		return "unpaid";
	}
}
