/*
 * Groups the ImageView and six TextViews that show one product's picture, title, description,
 * distance, buyer count and prices.
 */
package com.ralvilor.dingdingtuan.model;

import android.widget.ImageView;
import android.widget.TextView;

public class ProductInfo {
	public ImageView productImage;// 图片
	public TextView productTitle, productDescriptionInfo, distance,
			theNumberHasBeenPurchased, theOriginalPrice, currentPrice;// 标题//描述//距离//购买人数//原价格//现价格
}
