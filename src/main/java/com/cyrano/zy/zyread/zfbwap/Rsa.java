/*
 * Signature helper whose one method computes a lowercase MD5 hex string. It only reads params, and
 * because names are sorted first, the same entries give the same output whatever the map's
 * iteration order.
 */
package com.cyrano.zy.zyread.zfbwap;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 支付宝 wap 请求的签名。
 */
public class Rsa {

	/**
	 * 参数按名字排序后拼成 "k=v&k=v"（跳过 sign），末尾接上 key，取 UTF-8 的 MD5，返回小写十六进制。
	 */
	public String sign(Map<String, String> params, String signType, String key) {
		List<String> names = new ArrayList<String>(params.keySet());
		Collections.sort(names);
		StringBuilder content = new StringBuilder();
		for (String name : names) {
			if ("sign".equals(name)) {
				continue;
			}
			if (content.length() > 0) {
				content.append('&');
			}
			content.append(name).append('=').append(params.get(name));
		}
		// The key follows the last value with no separator: {b=2, a=1, sign=x} with key K signs
		// the text "a=1&b=2K".
		content.append(key);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The & 0xf drops the sign extension of the shifted byte, so the byte 0xff prints
				// as "ff"; the 16 digest bytes give 32 characters.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
