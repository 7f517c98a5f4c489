/*
 * Builds a query string from a map, URL-encoding each key and each value as UTF-8.
 */
package com.cyrano.zy.zyread.zfbwap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 支付宝 wap 请求参数的拼接。
 */
public class ParameterUtil {

	/**
	 * 按 map 的遍历顺序拼成 "k=v&k=v"，键和值都以 UTF-8 做 URL 编码。
	 */
	public static String mapToUrl(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The separator goes only between pairs, so an empty map gives an empty string; pair
			// order is the map's own iteration order.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			sb.append('=');
			sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
