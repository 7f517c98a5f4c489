/*
 * Displays Comment objects as list_item_comment rows, filling views held in a ViewHolder that
 * rides in each row's tag so recycled rows skip the lookups; the list is held by reference, so the
 * caller's changes show after notifyDataSetChanged.
 */
package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.model.Comment;

import java.util.List;

/**
 * List adapter for comments: each row shows the commenter, date, text and rank.
 */
public class CommentAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Comment> listItems;

	public CommentAdapter(Context context, List<Comment> data) {
		listContainer = LayoutInflater.from(context);
		this.listItems = data;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.list_item_comment, null);

			holder.user = (TextView) convertView.findViewById(R.id.user);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.point = (TextView) convertView.findViewById(R.id.point);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Comment comment = listItems.get(position);
		holder.user.setText(comment.getUser_name());
		holder.date.setText(comment.getAdd_time());
		holder.content.setText(comment.getContent());
		// The rank is shown as received after a fixed label, so a rank of "4" appears right after
		// that label.
		holder.point.setText("评分:" + comment.getComment_rank());
		return convertView;
	}

	/**
	 * Holds the four text views of a comment row.
	 */
	static class ViewHolder {
		TextView user;
		TextView date;
		TextView content;
		TextView point;
	}
}
