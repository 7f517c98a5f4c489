/*
 * Payment is a chain of three requests, each started inside the previous callback so their order
 * is fixed: getOrderInfo returns a ZfbBean, getToken sends it to the gateway, and getRequestToken
 * pulls the token out of the answer. openPayPage then builds a signed query string for the gateway
 * and hands the URL to the browser, while this activity stays open. An order answer without
 * "result" shows "创建订单失败"; an answer without a token shows "获取支付信息失败".
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.adapter.ZybListAdapter;
import com.cyrano.zy.zyread.model.ZfbBean;
import com.cyrano.zy.zyread.model.ZyCoin;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.HttpConManager;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.net.ZfbCallBackInterface;
import com.cyrano.zy.zyread.utils.ToastUtil;
import com.cyrano.zy.zyread.zfbwap.ParameterUtil;
import com.cyrano.zy.zyread.zfbwap.Rsa;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the recharge amounts. A tap creates an order (with the "charge_type" extra, "RSA" or
 * "MD5"), asks the Alipay wap gateway for a request token and opens the gateway's pay page for that
 * token in the browser.
 */
public class ZfbChargeActivity extends Activity {
	private static final String GATEWAY = "http://wappaygw.alipay.com/service/rest.htm?";
	private ListView zybListView;
	private ZybListAdapter adapter;
	private NetService netService;
	private SharedPreferences userinfo;
	/**
	 * Passed unchanged to getOrderInfo for each order.
	 */
	private String charge_type;
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * The adapter wraps this same list instance, so it is filled with addAll.
	 */
	List<ZyCoin> zyCoinList = new ArrayList<ZyCoin>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zfbcharge);
		netService = new NetService(this);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		charge_type = getIntent().getStringExtra("charge_type");
		initView();
		initData();
		initHandler();
	}

	private void initView() {
		zybListView = (ListView) findViewById(R.id.zybListView);
		adapter = new ZybListAdapter(this, zyCoinList);
		zybListView.setAdapter(adapter);
	}

	private void initData() {
		netService.getPayCashType(new CallBackInterface() {

			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				if (jsonResult != null && jsonResult.has("result")) {
					try {
						zyCoinList.addAll(gson.fromJson(jsonResult.getString("result"), new TypeToken<List<ZyCoin>>(){}.getType()));
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void initHandler() {
		zybListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sends the cash of the tapped row; the userid pref defaults to "" when missing.
				netService.getOrderInfo(userinfo.getString("userid", ""), zyCoinList.get(position).getCash(), charge_type, new CallBackInterface() {

					@Override
					public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
						if (jsonResult != null && jsonResult.has("result")) {
							final ZfbBean zfbBean;
							try {
								zfbBean = gson.fromJson(jsonResult.getString("result"), ZfbBean.class);
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}
							netService.getToken(zfbBean, new ZfbCallBackInterface() {

								@Override
								public void onSuccess(String result) {
									String token = getRequestToken(result);
									if (token != null) {
										openPayPage(token, zfbBean);
									} else {
										ToastUtil.showMessage(ZfbChargeActivity.this, "获取支付信息失败", Toast.LENGTH_SHORT);
									}
								}
							});
						} else {
							ToastUtil.showMessage(ZfbChargeActivity.this, "创建订单失败", Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	/**
	 * Takes the request_token out of the gateway's answer, a form-style text such as
	 * "res_data=<direct_trade_create_res><request_token>...</request_token></direct_trade_create_res>".
	 * Returns null when the answer has none.
	 */
	private String getRequestToken(String result) {
		if (result == null) {
			return null;
		}
		try {
			// The answer is decoded first because the tags arrive percent-encoded;
			// "%3Crequest_token%3E" only becomes "<request_token>" after this call.
			result = URLDecoder.decode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		int start = result.indexOf("<request_token>");
		int end = result.indexOf("</request_token>");
		// end < start also covers a missing closing tag (end is -1) and a closing tag that comes
		// before the opening one.
		if (start < 0 || end < start) {
			return null;
		}
		// The opening tag is 15 characters long, so if it starts at index 10 the token runs from
		// index 25 up to end.
		return result.substring(start + "<request_token>".length(), end);
	}

	/**
	 * Opens the gateway's pay page (alipay.wap.auth.authAndExecute) for the token in the browser.
	 */
	private void openPayPage(String token, ZfbBean zfbBean) {
		Map<String, String> requestParams = new HashMap<String, String>();
		// The token goes both inside the auth_and_execute_req element and as its own parameter.
		requestParams.put("req_data", "<auth_and_execute_req><request_token>" + token + "</request_token></auth_and_execute_req>");
		requestParams.put("request_token", token);
		requestParams.putAll(netService.prepareCommonParams(zfbBean.getReturn_url()));
		// service is put after putAll, so it overrides any service value the common params carry.
		requestParams.put("service", "alipay.wap.auth.authAndExecute");
		// The signature is computed once every other key is in the map, so it covers them all, and
		// it is added last.
		requestParams.put("sign", new Rsa().sign(requestParams, "MD5", "YOUR_MD5_KEY"));
		String url;
		try {
			// GATEWAY already ends in "?", so the encoded pairs from mapToUrl can be appended
			// directly.
			url = GATEWAY + ParameterUtil.mapToUrl(requestParams);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// The URL passes through HttpConManager.rewriteUrl before parsing, and ACTION_VIEW opens
		// it in whatever app handles web links.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HttpConManager.rewriteUrl(url)));
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
