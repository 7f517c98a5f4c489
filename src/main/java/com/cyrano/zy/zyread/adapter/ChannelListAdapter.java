/*
 * Each category row holds a non-scrolling GridView whose BookGridAdapter shows the magazines kept
 * for that category in the magazines map. The first bind of a class_id starts loadMagazines. Its
 * callback replaces the placeholder list and calls notifyDataSetChanged, which rebinds the rows.
 * The rebind gives the grid a new BookGridAdapter over the loaded list and resizes it through
 * setGridViewHeight. A cover tap goes to openMagazine, which reports the click and recent reading
 * to the server and opens BookCoverActivity.
 */
package com.cyrano.zy.zyread.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.BookCoverActivity;
import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.model.Category;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页频道列表：每行是一个分类的名称和它的杂志（封面和名称）表格。"-1" 最新推荐取首页推荐杂志，
 * 其余分类按 class_id 取该分类的杂志。每个分类只在第一次显示时请求一次。
 */
public class ChannelListAdapter extends BaseAdapter {
	// 与 grid_item_channel 中 gridView 的 numColumns 一致
	private static final int COLUMNS = 3;
	private Context context;
	private LayoutInflater listContainer;
	private List<Category> listItems;
	private NetService netService;
	private SharedPreferences userinfo;
	// 每个分类的杂志，以 class_id 为键
	private Map<String, List<Magazine>> magazines = new HashMap<String, List<Magazine>>();

	public ChannelListAdapter(Context context, List<Category> list) {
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
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.grid_item_channel, null);
			holder.channel_name = (TextView) convertView.findViewById(R.id.channel_name);
			holder.gridView = (GridView) convertView.findViewById(R.id.gridView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Category category = listItems.get(position);
		holder.channel_name.setText(category.getClass_name());
		// This checks for the key, not for an empty list, so an empty placeholder from a pending
		// or finished request never starts a second request.
		if (!magazines.containsKey(category.getClass_id())) {
			loadMagazines(category.getClass_id());
		}
		// The final list is captured by the click listener, so a tap indexes the same list the
		// grid was built from. After a load the map holds a new list, and the next bind builds a
		// new adapter and listener over it.
		final List<Magazine> list = magazines.get(category.getClass_id());
		holder.gridView.setAdapter(new BookGridAdapter(list));
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMagazine(list.get(position));
			}
		});
		// Height is reset on every bind because the count goes from 0 to the loaded size once the
		// request completes.
		setGridViewHeight(holder.gridView, list.size());
		return convertView;
	}

	/**
	 * 列表项里的表格不滚动，高度按行数撑开，才能显示该分类的全部杂志。
	 */
	private void setGridViewHeight(GridView gridView, int count) {
		// Ceiling division: 7 magazines in 3 columns gives (7 + 2) / 3 = 3 rows, while 0 magazines
		// gives 0 rows and a height of 0.
		int rows = (count + COLUMNS - 1) / COLUMNS;
		int height = 0;
		if (rows > 0) {
			// Only a freshly inflated first cell is measured, and its height is multiplied by the
			// row count, so every cell is taken to be that tall; the UNSPECIFIED specs let it
			// report its natural size.
			View item = gridView.getAdapter().getView(0, null, gridView);
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = item.getMeasuredHeight() * rows;
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = height;
		gridView.setLayoutParams(params);
	}

	/**
	 * 先放一个空列表，请求期间不重复请求；取到后换成结果并刷新。请求失败时该分类保持为空。
	 */
	private void loadMagazines(final String classId) {
		magazines.put(classId, new ArrayList<Magazine>());
		CallBackInterface callBack = new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				// Only a response carrying a "result" field can replace the placeholder; a Gson or
				// JSON parse error is printed and also leaves the empty list.
				if (jsonResult != null && jsonResult.has("result")) {
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					try {
						// getString hands the "result" field to Gson as JSON text. The anonymous
						// TypeToken subclass keeps the List<Magazine> element type that erasure
						// would otherwise lose.
						List<Magazine> list = gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Magazine>>() {
						}.getType());
						magazines.put(classId, list);
						notifyDataSetChanged();
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// The "-1" category is fetched for the stored user id; every other category is fetched by
		// its class_id.
		if (classId.equals("-1")) {
			netService.getTopics(userinfo.getString("userid", ""), callBack);
		} else {
			netService.getMagazineByCategoryId(classId, callBack);
		}
	}

	/**
	 * 与搜索结果的点击相同：记点击数和最近阅读，再打开杂志封面。
	 */
	private void openMagazine(Magazine m) {
		Intent intent = new Intent();
		// BookCoverActivity receives the issue id, magazine id, issue number and category id as
		// string extras.
		intent.putExtra("magazineid", m.getMagitemid());
		intent.putExtra("catalogid", m.getCatalogid());
		intent.putExtra("sourcenum", m.getSourcenum());
		intent.putExtra("catid", m.getCatid());
		intent.setClass(context, BookCoverActivity.class);
		// Both report requests are fired without waiting. Their callbacks only log, so the cover
		// opens whatever they return.
		netService.addMagazineClick(Integer.parseInt(m.getMagitemid()), new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				Log.v("WEBREAD", "杂志点击");
			}
		});
		netService.readedArticle(userinfo.getString("userid", ""), m.getMagitemid(), m.getMagazinename(), m.getSourcenum(), m.getImage(), m.getCatalogid(), m.getCatid(), new CallBackInterface() {
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
				Log.v("WEBREAD", "杂志到最新阅读");
			}
		});
		// The transition override that follows casts context, so it must be an Activity.
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	static class ViewHolder {
		TextView channel_name;
		GridView gridView;
	}

	/**
	 * 一个分类的杂志：封面和名称。
	 */
	private class BookGridAdapter extends BaseAdapter {
		/**
		 * Refers to the list from the magazines map itself, so the grid's count is that list's
		 * size.
		 */
		private List<Magazine> books;

		BookGridAdapter(List<Magazine> books) {
			this.books = books;
		}

		public int getCount() {
			return books.size();
		}

		public Object getItem(int position) {
			return books.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final BookHolder holder;
			if (convertView == null) {
				holder = new BookHolder();
				convertView = listContainer.inflate(R.layout.grid_item_index_book, null);
				holder.cover_view = (AsyncImageView) convertView.findViewById(R.id.cover);
				holder.name_view = (TextView) convertView.findViewById(R.id.book_name_view);
				convertView.setTag(holder);
			} else {
				holder = (BookHolder) convertView.getTag();
			}
			Magazine m = books.get(position);
			holder.name_view.setText(m.getMagazinename());
			// Setting the URL on every bind replaces the cover shown by a recycled cell.
			holder.cover_view.setUrl(m.getImage());
			return convertView;
		}
	}

	/**
	 * Caches the cover and name views of a grid cell for reuse.
	 */
	static class BookHolder {
		AsyncImageView cover_view;
		TextView name_view;
	}
}
