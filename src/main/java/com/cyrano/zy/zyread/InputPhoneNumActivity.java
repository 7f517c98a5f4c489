/*
 * Sends a carrier command by SMS, driven by the launching intent's "type", "cmd" and "number"
 * extras. initData labels the carrier and narrows the reminder text. Pressing next first fetches
 * the user's profile, and only a user with a bound mobile number gets the SMS composer, prefilled
 * with the command for the given number. Users without one are offered ResetPhoneActivity instead.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.zy.zyread.model.User;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputPhoneNumActivity extends Activity {
	private EditText phoneNumEditText;
	private ImageView nextStep;
	private TextView phoneType;
	private TextView phoneRemindText;
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private SharedPreferences userinfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		setContentView(R.layout.activity_inputphonenum);
		initView();
		initData();
		initHandler();
	}
	
	private void initData(){
		// Maps the carrier code to its label; any other value leaves both views unchanged.
		if(getIntent().getStringExtra("type").equals("Mobile")){
			phoneType.setText("移动");
			// Replaces the three-carrier phrase in the layout's reminder text with just the chosen
			// one; the escaped slashes match literal "/" characters.
			phoneRemindText.setText(phoneRemindText.getText().toString().replaceAll("移动\\/联通\\/电信", "移动"));
		}else if(getIntent().getStringExtra("type").equals("Unicom")){
			phoneType.setText("联通");
			phoneRemindText.setText(phoneRemindText.getText().toString().replaceAll("移动\\/联通\\/电信", "联通"));
		}else if(getIntent().getStringExtra("type").equals("CTCC")){
			phoneType.setText("电信");
			phoneRemindText.setText(phoneRemindText.getText().toString().replaceAll("移动\\/联通\\/电信", "电信"));
		}
	}
	
	private void initView() {
		phoneRemindText = (TextView)findViewById(R.id.phoneRemindText);
		phoneNumEditText = (EditText)findViewById(R.id.phoneNumEditText);
		nextStep = (ImageView)findViewById(R.id.nextStep);
		phoneType = (TextView)findViewById(R.id.phoneType);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides out to the right, mirroring the entry animation.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void initHandler(){
		nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The profile is fetched on each tap, so a number bound meanwhile through
				// ResetPhoneActivity is seen on the next press.
				new NetService(InputPhoneNumActivity.this).getUserInfo(userinfo.getString("userid", ""), new CallBackInterface() {
					@Override
					public void onSuccess(int responseType, JSONObject jsonResult, JSONArray jsonArray) {
						try {
							if(jsonResult!=null&&jsonResult.has("result")){
								User user = gson.fromJson(jsonResult.getString("result"), User.class); 
								// Null and empty both count as no bound number.
								if(user.getMobile()==null||user.getMobile().equals("")){
									new AlertDialog.Builder(InputPhoneNumActivity.this)
									.setTitle("您尚未绑定手机号码") 
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("绑定", new DialogInterface.OnClickListener() { 
										
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											Intent intent = new Intent();
											intent.setClass(InputPhoneNumActivity.this, ResetPhoneActivity.class);
											startActivity(intent);
											overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
										}
									})
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}).show();
								}else{
									// The message text comes from the "cmd" extra, not from
									// phoneNumEditText.
									sendSMS(getIntent().getStringExtra("cmd"));
								}
							}
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		});
	}
	
	private void sendSMS(String smsBody){
		// The smsto URI makes the "number" extra the recipient.
		Uri smsToUri = Uri.parse("smsto:"+getIntent().getStringExtra("number"));
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		// ACTION_SENDTO opens the messaging app with the body filled in; the user still has to
		// send it.
		startActivity(intent);
	}
}
