/*
 * Fetches a URL's body as a UTF-8 string, or null on any exception. The one-argument form sends no
 * body, and the two-argument form writes params as a form-encoded POST body. Both the URL and
 * params pass through encode, which percent-escapes each byte outside a kept set.
 */
package com.ralvilor.dingdingtuan.internet;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//访问网络的工具类，以GET方式取回网页内容；密码、身份标识等参数以POST方式放在请求体里
public class WebAccessTools {

	public WebAccessTools(Context context) {
	}

	/**
	 * 取回url的内容（UTF-8），请求失败时返回null
	 */
	public String getWebContent(String url) {
		return getWebContent(url, null);
	}

	/**
	 * 把params（如 uid=1&identify=abc，写法同网址里的参数）放在POST请求体里发出，取回url的内容
	 */
	public String getWebContent(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encode(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Setting doOutput before writing the body makes HttpURLConnection send a POST, and
			// with null params the request stays a GET.
			if (params != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.getOutputStream().write(encode(params).getBytes("UTF-8"));
			}
			// getInputStream throws for an HTTP error status such as 404, so that case also
			// returns null.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 中文、空格等字符按UTF-8转成%XX，网址本身的字符及?、&、=、%、+保持原样
	private static String encode(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			// Masking with 0xff turns signed bytes into 0..255, so the byte -28 becomes 0xE4 and
			// is written as %E4.
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || "-._~:/?&=%+".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}
}
