/*
 * Shows ZyCard reading cards one per list_item_zycard row, reusing recycled rows through a
 * ViewHolder stored in each row's tag; rows react to no taps and item ids are just positions.
 */
package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.model.ZyCard;

import java.util.List;

/**
 * List adapter for reading cards: each row shows the card's name, price and remark.
 */
public class CardListAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<ZyCard> listItems;

	/**
	 * The list is kept by reference, so the caller's later changes show up after
	 * notifyDataSetChanged.
	 */
	public CardListAdapter(Context context, List<ZyCard> data) {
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
			convertView = listContainer.inflate(R.layout.list_item_zycard, null);

			holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			holder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
			holder.remarkTextView = (TextView) convertView.findViewById(R.id.remarkTextView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ZyCard zyCard = listItems.get(position);
		holder.nameTextView.setText(zyCard.getCard_name());
		// The card's price string is shown unchanged with a fixed suffix appended, so a price of
		// "10" displays as "10" followed by that suffix.
		holder.priceTextView.setText(zyCard.getPrice() + "中邮币");
		holder.remarkTextView.setText(zyCard.getRemark());
		return convertView;
	}

	/**
	 * Holds the three text views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameTextView;
		TextView priceTextView;
		TextView remarkTextView;
	}
}
