/*
 * Lists past issues of one magazine. The catalogid, catid and managzinename extras from the
 * starting intent choose what getPassMagazine fetches and the title shown. The reply's result
 * array replaces the contents of list, the same List instance the IndexListAdapter was built on,
 * and notifyDataSetChanged redraws it. Data is fetched again in each onResume behind a progress
 * dialog. Tapping an issue reports a click and a reading record to the server, then opens
 * BookCoverActivity with that issue's ids.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.adapter.IndexListAdapter;
import com.cyrano.zy.zyread.model.Magazine;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldPeriodicalActivity extends Activity{

    private NetService netService;

    private IndexListAdapter indexListAdapter;

    /**
     * Shared with indexListAdapter. It must be changed in place with clear and addAll, because a
     * new list assigned here would not reach the adapter.
     */
    private List<Magazine> list;

    private ProgressDialog progressDialog;

    private ListView listview;

    private TextView goback;

    private TextView magazine_name;

    /**
     * Supplies the userid that LoginActivity stored; "" is used when none was saved.
     */
    SharedPreferences userinfo;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oldperiodical);
        initView();
        initHandler();
    }

    private void initView(){
        userinfo=getSharedPreferences("userinfo", MODE_PRIVATE);
        progressDialog =new ProgressDialog(this);
        progressDialog.setMessage("数据加载中...");
        netService=new NetService(getApplicationContext());
        // The list is created before the adapter is built on it, so both point to the same
        // instance from the start.
        list=new ArrayList<Magazine>();
        listview=(ListView)findViewById(R.id.listview);
        indexListAdapter=new IndexListAdapter(this, list);
        listview.setAdapter(indexListAdapter);
        goback=(TextView)findViewById(R.id.goback);
        magazine_name=(TextView)findViewById(R.id.magazine_name);
    }

    private void initData(){
        // The isShowing check avoids a second show call when the dialog is already visible from an
        // earlier call.
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
        String catalogid=getIntent().getStringExtra("catalogid");
        String catid=getIntent().getStringExtra("catid");
        // Read under the key "managzinename", so the sender must use exactly that spelling; an
        // absent extra gives null, which TextView shows as empty text.
        String magazinename=getIntent().getStringExtra("managzinename");
        magazine_name.setText(magazinename);
        netService.getPassMagazine(catalogid, catid,new CallBackInterface() {
            @Override
            public void onSuccess(int responseType, JSONObject jsonObject, JSONArray jsonArray) {
                if(jsonObject!=null && jsonObject.has("result")){
                    // Cleared only when the reply has a result, so a null or result-less reply
                    // keeps the issues already shown.
                    list.clear();
                    Gson gson=new GsonBuilder().disableHtmlEscaping().create();
                    try {
                        list.addAll(gson.fromJson(jsonObject.getString("result"),new TypeToken<List<Magazine>>(){}.getType()));
                    } catch (JSONException e) {
                        // A JSONException from getString is rethrown unchecked instead of leaving
                        // a partly filled list.
                        throw new RuntimeException(e);
                    }
                    indexListAdapter.notifyDataSetChanged();
                }
                // Runs for every reply, including ones without a result, so the dialog never stays
                // up after a reply arrives.
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onPause() {
        if(progressDialog!=null){
            // Dismissed so the dialog does not outlive the paused screen; the next onResume shows
            // it again through initData.
            progressDialog.dismiss();
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume on first start and on every return, such as coming back from
        // BookCoverActivity, so the list is refetched each time.
        initData();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initHandler(){
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes list directly because the adapter shares it.
                intent.putExtra("magazineid", list.get(position).getMagitemid());
                intent.putExtra("catalogid", list.get(position).getCatalogid());
                intent.putExtra("sourcenum", list.get(position).getSourcenum());
                intent.putExtra("catid", list.get(position).getCatid());
                intent.setClass(OldPeriodicalActivity.this, BookCoverActivity.class);
                // Integer.parseInt throws NumberFormatException if magitemid is not a plain
                // decimal int, which would stop the handler before the reading record and
                // navigation. Both requests only log their reply.
                netService.addMagazineClick(Integer.parseInt(list.get(position).getMagitemid()), new CallBackInterface() {
                    @Override
                    public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
                        Log.v("WEBREAD", "杂志点击");
                    }
                });
                // Sends the stored userid, or "" when none was saved, along with the issue's ids,
                // name, cover image and source number.
                netService.readedArticle(userinfo.getString("userid", ""), list.get(position).getMagitemid(), list.get(position).getMagazinename(), list.get(position).getSourcenum(), list.get(position).getImage(), list.get(position).getCatalogid(), list.get(position).getCatid(), new CallBackInterface() {
                    @Override
                    public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
                        Log.v("WEBREAD", "杂志到最新阅读");
                    }
                });
                // The activity starts without waiting for either request above to answer.
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Matches the goback link's slide-out-to-right animation.
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }
}
