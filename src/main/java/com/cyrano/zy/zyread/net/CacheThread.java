/*
 * Runs one request on its own thread through HttpConManager. It then writes the response text into
 * CacheService under key and posts a Message whose data bundle carries it as "resultStr". It must
 * be started with start(), since run() does blocking network I/O. The handler's looper decides
 * which thread handles the message.
 */
package com.cyrano.zy.zyread.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyrano.zy.zyread.db.CacheService;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * 数据来自缓存时在后台重新请求：新的应答存进缓存，并以 "resultStr" 交给 handler 刷新界面。
 * 应答含 error_msg 时缓存和界面都不动。
 */
public class CacheThread extends Thread {

	private Context context;

	private String url;

	private List<NameValuePair> params;

	private int type;

	private String key;

	private Handler handler;

	/**
	 * @param callBack 不在本线程里调用：界面由 handler 在主线程里刷新
	 */
	public CacheThread(Context context, String url, List<NameValuePair> params, int type, int flag, String key,
			CallBackInterface callBack, Handler handler) {
		super("CacheThread");
		this.context = context;
		this.url = url;
		this.params = params;
		this.type = type;
		this.key = key;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Never null: every failure comes back as an object holding only error_msg, which the next
		// check catches.
		JSONObject jsonObject = HttpConManager.GetIntance().getJSONObjectData(url, type, params);
		if (jsonObject.has("error_msg")) {
			Log.v("WEBREAD", "刷新缓存失败: " + jsonObject.optString("error_msg"));
			return;
		}
		String resultStr = jsonObject.toString();
		// The cache is written before the message is sent, so the handler gets the same text the
		// cache now holds.
		CacheService.getInstants(context.getApplicationContext()).cache(key, resultStr);
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("resultStr", resultStr);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
