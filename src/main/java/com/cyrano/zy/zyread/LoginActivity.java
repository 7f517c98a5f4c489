/*
 * Shows a username and password form and sends filled-in credentials through NetService.userLogin.
 * On an accepted reply it stores the returned user in the "userinfo" preferences with login_flag
 * set to true. Callers open this screen with a "tab" extra naming where login was requested. After
 * success that extra decides whether a new MainActivity starts on the bookshelf or account tab, or
 * this screen just finishes back to its caller. The other links open registration, or a
 * password-reset web page through the system's URI handling.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.model.User;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity  extends Activity{
    LinearLayout regist_layout;
    LinearLayout reset_password_layout;
    TextView goback;
    TextView login_btn;
    TextView password_textview;
    /**
     * Created in initView with the application context and used only by the login button handler.
     */
    NetService netService;
    EditText username_edit;
    EditText password_edit;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initView must run first: initHandler attaches listeners to the views that initView looks
        // up, and those fields would still be null otherwise.
        initView();
        initHandler();
    }

    private void initView(){
        goback=(TextView)findViewById(R.id.goback);
        regist_layout=(LinearLayout)findViewById(R.id.regist_layout);
        reset_password_layout=(LinearLayout)findViewById(R.id.reset_password_layout);
        login_btn=(TextView)findViewById(R.id.login_btn);
        password_textview=(TextView)findViewById(R.id.password_textview);
        // The &nbsp; entities become non-breaking spaces, which Html.fromHtml keeps instead of
        // collapsing the way it collapses ordinary spaces.
        password_textview.setText(Html.fromHtml("密&nbsp;&nbsp;码"));
        username_edit=(EditText)findViewById(R.id.username_edit);
        password_edit=(EditText)findViewById(R.id.password_edit);
        netService=new NetService(getApplicationContext());
    }

    private void initHandler(){
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // overridePendingTransition applies to the activity change made just before it, so
                // it has to follow finish here, and startActivity in the handlers below.
                LoginActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            }
        });
        regist_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(LoginActivity.this,RegistActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
            }
        });
        reset_password_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri siteUri = Uri.parse("http://www.magazine-portal.example");
                // Hands the web URI to whatever app handles ACTION_VIEW for it; if no app on the
                // device can, startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, siteUri));
            }
        });
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks compare the exact text, so input made only of spaces passes and is
                // sent untrimmed. The username is checked first, so with both fields empty only
                // the username toast appears.
                if (username_edit.getText().toString().equals("")) {
                    ToastUtil.showMessage(LoginActivity.this, "请输入用户名",Toast.LENGTH_SHORT);
                } else if (password_edit.getText().toString().equals("")) {
                    ToastUtil.showMessage(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT);
                }else{
                    // The callback overrides only onSuccess, so every outcome the shown code
                    // reacts to arrives there.
                    netService.userLogin(username_edit.getText().toString(), password_edit.getText().toString(), new CallBackInterface() {
                        @Override
                        public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
                            try {
                                // Login counts as accepted unless result.success reads exactly
                                // "false"; a JSON boolean false is also coerced to "false" by
                                // getString. If result or its success key is missing,
                                // getJSONObject or getString throws JSONException, which is
                                // rethrown below.
                                if(jsonResult!=null && !jsonResult.getJSONObject("result").getString("success").equals("false")){
                                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                    // The same result object is mapped onto User, so the stored
                                    // fields come from its keys; keys with no matching User field
                                    // are skipped by Gson.
                                    User user = gson.fromJson(jsonResult.getString("result"), User.class);
                                    SharedPreferences userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
                                    // commit writes synchronously before any navigation below.
                                    // MainActivity's bookshelf and settings tabs check login_flag
                                    // in this same "userinfo" file to decide whether to send the
                                    // user here again.
                                    userinfo.edit().putString("userid", user.getUser_id())
                                            .putString("username",user.getUser_name())
                                            .putString("email",user.getEmail())
                                            .putString("phone",user.getMobile())
                                            .putString("blance",user.getUser_money())
                                            .putBoolean("login_flag", true)
                                            .commit();
                                    // Return to wherever the login was requested from
                                    Intent intent=new Intent();
                                    // hasExtra is tested before each getStringExtra so equals is
                                    // never called on null. "bookshelf" and "account" start
                                    // MainActivity, which reads the same "tab" key in onCreate to
                                    // pick its tab. "bookcover" and "article" only finish,
                                    // returning to the caller. A missing or other value starts
                                    // MainActivity on its home tab.
                                    if(getIntent().hasExtra("tab") && getIntent().getStringExtra("tab").equals("bookshelf")){
                                        intent.putExtra("tab", "bookshelf");
                                        intent.setClass(LoginActivity.this,MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }else if(getIntent().hasExtra("tab") && getIntent().getStringExtra("tab").equals("bookcover")){
                                        finish();
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }else if(getIntent().hasExtra("tab") && getIntent().getStringExtra("tab").equals("article")){
                                        finish();
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }else if(getIntent().hasExtra("tab") && getIntent().getStringExtra("tab").equals("account")){
                                        intent.putExtra("tab", "account");
                                        intent.setClass(LoginActivity.this,MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                                    }else{
                                        intent.setClass(LoginActivity.this,MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                                    }
                                }else{
                                    // A null reply shows nothing and leaves the form as it is, so
                                    // the user can press login again.
                                    if(jsonResult!=null) {
                                        ToastUtil.showMessage(LoginActivity.this, "用户名或密码错误!",Toast.LENGTH_SHORT);
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSONException, such as a reply without a result object, is
                                // rethrown unchecked instead of being reported to the user.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Plays the same slide-out-to-right animation as the goback link, so both ways of leaving
        // look alike.
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics pause and resume calls are paired with the activity lifecycle, one in onPause
        // and one in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
