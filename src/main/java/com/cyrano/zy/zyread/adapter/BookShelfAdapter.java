package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrano.zy.zyread.model.Magazine;

import org.json.JSONObject;

import java.util.List;

// SKELETON: to be written by its issue
public class BookShelfAdapter extends BaseAdapter {

	public BookShelfAdapter(Context context, String mode) {
	}

	public void refreshData(List<Magazine> list, JSONObject jsonObject) {
	}

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
