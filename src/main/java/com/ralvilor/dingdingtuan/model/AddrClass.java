/*
 * Holds the platform's shared server base address as one mutable static string.
 */
package com.ralvilor.dingdingtuan.model;

//这是一个公用类，其中存放平台的公用参数
public class AddrClass {
	public static String url = "http://api.shop-demo.example/";
}
