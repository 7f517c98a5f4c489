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

	/** 连接失败时最多尝试的次数 */
	private int tryTimes;

	/** 开始请求前等待的毫秒数，0 为立即请求 */
	private int delay;

	private String key;

	private Handler handler;

	/**
	 * @param callBack 不在本线程里调用：界面由 handler 在主线程里刷新
	 */
	public CacheThread(Context context, String url, List<NameValuePair> params, int tryTimes, int delay, String key,
			CallBackInterface callBack, Handler handler) {
		super("CacheThread");
		this.context = context;
		this.url = url;
		this.params = params;
		this.tryTimes = tryTimes;
		this.delay = delay;
		this.key = key;
		this.handler = handler;
	}

	@Override
	public void run() {
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
		}
		JSONObject jsonObject = HttpConManager.GetIntance().getJSONObjectData(url, tryTimes, params);
		if (jsonObject.has("error_msg")) {
			Log.v("WEBREAD", "刷新缓存失败: " + jsonObject.optString("error_msg"));
			return;
		}
		String resultStr = jsonObject.toString();
		CacheService.getInstants(context.getApplicationContext()).cache(key, resultStr);
		if (handler != null) {
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("resultStr", resultStr);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
