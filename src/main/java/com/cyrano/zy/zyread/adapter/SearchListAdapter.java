/*
 * Binds search results (Magazine objects) to the same list_item_index rows the index list uses.
 * Each row gets the magazine's name, source number and its share, favorite and click counts as
 * red-font HTML. The cover image is always handed to AsyncImageView by URL, with no lookup in
 * CacheService's image cache. The downloaded marker is shown or hidden from CacheService's
 * per-user download flag, and the download button is left as the layout defines it.
 */
package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.db.CacheService;
import com.cyrano.zy.zyread.model.Magazine;

import greendroid.image.ImageProcessor;
import greendroid.widget.AsyncImageView;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater listContainer;
    /**
     * Kept by reference, so the rows follow the caller's list without copying it.
     */
    private List<Magazine> listItems;
    private SharedPreferences userinfo;
    private CacheService cacheService;

    private ImageProcessor mImageProcessor;

    public final class ListItemView {
        public String cover;
        public String date;
        public String title;
        public String share;
        public String favorite;
        public String click;
    }

    /**
     * Unlike the index adapter this one creates no NetService; it only reads preferences and the
     * download cache.
     */
    public SearchListAdapter(Context context, List<Magazine> data) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        this.listItems = data;
        // A missing "userid" is read as the empty string.
        userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        cacheService = CacheService.getInstants(context.getApplicationContext());
    }

    public int getCount() {
        return listItems.size();
    }

    /**
     * Returns null for every position; getView reads rows straight from listItems.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row inflates the layout and caches its children in a ViewHolder tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = listContainer.inflate(R.layout.list_item_index, null);

            holder.cover_view = (AsyncImageView) convertView.findViewById(R.id.cover);
            holder.title_view = (TextView) convertView.findViewById(R.id.title);
            holder.date_view = (TextView) convertView.findViewById(R.id.date);
            holder.share_view = (TextView) convertView.findViewById(R.id.share);
            holder.favorite_view = (TextView) convertView.findViewById(R.id.favorite);
            holder.click_view = (TextView) convertView.findViewById(R.id.click);
            holder.downloadInfo = (TextView) convertView.findViewById(R.id.downloadInfo);
            holder.download = (ImageView) convertView.findViewById(R.id.download);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A new ListItemView per bind; nothing captures it, since this adapter registers no
        // listeners.
        ListItemView item = new ListItemView();
        Magazine m = listItems.get(position);
        item.cover = m.getImage();
        item.date = m.getSourcenum();
        item.title = m.getMagazinename();
        item.share = m.getShare_count();
        item.favorite = m.getFavorite_count();
        item.click = m.getClick_count();
        holder.title_view.setText(item.title);
        holder.date_view.setText(item.date);
        // A count such as "5" renders as the label followed by "5次" in red.
        holder.share_view.setText(Html.fromHtml("分享：<font color='red'>" + item.share + "次</font>"));
        holder.favorite_view.setText(Html.fromHtml("收藏：<font color='red'>" + item.favorite + "次</font>"));
        holder.click_view.setText(Html.fromHtml("点击：<font color='red'>" + item.click + "次</font>"));
        // The URL is set on every bind, so a recycled row's image view is pointed at the new cover
        // each time.
        holder.cover_view.setUrl(item.cover);
        // Keyed by magazine item id and the stored user id; only the marker's visibility changes,
        // never the button's.
        if (cacheService.hasDownloaded(m.getMagitemid(), userinfo.getString("userid", ""))) {
            holder.downloadInfo.setVisibility(View.VISIBLE);
        } else {
            holder.downloadInfo.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Child views of one row, looked up once at inflation.
     */
    static class ViewHolder {
        AsyncImageView cover_view;
        TextView title_view;
        TextView date_view;
        TextView favorite_view;
        TextView share_view;
        TextView click_view;
        TextView downloadInfo;
        ImageView download;
    }
}
