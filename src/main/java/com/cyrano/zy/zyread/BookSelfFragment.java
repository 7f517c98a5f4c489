/*
 * Shows the user's shelf in four tabs (recently read, subscribed magazines, collected magazines
 * and collected articles), each loaded from the server for the stored user id. Every load method
 * follows the same path: show the progress dialog, mark its own tab as the only selected one,
 * reset its backing list, and request data through NetService. Its callback then parses the
 * response's "result" string with Gson, fills the grid or list view, and records the tab in
 * Constants.SHELF_STATE. The three magazine tabs share the grid view and the list field, while
 * collected articles use the list view. initView reopens whichever tab SHELF_STATE last recorded,
 * and the click handlers let the user switch between tabs.
 */
package com.cyrano.zy.zyread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.adapter.BookShelfAdapter;
import com.cyrano.zy.zyread.adapter.BookTitleListAdapter;
import com.cyrano.zy.zyread.model.Article;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.Constants;
import com.cyrano.zy.zyread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSelfFragment extends GlobalFragment {

    private TextView recently_read, has_subscribe, has_faverite_book, has_faverite_chapter;
    private ListView listview;
    GridView gridlistview;
    /**
     * Backing data for whichever grid tab loaded last. Each grid load replaces it with a fresh
     * empty list before its request, so a response without "result" shows an empty grid rather
     * than the previous tab's items.
     */
    List<Magazine> list;
    /**
     * Backing data for the collected-articles list view, reset the same way by getCollectArticle
     * before each request.
     */
    List<Article> articlelist;
    NetService netService;
    SharedPreferences userinfo;
    private BookTitleListAdapter collectArticleAdapter;
    /**
     * One adapter per grid tab. Each is rebuilt on every load of its tab with its own string code:
     * "0" for recently read, "1" for subscribed, "2" for collected magazines.
     */
    private BookShelfAdapter subcribMagazineAdapter, collectMagazineAdapter, readArticleAdapter;
    /**
     * Shared by all four tabs: each load shows it, and each callback cancels it whether or not the
     * fragment is still attached.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main_tab_bookshelf, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Every request reads the user id under "userid" and sends an empty string when it is absent.
        userinfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // userinfo must be set before initView, because initView immediately starts one load and
        // every load reads the user id from it.
        initView();
        initHandler();
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        gridlistview = (GridView) getActivity().findViewById(R.id.gridlistview);
        articlelist = new ArrayList<Article>();
        recently_read = (TextView) getActivity().findViewById(R.id.recently_read);
        has_subscribe = (TextView) getActivity().findViewById(R.id.has_subscribe);
        has_faverite_book = (TextView) getActivity().findViewById(R.id.has_faverite_book);
        has_faverite_chapter = (TextView) getActivity().findViewById(R.id.has_faverite_chapter);
        listview = (ListView) getActivity().findViewById(R.id.listview);
        netService = new NetService(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("数据加载中...");
        // Reopens the tab whose callback last ran while attached. The four callbacks write 3, 0, 2
        // or 1, and any value other than 0, 1 or 2, including 3, falls through to recently read.
        if (Constants.SHELF_STATE == 2) {
            has_subscribe.setSelected(true);
            getSubScribeMagazine();
        } else if (Constants.SHELF_STATE == 1) {
            has_faverite_book.setSelected(true);
            getCollectMagazine();
        } else if (Constants.SHELF_STATE == 0) {
            has_faverite_chapter.setSelected(true);
            getCollectArticle();
        } else {
            recently_read.setSelected(true);
            getReadedArticle();
        }
    }

    /**
     * Each tab's click reruns its load method, which also moves the selection highlight to that
     * tab.
     */
    private void initHandler() {
        has_faverite_chapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCollectArticle();
            }
        });
        recently_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getReadedArticle();

            }
        });

        has_subscribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getSubScribeMagazine();
            }
        });
        has_faverite_book.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCollectMagazine();
            }
        });

    }

    /**
     * 获取最近阅读
     */
    private void getReadedArticle() {
        // This load shows the dialog only if it is not already showing; the other three call show
        // directly.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // A fresh empty list means that, if the response has no "result", refreshData below gets
        // an empty list instead of another tab's magazines.
        list = new ArrayList<Magazine>();
        listview.setVisibility(View.GONE);
        gridlistview.setVisibility(View.GONE);
        has_faverite_chapter.setSelected(false);
        recently_read.setSelected(true);
        has_subscribe.setSelected(false);
        has_faverite_book.setSelected(false);
        // The adapter is attached before the request, so the grid is later updated through
        // refreshData rather than given a new adapter.
        readArticleAdapter = new BookShelfAdapter(getActivity(), "0");
        gridlistview.setAdapter(readArticleAdapter);
        netService.getReadedArticle(userinfo.getString("userid", ""), new CallBackInterface() {

            @Override
            public void onSuccess(int responseType, JSONObject jsonResult,
                                  JSONArray jsonArray) {
                // getActivity() is null once the fragment is detached. The views are then left
                // alone, but the dialog is still cancelled below.
                if (getActivity() != null) {
                    if (jsonResult != null && jsonResult.has("result") && getActivity() != null) {

                        // Unlike the subscribed and collected-magazine tabs, this grid is made
                        // visible only when the response carries "result".
                        gridlistview.setVisibility(View.VISIBLE);
                        Gson gson = new GsonBuilder().disableHtmlEscaping()
                                .create();
                        try {
                            list = gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Magazine>>() {
                            }.getType());
                        } catch (JsonSyntaxException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                    }
                    // The empty-shelf toast requires "result" to be present, so a null or keyless
                    // response leaves the grid empty without a message.
                    if (jsonResult != null && jsonResult.has("result") && list.size() == 0) {
                        ToastUtil.showMessage(getActivity(), "您还没有阅读过任何期刊", Toast.LENGTH_SHORT);
                    }
                    // refreshData also receives the raw response, which is null when nothing came
                    // back.
                    readArticleAdapter.refreshData(list, jsonResult);
                    // Recorded only when the callback runs while attached, so the next initView
                    // reopens this tab.
                    Constants.SHELF_STATE = 3;
                }

                progressDialog.cancel();
            }
        });

    }

    /**
     * 获取收藏的文章
     */
    private void getCollectArticle() {
        progressDialog.show();
        // Only the grid is hidden here; the list view keeps showing its old adapter until the
        // response arrives.
        gridlistview.setVisibility(View.GONE);
        articlelist = new ArrayList<Article>();
        has_faverite_chapter.setSelected(true);
        recently_read.setSelected(false);
        has_subscribe.setSelected(false);
        has_faverite_book.setSelected(false);

        netService.getCollectArticle(userinfo.getString("userid", ""),
                new CallBackInterface() {

                    @Override
                    public void onSuccess(int responseType,
                                          JSONObject jsonResult, JSONArray jsonArray) {
                        if (getActivity() != null) {
                            // The list view is shown whenever the fragment is attached, even if
                            // the response had no "result".
                            listview.setVisibility(View.VISIBLE);
                            if (jsonResult != null
                                    && jsonResult.has("result") && getActivity() != null) {

                                Gson gson = new GsonBuilder()
                                        .disableHtmlEscaping().create();
                                try {
                                    articlelist = gson.fromJson(
                                            jsonResult.getString("result"),
                                            new TypeToken<List<Article>>() {
                                            }.getType());
                                } catch (JsonSyntaxException e) {
                                    throw new RuntimeException(e);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                            }
                            if (jsonResult != null
                                    && jsonResult.has("result") && articlelist.size() == 0) {
                                ToastUtil.showMessage(getActivity(), "您还没有收藏过任何文章", Toast.LENGTH_SHORT);
                            }
                            // Unlike the grid tabs, this tab builds a fresh adapter from the
                            // parsed list after the response, instead of refreshing one set up
                            // beforehand.
                            collectArticleAdapter = new BookTitleListAdapter(getActivity(), articlelist, jsonResult);
                            listview.setAdapter(collectArticleAdapter);
                            // Makes initView reopen collected articles next time.
                            Constants.SHELF_STATE = 0;
                        }
                        progressDialog.cancel();
                    }

                });
    }

    /**
     * 获取订阅的期刊
     */
    private void getSubScribeMagazine() {
        progressDialog.show();
        listview.setVisibility(View.GONE);
        gridlistview.setVisibility(View.GONE);
        list = new ArrayList<Magazine>();
        has_faverite_chapter.setSelected(false);
        recently_read.setSelected(false);
        has_subscribe.setSelected(true);
        has_faverite_book.setSelected(false);
        // Built and attached before the request, as in the other grid tabs, so the grid is cleared
        // at once and filled by refreshData later.
        subcribMagazineAdapter = new BookShelfAdapter(getActivity(), "1");
        gridlistview.setAdapter(subcribMagazineAdapter);
        netService.getSubScribeMagazine(userinfo.getString("userid", ""),
                new CallBackInterface() {

                    @Override
                    public void onSuccess(int responseType,
                                          JSONObject jsonResult, JSONArray jsonArray) {
                        if (getActivity() != null) {
                            // The grid becomes visible whenever the fragment is attached, even
                            // when the response has no "result".
                            gridlistview.setVisibility(View.VISIBLE);
                            if (jsonResult != null
                                    && jsonResult.has("result") && getActivity() != null) {

                                Gson gson = new GsonBuilder()
                                        .disableHtmlEscaping().create();

                                try {
                                    list = gson.fromJson(jsonResult.getString("result"), new TypeToken<List<Magazine>>() {
                                    }.getType());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                            }
                            if (jsonResult != null
                                    && jsonResult.has("result") && list.size() == 0) {
                                ToastUtil.showMessage(getActivity(), "您还没有订阅过任何期刊", Toast.LENGTH_SHORT);
                            }
                            // Shows the parsed magazines, or the empty list from before the
                            // request if nothing was parsed.
                            subcribMagazineAdapter.refreshData(list, jsonResult);
                            // Makes initView reopen the subscribed tab next time.
                            Constants.SHELF_STATE = 2;
                        }
                        progressDialog.cancel();
                    }

                });
    }

    /**
     * 获取收藏的期刊
     */
    private void getCollectMagazine() {

        listview.setVisibility(View.GONE);
        gridlistview.setVisibility(View.GONE);
        has_faverite_chapter.setSelected(false);
        recently_read.setSelected(false);
        has_subscribe.setSelected(false);
        has_faverite_book.setSelected(true);
        list = new ArrayList<Magazine>();
        // The dialog is shown after the views and list are reset here, but still before the
        // request starts, so the order has no visible effect.
        progressDialog.show();
        collectMagazineAdapter = new BookShelfAdapter(getActivity(), "2");
        gridlistview.setAdapter(collectMagazineAdapter);

        netService.getCollectMagazine(userinfo.getString("userid", ""),
                new CallBackInterface() {

                    @Override
                    public void onSuccess(int responseType,
                                          JSONObject jsonResult, JSONArray jsonArray) {
                        if (getActivity() != null) {
                            // As with subscriptions, the grid is shown for any attached callback,
                            // whatever the response holds.
                            gridlistview.setVisibility(View.VISIBLE);
                            if (jsonResult != null
                                    && jsonResult.has("result") && getActivity() != null) {

                                Gson gson = new GsonBuilder()
                                        .disableHtmlEscaping().create();
                                try {
                                    list = gson.fromJson(
                                            jsonResult.getString("result"),
                                            new TypeToken<List<Magazine>>() {
                                            }.getType());
                                } catch (JsonSyntaxException e) {
                                    throw new RuntimeException(e);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                            }
                            if (jsonResult != null
                                    && jsonResult.has("result") && list.size() == 0) {
                                ToastUtil.showMessage(getActivity(), "您没有收藏的期刊", Toast.LENGTH_SHORT);
                            }
                            collectMagazineAdapter.refreshData(list, jsonResult);
                            // Makes initView reopen the collected-magazine tab next time.
                            Constants.SHELF_STATE = 1;
                        }
                        progressDialog.cancel();
                    }
                });

    }

    @Override
    public void onDestroy() {
        // System.gc() only requests a collection, and the runtime may ignore it.
        System.gc();
        super.onDestroy();
    }

}
