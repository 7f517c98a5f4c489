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

import com.cyrano.zy.zyread.BookCoverActivity;
import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid adapter for the shelf's magazine tabs: each cell shows a cover and the magazine's name,
 * and a tap opens that cover. The mode tells the tab: "0" recently read, "1" subscribed,
 * "2" collected. Only "1" and "2" show the delete control, which removes the subscription or the
 * favourite on the server and then drops the cell.
 */
public class BookShelfAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private List<Magazine> listItems;
	private String mode;
	private NetService netService;
	private SharedPreferences userinfo;

	/**
	 * The grid starts empty; refreshData hands it the list once the request answers.
	 */
	public BookShelfAdapter(Context context, String mode) {
		this.context = context;
		this.mode = mode;
		listContainer = LayoutInflater.from(context);
		listItems = new ArrayList<Magazine>();
		netService = new NetService(context);
		userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/**
	 * The list is kept by reference; a delete removes from it.
	 */
	public void refreshData(List<Magazine> list, JSONObject jsonObject) {
		this.listItems = list;
		notifyDataSetChanged();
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
			convertView = listContainer.inflate(R.layout.grid_item_book, null);
			holder.cover_view = (AsyncImageView) convertView.findViewById(R.id.imageView);
			holder.name_view = (TextView) convertView.findViewById(R.id.magazine_name);
			holder.del_view = convertView.findViewById(R.id.delImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cells are recycled, so every field and listener is set again on each bind.
		final Magazine m = listItems.get(position);
		holder.name_view.setText(m.getMagazinename());
		holder.cover_view.setUrl(m.getImage());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("magazineid", m.getMagitemid());
				intent.putExtra("catalogid", m.getCatalogid());
				intent.putExtra("sourcenum", m.getSourcenum());
				intent.putExtra("catid", m.getCatid());
				intent.setClass(context, BookCoverActivity.class);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		if (mode.equals("0")) {
			holder.del_view.setVisibility(View.GONE);
		} else {
			holder.del_view.setVisibility(View.VISIBLE);
			holder.del_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(m);
				}
			});
		}
		return convertView;
	}

	/**
	 * Subscriptions are deleted by their subcribe_id and the title's catalogid, favourites by their
	 * favorite_id and the magitemid. A failed request leaves the cell; NetService has
	 * already shown the server's message.
	 */
	private void delete(final Magazine m) {
		CallBackInterface callBack = new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				if (jsonResult != null) {
					listItems.remove(m);
					notifyDataSetChanged();
				}
			}
		};
		if (mode.equals("1")) {
			netService.delSubScribeMagazine(userinfo.getString("userid", ""), m.getSubcribe_id(), m.getCatalogid(), callBack);
		} else {
			netService.delCollectMagazine(userinfo.getString("userid", ""), m.getFavorite_id(), m.getMagitemid(), callBack);
		}
	}

	static class ViewHolder {
		AsyncImageView cover_view;
		TextView name_view;
		View del_view;
	}
}
