/*
 * Shows the stored username and the server-side balance of the current user, and offers three ways
 * to top up. onCreate binds the views, fetches user info and writes it into them, then attaches
 * the click handlers. Two buttons open ZfbChargeActivity with charge_type "RSA" or "MD5", and the
 * third opens PhoneTypeActivity, each with a slide-in transition.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.zy.zyread.model.User;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeActivity extends Activity{
	private TextView chargerAccountTextView, currentBalanceTextView, zfbBtn, phoneBtn, zfbwebBtn;
	private SharedPreferences userinfo;
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		setContentView(R.layout.activity_charge);
		initView();
		// initView must run before initData, because the response callback writes to the text
		// views that initView binds.
		initData();
		initHandler();
	}

	private void initData() {
		NetService netService = new NetService(this);
		netService.getUserInfo(userinfo.getString("userid", ""), new CallBackInterface() {
			
			@Override
			public void onSuccess(int responseType, JSONObject jsonResult,
					JSONArray jsonArray) {
				try {
					if (jsonResult != null && jsonResult.has("result")) {
						User user = gson.fromJson(jsonResult.getString("result"), User.class);
						// Both labels append to their layout text, and this happens once per
						// onCreate. The username comes from the stored preferences, not from the
						// response.
						chargerAccountTextView.setText(chargerAccountTextView.getText()+":"+userinfo.getString("username", ""));
						// Only the balance part, taken from the parsed User, is wrapped in red
						// HTML.
						currentBalanceTextView.setText(Html.fromHtml(currentBalanceTextView.getText()+"<font color=\"red\">"+user.getUser_money()+"中邮币</font>"));
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
					
			}
		});
	}

	private void initView() {
		chargerAccountTextView = (TextView)findViewById(R.id.chargerAccountTextView);
		currentBalanceTextView = (TextView)findViewById(R.id.currentBalanceTextView);
		zfbBtn = (TextView)findViewById(R.id.zfbBtn);
		phoneBtn = (TextView)findViewById(R.id.phoneBtn);
		zfbwebBtn = (TextView)findViewById(R.id.zfbwebBtn);
	}
	private void initHandler(){
		zfbBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The two zfb buttons open the same activity and differ only in this charge_type
				// extra.
				intent.putExtra("charge_type", "RSA");
				intent.setClass(ChargeActivity.this, ZfbChargeActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		phoneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(ChargeActivity.this, PhoneTypeActivity.class);
					startActivity(intent);
					 overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
		});	
		
		zfbwebBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("charge_type", "MD5");
				intent.setClass(ChargeActivity.this, ZfbChargeActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed, so the reverse slide applies to the finish that the
		// back press triggers.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}	
}
