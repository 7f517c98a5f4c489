package com.cyrano.zy.zyread.net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络请求回调。请求失败或服务器返回 error_msg 时 jsonResult 为 null。
 */
public interface CallBackInterface {

	/**
	 * @param responseType 请求类型，NetService 总是传 0
	 * @param jsonResult 服务器返回的整个 JSON 对象（其中 "result" 为数据），失败时为 null
	 * @param jsonArray 附加数据，目前总是 null
	 */
	public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray);
}
