package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrano.zy.zyread.model.Comment;

import java.util.List;

// SKELETON: to be written by its issue
public class CommentAdapter extends BaseAdapter {

	public CommentAdapter(Context context, List<Comment> list) {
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
