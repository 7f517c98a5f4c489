/*
 * Supplies an endlessly paged strip of advertisement images to a greendroid PagedAdapter. The page
 * count is Integer.MAX_VALUE, and each position maps onto the advertisement list by modulo, so
 * paging wraps around. The image URL is the first "|"-separated field of an advertisement's
 * message. Bitmaps are read from and written to CacheService under that URL with "/" replaced by
 * "_".
 */
package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.db.CacheService;
import com.cyrano.zy.zyread.model.Advertisement;

import greendroid.widget.AsyncImageView;
import greendroid.widget.PagedAdapter;

import java.util.List;

public class PhotoSwipeAdapter extends PagedAdapter {
    private LayoutInflater listContainer;
    private Context context;
    private List<Advertisement> listItems;

    public final class ListItemView {
        public String image;
    }

    public PhotoSwipeAdapter(Context context, List<Advertisement> data) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        this.listItems = data;
    }

    public int getCount() {
        // 返回一个足够大的数字，供页面滑动
        return Integer.MAX_VALUE;
    }

    /**
     * Positions serve as both item and id, since pages repeat and have no backing object of their
     * own.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = listContainer.inflate( R.layout.list_item_images, null);
        }
        final AsyncImageView iamgeView = (AsyncImageView)convertView.findViewById(R.id.imageView);
        // Wraps the position onto the list; with 3 advertisements, position 7 shows index 1. An
        // empty list makes the modulo throw ArithmeticException.
        final Advertisement advertisment = listItems.get(position % listItems.size());
        // For a message "x.jpg|y", the URL is "x.jpg"; a message without "|" is used whole.
        final String imageurl = advertisment.getMessage().split("\\|")[0];
        Bitmap bmp = CacheService.getInstants(context.getApplicationContext()).getImageInCache(imageurl.replaceAll("\\/", "_"));
        // On a cache hit the bitmap is set directly and no network load is started.
        if (bmp != null) {
            iamgeView.setImageBitmap(bmp);
        } else {
            iamgeView.setUrl(advertisment.getMessage().split("\\|")[0]);
        }
        iamgeView.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
            @Override
            public void onLoadingFailed(AsyncImageView asyncImageView, Throwable error) {
                // Guards the cache key computation against a null URL or context before touching
                // the cache.
                if (context == null || imageurl == null)
                    return;
                Bitmap bmp = CacheService.getInstants(context.getApplicationContext()).getImageInCache(imageurl.replaceAll("\\/", "_"));
                if (bmp != null) {
                    iamgeView.setImageBitmap(bmp);
                }
            }

            @Override
            public void onLoadingStarted(AsyncImageView asyncImageView) {
            }

            @Override
            public void onLoadingEnded(AsyncImageView asyncImageView, Bitmap bitmap) {
                if (context == null || imageurl == null)
                    return;
                // A finished load is stored under the same slash-free key that getView looks up,
                // so the next bind of this page hits the cache.
                CacheService.getInstants(context.getApplicationContext()).imageCache(imageurl.replaceAll("\\/", "_"), bitmap);
            }
        });
        return convertView;
    }
}
