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

	private static final int CONNECT_TIMEOUT = 10000;

	private static final int READ_TIMEOUT = 20000;

	private static final String CHARSET = "UTF-8";

	private static HttpConManager instance;

	private HttpConManager() {
	}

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
	 * @param url 请求地址
	 * @param tryTimes 连接失败时最多尝试的次数（小于 1 时按 1 次）；只重试连不上的情况，
	 *            已发出的请求不会重发
	 * @param params 表单参数
	 */
	public JSONObject getJSONObjectData(String url, int tryTimes, List<NameValuePair> params) {
		String text;
		try {
			text = post(url, params, Math.max(1, tryTimes));
		} catch (HttpStatusException e) {
			Log.w(TAG, url + " -> HTTP " + e.code);
			return errorJson("服务器错误(" + e.code + ")，请稍后重试");
		} catch (IOException e) {
			Log.w(TAG, url + " -> " + e);
			return errorJson("网络连接失败，请稍后重试");
		} catch (RuntimeException e) {
			// 例如地址写错，同样交给调用者一个 error_msg
			Log.w(TAG, url + " -> " + e);
			return errorJson("网络请求失败");
		}
		try {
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
			return post(url, params, 1);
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
			throw new RuntimeException(e);
		}
		return json;
	}

	/**
	 * 按系统属性 zyread.server 替换地址的协议、主机和端口。
	 */
	static String rewriteUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.trim().length() == 0) {
			return url;
		}
		try {
			URL original = new URL(url);
			URL target = new URL(server.trim());
			return target.getProtocol() + "://" + target.getAuthority() + original.getFile();
		} catch (MalformedURLException e) {
			Log.w(TAG, "cannot rewrite " + url + " with " + server);
			return url;
		}
	}

	private String post(String url, List<NameValuePair> params, int tryTimes) throws IOException {
		String realUrl = rewriteUrl(url);
		byte[] body = encodeParams(params).getBytes(CHARSET);
		IOException lastError = null;
		for (int i = 0; i < tryTimes; i++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(realUrl).openConnection();
			try {
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				conn.setFixedLengthStreamingMode(body.length);
				try {
					conn.connect();
				} catch (IOException e) {
					// 连不上时可以再试，请求还没有发出
					lastError = e;
					continue;
				}
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
					out.flush();
				} finally {
					out.close();
				}
				int code = conn.getResponseCode();
				if (code < 200 || code >= 300) {
					throw new HttpStatusException(code);
				}
				InputStream in = conn.getInputStream();
				try {
					return readText(in, charsetOf(conn.getContentType()));
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		}
		throw lastError != null ? lastError : new IOException("no attempt made");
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
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		}
		return sb.toString();
	}

	private String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					String cs = part.substring("charset=".length()).trim().replace("\"", "");
					if (cs.length() > 0) {
						return cs;
					}
				}
			}
		}
		return CHARSET;
	}

	private String readText(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		try {
			return new String(bytes.toByteArray(), charset);
		} catch (Exception e) {
			// 不认识的字符集按 UTF-8 读
			return new String(bytes.toByteArray(), CHARSET);
		}
	}

	/** 服务器应答了非 2xx 的状态码 */
	private static class HttpStatusException extends IOException {
		private static final long serialVersionUID = 1L;

		final int code;

		HttpStatusException(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}
}
