/*
 * Lets a logged-in user change the password. It reads the old password, the new one and its
 * repeat, then sends the stored username with the old and new passwords through
 * NetService.updatePassword. A reply whose result.success is exactly "true" opens MainActivity on
 * its account tab, and any other non-null reply shows a wrong-password toast. The username and the
 * login_flag gate both come from the "userinfo" preferences, so a login or registration must
 * already have filled them.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {

	TextView goback;
	TextView changePassword;
	SharedPreferences userinfo;
	private EditText oldpassword_edit, newpassword_edit, repassword_edit;
	private String password, newpassword, repassword;

	private NetService netService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpassword);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		initView();
		initHandler();
	}

	private void initView() {
		netService = new NetService(getApplicationContext());
		goback = (TextView) findViewById(R.id.goback);
		changePassword = (TextView) findViewById(R.id.changePassword);
		oldpassword_edit = (EditText) findViewById(R.id.oldpassword_edit);
		newpassword_edit = (EditText) findViewById(R.id.newpassword_edit);
		repassword_edit = (EditText) findViewById(R.id.repassword_edit);
	}

	private void submit() {
		password = oldpassword_edit.getText().toString();
		newpassword = newpassword_edit.getText().toString();
		repassword = repassword_edit.getText().toString();

		// Only the old and new fields are checked for blank after trim(). An empty repeat field is
		// still caught by the equality check below, because by then the new password is non-blank.
		if (password.trim().equals("")) {
			ToastUtil.showMessage(ResetPasswordActivity.this, "请输入原始密码",
					Toast.LENGTH_SHORT);
		} else if (newpassword.trim().equals("")) {
			ToastUtil.showMessage(ResetPasswordActivity.this, "请输入新密码",
					Toast.LENGTH_SHORT);
		} else {
			// When login_flag is false or was never set, no request is sent and no message
			// appears.
			if (userinfo.getBoolean("login_flag", false)) {
				// The repeat is compared exactly, without trimming, so "abc" and "abc " do not
				// match.
				if (newpassword_edit.getText().toString()
						.equals(repassword_edit.getText().toString())) {
					// The stored username defaults to "" if it was never saved.
					netService.updatePassword(userinfo.getString("username", ""),
							password, newpassword, new CallBackInterface() {
								@Override
								public void onSuccess(int responseType,
										JSONObject jsonResult, JSONArray jsonArray) {
									try {
										// Success requires the exact string "true". A missing
										// "result" or "success" key throws JSONException, which is
										// rethrown unchecked, and a null reply does nothing.
										if (jsonResult != null
												&& jsonResult.getJSONObject(
														"result")
														.getString("success")
														.equals("true")) {
											Intent intent = new Intent();
											intent.putExtra("tab", "account");
											intent.setClass(
													ResetPasswordActivity.this,
													MainActivity.class);
											startActivity(intent);
											overridePendingTransition(
													R.anim.in_from_right,
													R.anim.out_to_left);
										} else if(jsonResult != null){
											ToastUtil
													.showMessage(
															ResetPasswordActivity.this,
															"密码错误", Toast.LENGTH_SHORT);
										}
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}
							});
				} else {
					ToastUtil.showMessage(ResetPasswordActivity.this, "重复密码错误",
							Toast.LENGTH_SHORT);
				}
			}

		}
	}

	private void initHandler() {
		// Both Back paths, this button and onBackPressed, close the screen with the slide-to-right
		// animation.
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
