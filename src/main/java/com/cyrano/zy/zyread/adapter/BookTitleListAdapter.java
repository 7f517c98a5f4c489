/*
 * Binds the caller's list of collected Article objects to recycled rows. A successful delete
 * removes the Article from that same list and calls notifyDataSetChanged, so getCount and getView
 * use the shorter list on the next layout. Each tap handler captures the Article bound at that
 * moment. Because of that, a row deleted earlier cannot shift which article a later tap opens or
 * deletes.
 */
package com.cyrano.zy.zyread.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.zy.zyread.ArticleActivity;
import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.model.Article;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter for the collected articles: each row shows the subject over its magazine and
 * issue, a tap opens the article, and the delete control removes the favourite on the server and
 * then drops the row.
 */
public class BookTitleListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<Article> listItems;
	private NetService netService;
	/**
	 * The "userid" entry of this preferences file identifies the user on delete requests; it is
	 * sent as an empty string when the entry is absent.
	 */
	private SharedPreferences userinfo;

	/**
	 * The list is kept by reference; a delete removes from it.
	 */
	public BookTitleListAdapter(Context context, List<Article> list, JSONObject jsonObject) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = list;
		netService = new NetService(context);
		userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when a delete removes an earlier row.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.list_item_booktitle, null);
			holder.title_view = (TextView) convertView.findViewById(R.id.book_title);
			holder.remark_view = (TextView) convertView.findViewById(R.id.book_remark);
			holder.del_view = convertView.findViewById(R.id.article_del_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows are recycled, so the texts and listeners are set again on each bind.
		final Article a = listItems.get(position);
		holder.title_view.setText(a.getSubject());
		holder.remark_view.setText(a.getMagazinename() + " " + a.getSourcenum());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openArticle(a);
			}
		});
		holder.del_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(a);
			}
		});
		return convertView;
	}

	/**
	 * Opens ArticleActivity as the cover does, with "articles" (the pages) and "position" (the
	 * first page shown): here the one collected article.
	 */
	private void openArticle(Article a) {
		ArrayList<Article> articles = new ArrayList<Article>();
		articles.add(a);
		Intent intent = new Intent();
		intent.putExtra("articles", articles);
		intent.putExtra("position", 0);
		intent.setClass(context, ArticleActivity.class);
		// The transition override that follows casts context to Activity, so the context given to
		// the constructor must be an Activity.
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * A failed request leaves the row; NetService has already shown the server's message.
	 */
	private void delete(final Article a) {
		netService.delCollectArticle(a.getFavorite_id(), userinfo.getString("userid", ""), new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				// Article defines no equals, so remove matches this exact object. Other rows with
				// equal fields stay.
				if (jsonResult != null) {
					listItems.remove(a);
					notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView title_view;
		TextView remark_view;
		View del_view;
	}
}
