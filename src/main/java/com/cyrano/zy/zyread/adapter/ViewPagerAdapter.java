/*
 * Pages article details through a ViewPager using a fixed set of WebViews. The page count comes
 * from the constructor. Views and data each wrap by modulo, so a small pool of WebViews serves
 * more positions than it holds. instantiateItem prepares a WebView with the local article.html
 * page and requests the article detail by the page's "itemid". When the reply arrives, it passes
 * the JSON, style, font and screen height to the page's loadData script and adds the view to the
 * pager; destroyItem removes it again.
 */
package com.cyrano.zy.zyread.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.Constants;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> mViews;
    private List<Map<String, String>> mDataList;
    private Context mContext;
    private SharedPreferences userinfo;
    private int mCount;

    /**
     * The page count is taken as given and is independent of the sizes of dataList and views.
     */
    public ViewPagerAdapter(Context context, List<Map<String, String>> dataList, List<View> views, int count, int currentSelect) {
        this.mDataList = dataList;
        this.mViews = views;
        this.mContext = context;
        this.mCount = count;
        userinfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the WebView itself, matching what instantiateItem returns.
        return view == object;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page's WebView so that the same view can be added again when its position
        // comes back.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Object instantiateItem(final View container, int position) {
        // Views and data wrap separately; with 3 views and 5 data entries, position 6 uses view 0
        // and data entry 1.
        final WebView webView = (WebView) mViews.get(position % mViews.size());
        final int dataId = position % mDataList.size();
        webViewSetting(webView);
        NetService netService = new NetService(container.getContext());
        // The page's data map must hold an "itemid" entry; the empty string stands in for a
        // missing user id.
        netService.getArticleDetail(userinfo.getString("userid", ""), mDataList.get(dataId).get("itemid"), new CallBackInterface() {
            @Override
            public void onSuccess(int requestType, JSONObject jsonResult, JSONArray extra) {
                // The context must be an Activity, or this cast throws ClassCastException when the
                // reply arrives.
                int height = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
                // The JSON reply is spliced into the script as text, so a null result passes the
                // literal null to loadData.
                webView.loadUrl("javascript:loadData(" + jsonResult + "," + Constants.STYLE + "," + Constants.FONT + "," + height + ")");
                // The view is added at index 0 only once the reply has come back, and any
                // exception from adding it is printed and then ignored.
                try {
                    ((ViewPager) container).addView(webView, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return webView;
    }

    /**
     * 对WebView进行相关的设置，使其能正常显示文档
     */
    private void webViewSetting(WebView webview) {
        webview.setBackgroundColor(Color.TRANSPARENT);

        WebSettings wSet = webview.getSettings();
        // JavaScript must be on for the loadData call to run inside article.html.
        wSet.setJavaScriptEnabled(true);

        webview.setVerticalScrollBarEnabled(true);

        wSet.setUseWideViewPort(true);
        wSet.setLoadWithOverviewMode(true);

        // The template page starts loading before the detail request is sent, so loadData is meant
        // to run against this page.
        webview.loadUrl("file:///android_asset/article.html");
        setLayerType(webview);
        webview.setBackgroundColor(Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setLayerType(WebView webview) {
        // Software layer rendering is applied only on API 11 and later, where setLayerType exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// 使用软件渲染层
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
