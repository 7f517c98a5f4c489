/*
 * Shows the stored account's name, email, phone, balance and share and comment counts, and links
 * to sign-out, login, phone-reset and password-reset screens. onCreate opens the private
 * "userinfo" preferences, binds the views and attaches click handlers; each onResume then asks
 * NetService for the user record keyed by the stored userid and fills the views from the reply.
 * The preferences are shared state: the server reply is mixed with cached values from them, and
 * sign-out clears keys in them.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.zy.zyread.model.User;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity {

	private TextView cancel;

	/**
	 * Only used here to parse the server's result string into a User.
	 */
	private Gson gson;
	/**
	 * 更换账号
	 */
	private LinearLayout change_account_layout;
	/**
	 * 修改密码
	 */
	private LinearLayout change_password_layout;
	/**
	 * 更换手机
	 */
	private LinearLayout change_phone_layout;

	/**
	 * 用户名
	 */
	private TextView username;
	/**
	 * 邮件地址
	 */
	private TextView email;
	/**
	 * 分享数
	 */
	private TextView share_count;
	/**
	 * 评论数
	 */
	private TextView comment;
	/**
	 * 电话号码
	 */
	private TextView phone;
	
	/**
	 * 用户金额
	 */
	private TextView blance;
	
	/**
	 * Keys read or written here are userid, username, email, phone, blance and login_flag.
	 */
	private SharedPreferences userinfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userinfo=getSharedPreferences("userinfo", MODE_PRIVATE);
		setContentView(R.layout.activity_account);
		gson=new GsonBuilder().disableHtmlEscaping().create();
		initView();
		// initHandler must run after initView, because it attaches listeners to the fields
		// initView assigns; in the other order the listener calls would throw
		// NullPointerException.
		initHandler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the figures after returning from the reset-phone or
		// reset-password screens.
		initData();
	}
	private void initData() {
		NetService service=new NetService(this);
		// When no userid is stored, as after the cancel handler blanks it, an empty string is
		// sent.
		service.getUserInfo(userinfo.getString("userid", ""),new CallBackInterface() {
			@Override
			public void onSuccess(int tag, JSONObject json, JSONArray jsona) {
				try {
					// A null json changes nothing, so the views keep whatever text they had.
					if (json!=null) {
						if (json.has("result")) {
							// The result value is read as a string and parsed again into User;
							// name and email still come from preferences, not from this record.
							User user=gson.fromJson(json.getString("result"),User.class);
							username.setText(userinfo.getString("username", ""));
							email.setText(userinfo.getString("email", ""));
							share_count.setText(user.getShare_count());
							comment.setText(user.getComment_count());
							phone.setText(user.getMobile());
							blance.setText(user.getUser_money()+"中邮币");
						}else {
							username.setText(userinfo.getString("username", ""));
							email.setText(userinfo.getString("email", ""));
							phone.setText(userinfo.getString("phone", ""));
							blance.setText(userinfo.getString("blance", ""));
							share_count.setText("0");
							comment.setText("0");
						}
					}
				} catch (JSONException e) {
					// Rethrown unchecked, so a malformed reply ends the callback with an exception
					// instead of a partial display.
					throw new RuntimeException(e);
				}
			}
		});
		
	}

	private void initView() {
		cancel = (TextView) findViewById(R.id.cancel);
		change_account_layout = (LinearLayout) findViewById(R.id.change_account_layout);
		change_password_layout = (LinearLayout) findViewById(R.id.change_password_layout);
		change_phone_layout = (LinearLayout) findViewById(R.id.change_phone_layout);
		
		username = (TextView) findViewById(R.id.username);
		email = (TextView) findViewById(R.id.email);
		share_count = (TextView) findViewById(R.id.share_count);
		comment = (TextView) findViewById(R.id.comment_count);
		phone = (TextView) findViewById(R.id.phone);
		blance = (TextView) findViewById(R.id.blance);
		
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Reverses the forward transition used when screens open: enter from left, leave to right.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void initHandler(){
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// commit writes synchronously before MainActivity starts; email, phone and blance
				// are left in place.
				userinfo.edit().putString("userid", "").putString("username", "").putBoolean("login_flag", false).commit();
				Intent intent=new Intent();
				intent.setClass(AccountActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		// Opens LoginActivity without clearing any stored login values.
		change_account_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_register=new Intent();
				intent_register.setClass(AccountActivity.this, LoginActivity.class);
				startActivity(intent_register);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		change_phone_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_register=new Intent();
				intent_register.setClass(AccountActivity.this, ResetPhoneActivity.class);
				startActivity(intent_register);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		change_password_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_register=new Intent();
				intent_register.setClass(AccountActivity.this, ResetPasswordActivity.class);
				startActivity(intent_register);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

}
