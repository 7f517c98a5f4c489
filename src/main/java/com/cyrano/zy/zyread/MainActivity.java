/*
 * Hosts the tabbed shell: a container whose fragment is swapped among home, bookshelf, settings
 * and search screens, tab views whose selected state marks the active one, and a search box.
 * currentTabId (0 home, 1 bookshelf, 2 settings, 3 search) tracks the active screen. It is also
 * the fragment's tag and is saved across recreation so the restored fragment can be found again.
 * The starting tab comes from saved state first, then from a "tab" extra, else home. Bookshelf and
 * settings require login_flag in "userinfo" and otherwise open LoginActivity with a matching tab
 * extra.
 */
package com.cyrano.zy.zyread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.adapter.ChannelListAdapter;
import com.cyrano.zy.zyread.model.Category;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.GlobalUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Assigned only when restoring from saved state, by tag lookup; it stays null if no fragment
     * carries that tag.
     */
    private GlobalFragment currentFragment;
    Button indexButton;
    /**
     * 0 home, 1 bookshelf, 2 settings, 3 search; its decimal string is the fragment tag, so tab 2
     * is tagged "2".
     */
    private int currentTabId;
    RelativeLayout tab_index;
    RelativeLayout tab_bookshelf;
    RelativeLayout tab_setting;
    /**
     * Filled asynchronously by initData and stays null until a parsable reply arrives.
     */
    private List<Category> menuList;

    private ChannelListAdapter channelNameGridAdapter;
    private NetService netService;

    /**
     * The same preferences file LoginActivity writes; only login_flag is read here.
     */
    SharedPreferences userinfo;

    private EditText searchEditText;
    private ImageView searchBtn;

    private InputMethodManager imm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        tab_index=(RelativeLayout)findViewById(R.id.tab_index);
        tab_index.setOnClickListener(this);

        searchBtn=(ImageView)findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(this);
        searchEditText=(EditText)findViewById(R.id.searchEditText);

        // Set by LoginActivity after a successful login, to "bookshelf" or "account", or absent.
        String tab=getIntent().getStringExtra("tab");

        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search runs for the keyboard's search action or for IME_NULL, the id used when
                // Enter triggers the action. Returning false leaves the event unconsumed, so
                // default handling still runs.
                if( actionId == EditorInfo.IME_ACTION_SEARCH || actionId== EditorInfo.IME_NULL){
                    toSearch(searchEditText.getText().toString());
                }
                return false;
            }
        });

        tab_bookshelf=(RelativeLayout)findViewById(R.id.tab_bookshelf);
        tab_bookshelf.setOnClickListener(this);
        tab_setting=(RelativeLayout)findViewById(R.id.tab_setting);
        tab_setting.setOnClickListener(this);

        netService=new NetService(getApplicationContext());
        userinfo=getSharedPreferences("userinfo", MODE_PRIVATE);
        // Fragments are tagged with their tab id so they can be found again after a restore
        if(savedInstanceState!=null) {
            // The id was saved in onSaveInstanceState. The fragment manager has already put the
            // restored fragment back in the container under its tag, so it is only looked up here.
            currentTabId=savedInstanceState.getInt("currentTabId");
            // With currentTabId 1 this looks up tag "1". No transaction is committed on this path,
            // because the fragment manager re-adds the saved fragment itself.
            currentFragment = (GlobalFragment) fragmentManager.findFragmentByTag(currentTabId + "");
            if(currentTabId==0 ){
                tab_index.setSelected(true);
                tab_bookshelf.setSelected(false);
                tab_setting.setSelected(false);
            }else if(currentTabId==1){
                tab_index.setSelected(false);
                tab_bookshelf.setSelected(true);
                tab_setting.setSelected(false);
            }else if(currentTabId == 2 ){
                tab_index.setSelected(false);
                tab_bookshelf.setSelected(false);
                tab_setting.setSelected(true);
            }else if(currentTabId==3){
                tab_index.setSelected(false);
                tab_bookshelf.setSelected(false);
                tab_setting.setSelected(false);
            }
        }else if(tab!=null && !tab.equals("") && tab.equals("bookshelf")){
            tab_index.setSelected(false);
            tab_bookshelf.setSelected(true);
            tab_setting.setSelected(false);
            currentTabId=1;
            BookSelfFragment fragment=new BookSelfFragment();
            // Tagging with currentTabId + "" is what lets findFragmentByTag above locate this
            // fragment after recreation.
            fragmentTransaction.replace(R.id.container,fragment,currentTabId+"");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            fragmentTransaction.commit();
        }else if(tab!=null && !tab.equals("") && tab.equals("account")){
            currentTabId=2;
            tab_index.setSelected(false);
            tab_bookshelf.setSelected(false);
            tab_setting.setSelected(true);
            SettingFrament fragment=new SettingFrament();
            fragmentTransaction.replace(R.id.container,fragment,currentTabId+"");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            fragmentTransaction.commit();
        }else{
            currentTabId=0;
            tab_index.setSelected(true);
            tab_bookshelf.setSelected(false);
            tab_setting.setSelected(false);
            HomePageFragment fragment=new HomePageFragment();
            fragmentTransaction.replace(R.id.container,fragment,currentTabId+"");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            fragmentTransaction.commit();
        }
        // Runs on every creation, including recreation from saved state, so categories are fetched
        // again each time.
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the id lands in the bundle that onCreate later reads under the
        // same key.
        outState.putInt("currentTabId",currentTabId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each search replaces the container with a new SearchFragment built with the keywords, tag
     * "3". Empty text is passed through unchanged.
     */
    private void toSearch(String keywords){
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        tab_index.setSelected(false);
        tab_bookshelf.setSelected(false);
        tab_setting.setSelected(false);
        currentTabId = 3;
        SearchFragment fragment=new SearchFragment(keywords);
        fragmentTransaction.replace(R.id.container, fragment, currentTabId + "");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        fragmentTransaction.commit();
        // Uses the search box's window token to dismiss the soft keyboard once the results screen
        // is in place.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),0) ;
    }

    private void initData(){

        netService.getCategory(new CallBackInterface() {
            @Override
            public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
                // menuList is replaced only when the reply carries a "result" key; otherwise it
                // keeps its previous value.
                if(jsonResult!=null && jsonResult.has("result")){
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    try {
                        menuList = gson.fromJson(jsonResult.getString("result"),
                                new TypeToken<List<Category>>() {
                                }.getType());
                    }catch (JsonSyntaxException e){
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        // Every tab click builds a new fragment instance, even when that tab is already showing,
        // so the shown screen starts fresh.
        if(v.getId()==R.id.tab_index){
            currentTabId=0;
            tab_index.setSelected(true);
            tab_bookshelf.setSelected(false);
            tab_setting.setSelected(false);
            HomePageFragment fragment=new HomePageFragment();
            fragmentTransaction.replace(R.id.container, fragment, currentTabId + "");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            fragmentTransaction.commit();
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }else if(v.getId()==R.id.tab_bookshelf){
            // The bookshelf needs a stored login; without it the user is sent to LoginActivity,
            // and currentTabId and the highlights stay unchanged.
            if(userinfo.getBoolean("login_flag",false)){
                currentTabId=1;
                tab_index.setSelected(false);
                tab_setting.setSelected(false);
                tab_bookshelf.setSelected(true);
                BookSelfFragment fragment=new BookSelfFragment();
                fragmentTransaction.replace(R.id.container,fragment,currentTabId+"");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
                fragmentTransaction.commit();
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);
            }else{
                Intent intent=new Intent();
                // "bookshelf" matches LoginActivity's branch that restarts this activity on the
                // bookshelf tab after login.
                intent.putExtra("tab","bookshelf");
                intent.setClass(this,LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }else if(v.getId()==R.id.tab_setting){
            if(userinfo.getBoolean("login_flag",false)){
                currentTabId=2;
                tab_index.setSelected(false);
                tab_bookshelf.setSelected(false);
                tab_setting.setSelected(true);
                SettingFrament fragment=new SettingFrament();
                fragmentTransaction.replace(R.id.container,fragment,currentTabId+"");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
                fragmentTransaction.commit();
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),0);
            }else{
                Intent intent=new Intent();
                // "account" makes LoginActivity restart this activity on the settings tab once
                // login succeeds.
                intent.putExtra("tab","account");
                intent.setClass(this,LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }else if(v.getId()==R.id.searchBtn){
            toSearch(searchEditText.getText().toString());
        }
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed is not called, so what back does here is left entirely to
        // GlobalUtil.back.
        GlobalUtil.back(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same analytics pause and resume pairing as the other activities.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
