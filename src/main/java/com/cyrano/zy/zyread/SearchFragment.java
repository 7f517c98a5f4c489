/*
 * Shows magazine search results for the keyword string given at construction. Once the host
 * activity exists, the fragment looks up its list and empty-result views, wires row clicks, then
 * sends one search request through NetService. The callback parses the JSON "result" array into
 * Magazine objects, installs a new adapter over them and shows or hides the no-result text. The
 * list field is shared by the callback and the click listener, so a tapped position indexes the
 * same list the adapter is showing. Tapping a row reports the click and the recent read to the
 * server, then opens BookCoverActivity.
 */
package com.cyrano.zy.zyread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.zy.zyread.adapter.SearchListAdapter;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends GlobalFragment {

    private NetService netService;
    private SearchListAdapter adapter;
    private TextView no_result;
    private ProgressDialog progressDialog;
    private ListView listView;
    private List<Magazine> list;
    /**
     * Empty by default, which makes search() show a toast and send no request; only the
     * one-argument constructor sets it.
     */
    private String keywords = "";
    private SharedPreferences userinfo;

    // 空的构造方法，必不可少
    public SearchFragment() {
    }

    public SearchFragment(String keywords) {
        this.keywords = keywords;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.activity_main_tab_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read later by the click listener for the user id sent with each recent-reading record.
        userinfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // initView must run first: initHandler attaches to listView and search() uses netService,
        // and initView assigns both.
        initView();
        initHandler();
        search();

    }

    private void initView() {
        netService = new NetService(getActivity());
        listView = (ListView) getActivity().findViewById(R.id.listview);
        no_result = (TextView) getActivity().findViewById(R.id.no_result);
        // INVISIBLE keeps the text's layout space while hidden; the search callback later switches
        // it to GONE or VISIBLE.
        no_result.setVisibility(View.INVISIBLE);

        list = new ArrayList<Magazine>();
        adapter = new SearchListAdapter(getActivity(), list);
        listView.setAdapter(adapter);

    }

    private void search() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("数据加载中...");
        // Replaces the list the first adapter was built on; both are empty here, so no row can be
        // tapped until the callback installs an adapter over the parsed list.
        list = new ArrayList<>();

        if (keywords.equals("")) {
            ToastUtil.showMessage(getActivity(), "您搜索内容为空", Toast.LENGTH_SHORT);
        } else {

            if (!progressDialog.isShowing()) {
                // The dialog is closed only inside the success callback, after the list is
                // updated.
                progressDialog.show();
            }
            netService.searchMagazine(keywords, new CallBackInterface() {

                @Override
                public void onSuccess(int responseType, JSONObject jsonResult,
                                      JSONArray jsonArray) {
                    // A null result leaves the current list and adapter in place but still closes
                    // the dialog below.
                    if (jsonResult != null) {

                        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                        try {
                            // Gson turns the "result" string into a List<Magazine>; a missing key
                            // or malformed JSON is rethrown unchecked rather than shown as no
                            // results.
                            list = gson.fromJson(jsonResult.getString("result"),
                                    new TypeToken<List<Magazine>>() {
                                    }.getType());
                        } catch (JsonSyntaxException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        // Zero matches shows the message with the keywords; any match removes the
                        // text from the layout with GONE.
                        if (list.size() == 0) {
                            no_result.setVisibility(View.VISIBLE);
                            no_result.setText("未能找到关于 " + keywords + " 的内容");
                        } else {
                            no_result.setVisibility(View.GONE);
                            no_result.setText("");
                        }
                        // A fresh adapter is needed because list now refers to an object the old
                        // adapter never saw; the click listener reads the same field, so positions
                        // line up.
                        adapter = new SearchListAdapter(getActivity(), list);
                        listView.setAdapter(adapter);
                    }
                    progressDialog.dismiss();
                }

            });
        }

    }

    private void initHandler() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (list.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("magazineid", list.get(position)
                            .getMagitemid());
                    intent.putExtra("catalogid", list.get(position)
                            .getCatalogid());
                    intent.putExtra("sourcenum", list.get(position)
                            .getSourcenum());
                    intent.putExtra("catid", list.get(position).getCatid());
                    intent.setClass(getActivity(), BookCoverActivity.class);
                    // Click count keyed by the numeric item id; magitemid must parse as an int, or
                    // parseInt throws before the new screen opens.
                    netService.addMagazineClick(Integer.parseInt(list.get(
                            position).getMagitemid()), new CallBackInterface() {

                        @Override
                        public void onSuccess(int responseType,
                                              JSONObject jsonResult, JSONArray jsonArray) {
                            Log.v("WEBREAD", "杂志点击");
                        }

                    });
                    // Records the magazine as recently read for the stored user id, which falls
                    // back to an empty string when none is saved; neither request is awaited
                    // before the new screen opens.
                    netService.readedArticle(userinfo.getString("userid", ""), list.get(position).getMagitemid(), list.get(position).getMagazinename(), list.get(position).getSourcenum(), list.get(position).getImage(), list.get(position).getCatalogid(), list.get(position).getCatid(), new CallBackInterface() {
                        @Override
                        public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
                            Log.v("WEBREAD", "杂志到最新阅读");
                        }
                    });
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            R.anim.in_from_right, R.anim.out_to_left);
                }
            }

        });

    }
}
