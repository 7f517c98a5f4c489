/*
 * Binds a list of ZyCoin objects to list_item_zycoin rows. Each row shows the coin's cash value
 * twice: once followed by a currency label, and once after a "¥" prefix.
 */
package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.db.CacheService;
import com.cyrano.zy.zyread.model.ZyCoin;
import com.cyrano.zy.zyread.net.NetService;

import greendroid.image.ImageProcessor;

import java.util.List;

public class ZybListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater listContainer;
    private List<ZyCoin> listItems;
    private NetService netService;
    private SharedPreferences userinfo;
    private CacheService cacheService;

    private ImageProcessor mImageProcessor;

    /**
     * Keeps the caller's list by reference; only the inflater and list are used when binding rows.
     */
    public ZybListAdapter(Context context, List<ZyCoin> data) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        this.listItems = data;
        netService = new NetService(context);
        userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    /**
     * One row per ZyCoin in the caller's list.
     */
    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * A recycled row reuses its ViewHolder tag, while a new row inflates the layout and looks up
     * both text views once.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = listContainer.inflate(R.layout.list_item_zycoin, null);

            holder.zybRemark = (TextView) convertView.findViewById(R.id.zybRemark);
            holder.ymbRemark = (TextView) convertView.findViewById(R.id.ymbRemark);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ZyCoin zyCoin = listItems.get(position);
        // A cash value of "30", for example, shows as "30中邮币" in one view and "¥30" in the other.
        holder.zybRemark.setText(zyCoin.getCash() + "中邮币");
        holder.ymbRemark.setText("¥" + zyCoin.getCash());
        return convertView;
    }

    static class ViewHolder {
        TextView zybRemark;
        TextView ymbRemark;
    }
}
