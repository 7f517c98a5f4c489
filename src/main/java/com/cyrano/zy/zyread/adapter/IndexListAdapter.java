/*
 * Binds a list of Magazine objects to rows of list_item_index. Each row shows the magazine's name,
 * source number and share, favorite and click counts. The cover is shown from CacheService's image
 * cache when present, or else loaded through AsyncImageView and then stored in that cache. Each
 * row also shows either a downloaded marker or a download button, decided per user by
 * CacheService. Tapping the button runs download(), which fires several NetService requests. It
 * counts the viewable articles into canShowCount and the detail responses into cachIndex, and it
 * marks the row downloaded when the counted response is the last one expected.
 */
package com.cyrano.zy.zyread.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.R;
import com.cyrano.zy.zyread.db.CacheService;
import com.cyrano.zy.zyread.model.Article;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.model.MagazineState;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import greendroid.image.ImageProcessor;
import greendroid.widget.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater listContainer;
    private List<Magazine> listItems;
    private NetService netService;
    /**
     * Preferences file "userinfo"; this adapter reads its "userid" string and "login_flag"
     * boolean.
     */
    private SharedPreferences userinfo;
    private CacheService cacheService;

    private ImageProcessor mImageProcessor;

    /**
     * Display strings copied from one Magazine; a new instance is made on every getView call, and
     * the cover listener captures it so its cache key stays tied to that magazine.
     */
    public final class ListItemView {
        public String cover;
        public String date;
        public String title;
        public String share;
        public String favorite;
        public String click;
    }

    public IndexListAdapter(Context context, List<Magazine> data) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        this.listItems = data;
        netService = new NetService(context);
        // A missing "userid" is read as the empty string here and in every other lookup in this class.
        userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        cacheService = CacheService.getInstants(context.getApplicationContext());
    }

    /**
     * The adapter keeps the caller's list itself, not a copy, so the count follows whatever the
     * caller has put in it.
     */
    public int getCount() {
        return listItems.size();
    }

    /**
     * Returns null for every position; getView reads rows straight from listItems by position
     * instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // Only a newly inflated row looks up its child views; a recycled row takes the holder
        // stored in its tag, which avoids repeating findViewById.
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
        // Declared final so the anonymous click and image listeners below can capture this row's
        // item and magazine.
        final ListItemView item = new ListItemView();
        final Magazine m = listItems.get(position);
        item.cover = m.getImage();
        item.date = m.getSourcenum();
        item.title = m.getMagazinename();
        item.share = m.getShare_count();
        item.favorite = m.getFavorite_count();
        item.click = m.getClick_count();
        holder.title_view.setText(item.title);
        holder.date_view.setText(item.date);
        // Each count goes into red-font HTML; a share count of "12", for example, renders as the
        // label followed by "12次" in red.
        holder.share_view.setText(Html.fromHtml("分享：<font color='red'>" + item.share + "次</font>"));
        holder.favorite_view.setText(Html.fromHtml("收藏：<font color='red'>" + item.favorite + "次</font>"));
        holder.click_view.setText(Html.fromHtml("点击：<font color='red'>" + item.click + "次</font>"));
        // Download state is looked up by the magazine item id together with the current user id,
        // so a different user sees the row as not downloaded.
        if (cacheService.hasDownloaded(m.getMagitemid(), userinfo.getString("userid", ""))) {
            holder.downloadInfo.setVisibility(View.VISIBLE);
            holder.download.setVisibility(View.GONE);
        } else {
            holder.downloadInfo.setVisibility(View.GONE);
            holder.download.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on every bind so that a recycled row's button acts on the
        // magazine now shown, not the one it held before.
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(holder.downloadInfo, holder.download, m.getCatalogid(), m.getMagitemid());
            }
        });
        // The cache key is the cover URL with every "/" turned into "_", so "a/b/c.jpg" becomes
        // "a_b_c.jpg". A cached bitmap is shown directly, after dropping a load that a recycled row
        // may still have under way for its previous magazine. Only a cache miss starts a load.
        Bitmap bmp = CacheService.getInstants(context.getApplicationContext()).getImageInCache(item.cover.replaceAll("\\/", "_"));
        if (bmp != null) {
            holder.cover_view.setUrl(null);
            holder.cover_view.setImageBitmap(bmp);
        } else {
            holder.cover_view.setUrl(item.cover);
        }
        // Also reset on every bind: a failed load falls back to whatever bitmap the cache holds
        // under the same key, and a finished load stores its bitmap under that key.
        holder.cover_view.setOnImageViewLoadListener(new AsyncImageView.OnImageViewLoadListener() {
            @Override
            public void onLoadingFailed(AsyncImageView asyncImageView, Throwable error) {
                Bitmap bmp = CacheService.getInstants(context.getApplicationContext()).getImageInCache(item.cover.replaceAll("\\/", "_"));
                if (bmp != null) {
                    holder.cover_view.setImageBitmap(bmp);
                }
            }

            @Override
            public void onLoadingStarted(AsyncImageView asyncImageView) {
            }

            @Override
            public void onLoadingEnded(AsyncImageView asyncImageView, Bitmap bitmap) {
                CacheService.getInstants(context.getApplicationContext()).imageCache(item.cover.replaceAll("\\/", "_"), bitmap);
            }
        });
        return convertView;
    }

    /**
     * Child views of one inflated row, looked up once and kept as the row's tag.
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

    /**
     * Instance fields, so every row's download() reads and resets the same two counters;
     * canShowCount holds the number of viewable articles in the latest article list.
     */
    int canShowCount = 0;
    int cachIndex = 0;// 当前缓存杂志的位置
    // 下载
    private void download(final View downloadInfo, final View downloading, final String catalogid, final String magazineid) {
        canShowCount = 0;
        cachIndex = 0;
        netService.getMagazineSubject(Integer.valueOf(magazineid), new CallBackInterface() {

            @Override
            public void onSuccess(int requestType, JSONObject jsonResult, JSONArray extra) {
                if (jsonResult != null && jsonResult.has("result")) {
                    try {
                        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                        Magazine mag = gson.fromJson(jsonResult.getString("result"), Magazine.class);
                    } catch (JSONException e) {
                        // A malformed "result" turns into an unchecked exception thrown out of the
                        // network callback.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        netService.getArticlesOfMagazine(Integer.valueOf(magazineid), userinfo.getString("userid", ""), new CallBackInterface() {
            @Override
            public void onSuccess(int requestType, JSONObject jsonResult, JSONArray extra) {
                // A fresh list per response, so articles from an earlier download never carry
                // over.
                List<Article> articles = new ArrayList<Article>();
                if (jsonResult != null && jsonResult.has("result")) {
                    articles.clear();
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    try {
                        // On a parse failure the error is only printed and the list stays empty,
                        // so no detail requests go out and the row keeps its download button.
                        articles.addAll(gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Article>>() {
                        }.getType()));
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // First pass: articles whose is_view is not "1" get their subject wrapped in a
                    // grey font tag, and the rest are counted; for is_view values "1", "0", "1"
                    // canShowCount becomes 2.
                    for (int i = 0; i < articles.size(); i++) {
                        if (!articles.get(i).getIs_view().equals("1")) {
                            articles.get(i).setSubject("<font color=\"#A4A0A0\">" + articles.get(i).getSubject() + "</font>");
                        } else {
                            canShowCount++;
                        }
                    }
                    // Second pass: one detail request per viewable article, so canShowCount
                    // responses are expected.
                    for (int i = 0; i < articles.size(); i++) {
                        if (articles.get(i).getIs_view().equals("1")) {
                            netService.getArticleDetail(userinfo.getString("userid", ""), articles.get(i).getItemid(), new CallBackInterface() {

                                @Override
                                public void onSuccess(int requestType, JSONObject jsonResult, JSONArray extra) {
                                    if (jsonResult != null) {
                                        Log.v("中邮阅读", "缓存" + cachIndex);
                                        // cachIndex is checked before it is incremented, so with
                                        // canShowCount 2 the second response (cachIndex 1) is the
                                        // one that marks the magazine downloaded and stores the
                                        // flag for this user.
                                        if (cachIndex == canShowCount - 1) {
                                            downloadInfo.setVisibility(View.VISIBLE);
                                            downloading.setVisibility(View.GONE);
                                            cacheService.refreshDownloadFlag(magazineid, userinfo.getString("userid", ""));
                                        }

                                    } else {
                                        // A null result shows the network-error toast only when it
                                        // is the last expected response; earlier null responses
                                        // pass silently.
                                        if (cachIndex == canShowCount - 1) {
                                            ToastUtil.showMessage(context, "下载失败,网络异常，请检查网络连接!", Toast.LENGTH_SHORT);
                                        }
                                    }
                                    // Counted on both branches, so cachIndex tracks responses
                                    // received whatever their outcome or arrival order.
                                    cachIndex++;
                                }
                            });
                        }
                    }

                }
            }
        });
        // The subscription state is requested only when the stored login flag is true.
        if (userinfo.getBoolean("login_flag", false)) {// 如果已登录状态，取订阅、续订状态信息
            netService.getStatusMagazine(userinfo.getString("userid", ""), magazineid, catalogid, new CallBackInterface() {
                @Override
                public void onSuccess(int requestType, JSONObject jsonResult, JSONArray extra) {
                    if (jsonResult != null) {
                        try {
                            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                            // Parses "result" into a MagazineState; a JSONException is rethrown
                            // unchecked, as in the subject callback.
                            MagazineState ms = gson.fromJson(jsonResult.getString("result"), MagazineState.class);

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                    }
                }
            });
        }
    }

}
