/*
 * Singleton gateway that turns a URL and a list of name-value pairs into a UTF-8 form-encoded POST
 * over HttpURLConnection and reads the whole body as UTF-8 text. getJSONObjectData and getStrData
 * share post and differ only in how they report failure: an error_msg object or null. rewriteUrl
 * runs inside post, so every request honours the server override. The class has no per-request
 * fields, so concurrent calls share no state.
 */
package com.cyrano.zy.zyread.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有网络请求的出口：以 UTF-8 表单 POST 参数，返回服务器的应答。
 * 
 * 设置了系统属性 zyread.server（例如 http://127.0.0.1:8123）时，每个地址的协议、主机和端口
 * 都换成它的，路径和查询串不变；未设置时地址保持原样。
 */
public class HttpConManager {

	private static final String TAG = "HttpConManager";

	/** 替换服务器地址的系统属性 */
	private static final String SERVER_PROPERTY = "zyread.server";

	/**
	 * Milliseconds: up to 10 s to connect and up to 20 s waiting on any single read of the body.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private static final int READ_TIMEOUT = 20000;

	private static final String CHARSET = "UTF-8";

	private static HttpConManager instance;

	private HttpConManager() {
	}

	/**
	 * Lazily creates the single instance; synchronized so two racing first calls cannot create
	 * two.
	 */
	public static synchronized HttpConManager GetIntance() {
		if (instance == null) {
			instance = new HttpConManager();
		}
		return instance;
	}

	/**
	 * POST 请求并把应答解析成 JSONObject。任何失败（连不上、HTTP 错误、不是 JSON）都返回
	 * 只含 "error_msg" 的 JSONObject，从不返回 null。
	 * 
	 */
	public JSONObject getJSONObjectData(String url, int type, List<NameValuePair> params) {
		String text;
		try {
			text = post(url, params);
		} catch (IOException e) {
			Log.w(TAG, url + " -> " + e);
			// A distinct message per failure kind lets callers show why the request failed:
			// connection or HTTP status, other runtime error, or a body that is not JSON.
			return errorJson("网络连接失败，请稍后重试");
		} catch (RuntimeException e) {
			// 例如地址写错，同样交给调用者一个 error_msg
			Log.w(TAG, url + " -> " + e);
			return errorJson("网络请求失败");
		}
		try {
			// trim drops surrounding whitespace such as a trailing newline. A body that is a JSON
			// array, not an object, also ends in the format error.
			return new JSONObject(text.trim());
		} catch (JSONException e) {
			Log.w(TAG, url + " -> not JSON: " + e.getMessage());
			return errorJson("服务器返回数据格式错误");
		}
	}

	/**
	 * POST 请求并返回应答的文本，失败时返回 null。
	 */
	public String getStrData(String url, List<NameValuePair> params) {
		try {
			return post(url, params);
		} catch (IOException e) {
			Log.w(TAG, url + " -> " + e);
			return null;
		} catch (RuntimeException e) {
			Log.w(TAG, url + " -> " + e);
			return null;
		}
	}

	private JSONObject errorJson(String msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("error_msg", msg);
		} catch (JSONException e) {
			// The key is a constant, so put cannot fail here; the wrap only satisfies the checked
			// exception.
			throw new RuntimeException(e);
		}
		return json;
	}

	/**
	 * 按系统属性 zyread.server 替换地址的协议、主机和端口。
	 */
	public static String rewriteUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		// A missing or blank property leaves every URL untouched.
		if (server == null || server.trim().length() == 0) {
			return url;
		}
		try {
			URL original = new URL(url);
			URL target = new URL(server.trim());
			// getFile keeps path and query but drops any fragment. For example, a URL with path
			// and query /api/x?k=1 becomes the property's protocol and authority followed by
			// /api/x?k=1. Any path inside the property value is ignored.
			return target.getProtocol() + "://" + target.getAuthority() + original.getFile();
		} catch (MalformedURLException e) {
			// When either URL is malformed, the original is returned and post opens it unchanged.
			Log.w(TAG, "cannot rewrite " + url + " with " + server);
			return url;
		}
	}

	private String post(String url, List<NameValuePair> params) throws IOException {
		// The body is encoded before connecting, so an encoding failure opens no connection.
		byte[] body = encodeParams(params).getBytes(CHARSET);
		HttpURLConnection conn = (HttpURLConnection) new URL(rewriteUrl(url)).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// getResponseCode sends the request and reads the status; any status outside 200 to
			// 299 becomes an IOException, so error pages are never read as data.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			try {
				return readText(in);
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, including the status exception and stream failures.
			conn.disconnect();
		}
	}

	private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), CHARSET));
				sb.append('=');
				// A null value yields just "name=". Names are encoded too, so a space becomes +
				// and & becomes %26.
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		}
		return sb.toString();
	}

	private String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Bytes are gathered in 4 KB reads and decoded once at the end, so a multi-byte UTF-8
		// character split across two reads still decodes correctly.
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		return new String(bytes.toByteArray(), CHARSET);
	}
}
