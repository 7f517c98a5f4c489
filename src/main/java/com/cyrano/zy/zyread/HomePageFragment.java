/*
 * Home tab that fetches the category list and shows it in a ListView, with a fixed "最新推荐" entry of
 * id -1 at the top. onActivityCreated creates the preferences and network service, builds the
 * views and adapter, and only then starts the request, so the adapter exists before the callback
 * fills its list in place. A progress dialog covers the load and is cancelled when the response
 * arrives and on destroy.
 */
package com.cyrano.zy.zyread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.adapter.ChannelListAdapter;
import com.cyrano.zy.zyread.adapter.IndexListAdapter;
import com.cyrano.zy.zyread.model.Category;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.GlobalUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	首页
 */
public class HomePageFragment extends GlobalFragment {
	SharedPreferences userinfo;
	private ListView listview;
	private List<Magazine> list;
	private NetService netService;
	private IndexListAdapter indexListAdapter;
	private ProgressDialog progressDialog;
	private ChannelListAdapter channelNameGridAdapter;
	private List<Category> menuList;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are looked up later, in onActivityCreated, once this layout is part of the
		// activity.
		return inflater.inflate(R.layout.activity_main_tab_index, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		userinfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		netService=new NetService(getActivity().getApplicationContext());
		// Order matters: initData shows the dialog and fills menuList, both of which initView
		// creates.
		initView();
		initHandler();
		initData();
		super.onActivityCreated(savedInstanceState);
	}

	private void initData(){
		progressDialog.show();
		netService.getCategory(new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				if(jsonResult!=null&&jsonResult.has("result")){
					// Cleared and refilled in place because channelNameGridAdapter keeps this same
					// list instance.
					menuList.clear();
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					try {
						// Added right after the clear, so after each successful load position 0
						// holds this entry and the server categories follow it.
						menuList.add(new Category("-1","最新推荐"));
						menuList.addAll(gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Category>>(){}.getType()));
						channelNameGridAdapter.notifyDataSetChanged();
					} catch (JsonSyntaxException e) {
						throw new RuntimeException();
					} catch (JSONException e) {
						throw new RuntimeException();
					}
					
				}
				// Runs whether or not the body had a "result" key.
				progressDialog.cancel();
			}
		});
	}

	private void initView(){
		progressDialog=new ProgressDialog(getActivity());
		progressDialog.setMessage("数据加载中...");
		list=new ArrayList<Magazine>();
		// Found through the activity, which works because the fragment's layout is already in its
		// view hierarchy by onActivityCreated.
		listview = (ListView) getActivity().findViewById(R.id.listview);
		menuList = new ArrayList<Category>();
		channelNameGridAdapter = new ChannelListAdapter(getActivity(), menuList);
		listview.setAdapter(channelNameGridAdapter);
	}

	private void initHandler(){
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	public void onBackPressed() {
		// Hands back handling to GlobalUtil with the host activity.
		GlobalUtil.back(getActivity());
	}
	@Override
	public void onDestroy() {
		System.gc();
		// Dismisses the dialog so it does not outlive the fragment.
		progressDialog.cancel();
		super.onDestroy();
	}
	
	
}
