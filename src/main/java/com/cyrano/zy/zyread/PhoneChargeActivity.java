/*
 * Loads the carrier's price options once in onCreate and shows them through ZybListAdapter.
 * initView must run before initData because the request callback notifies the adapter that
 * initView created.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.adapter.ZybListAdapter;
import com.cyrano.zy.zyread.model.ZyCoin;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the SMS recharge options of the carrier in the "type" extra and opens
 * InputPhoneNumActivity with the tapped option's cmd and number.
 */
public class PhoneChargeActivity extends Activity {
	private ListView zybListView;
	private ZybListAdapter adapter;
	private NetService netService;
	private String type;
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * The adapter wraps this same list instance, so it is filled with addAll.
	 */
	List<ZyCoin> zyCoinList = new ArrayList<ZyCoin>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonecharge);
		netService = new NetService(this);
		// Passed unchanged both to the price request and to the next screen; it is null if the
		// caller sent no "type".
		type = getIntent().getStringExtra("type");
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
		netService.getPhonePayCashType(type, new CallBackInterface() {

			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				if (jsonResult != null && jsonResult.has("result")) {
					try {
						// addAll appends to the list the adapter already holds; this runs once per
						// onCreate, so nothing is duplicated. An answer without "result" leaves
						// the list empty.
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
				// The list has no header, so the tapped position indexes zyCoinList directly.
				ZyCoin zyCoin = zyCoinList.get(position);
				Intent intent = new Intent();
				intent.setClass(PhoneChargeActivity.this, InputPhoneNumActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("cmd", zyCoin.getCmd());
				intent.putExtra("number", zyCoin.getNumber());
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
