/*
 * Lets a logged-in user change the bound phone number. It takes the login password, the new number
 * and its repeat, then sends the stored user id, the password and the number through
 * NetService.updatePhone. A result.status_code of "1" closes the screen with the backward slide;
 * otherwise the server's status_message is shown as a toast. Nothing is sent unless login_flag in
 * the "userinfo" preferences is true.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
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

public class ResetPhoneActivity extends Activity {

	TextView goback;
	TextView changePhone;
	SharedPreferences userinfo;
	private EditText password_edit, phone_edit, rePhone_edit;
	private String password, phoneNum, rePhoneNum;

	private NetService netService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetphone);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		initView();
		initHandler();
	}

	private void initView() {
		netService = new NetService(getApplicationContext());
		goback = (TextView) findViewById(R.id.goback);
		changePhone = (TextView) findViewById(R.id.changePhone);
		password_edit = (EditText) findViewById(R.id.password_edit);
		phone_edit = (EditText) findViewById(R.id.phone_edit);
		rePhone_edit = (EditText) findViewById(R.id.rePhone_edit);
	}

	private void submit() {
		password = password_edit.getText().toString();
		phoneNum = phone_edit.getText().toString();
		rePhoneNum = rePhone_edit.getText().toString();

		// Only the password and the first number are checked for blank after trim(). A blank
		// repeat then fails the equality check, because the first number is non-blank.
		if (password.trim().equals("")) {
			ToastUtil.showMessage(ResetPhoneActivity.this, "请输入登录密码",
					Toast.LENGTH_SHORT);
		} else if (phoneNum.trim().equals("")) {
			ToastUtil.showMessage(ResetPhoneActivity.this, "请输入手机号",
					Toast.LENGTH_SHORT);
		} else {
			// When login_flag is false or missing, submit() ends silently, with no request and no
			// toast.
			if (userinfo.getBoolean("login_flag", false)) {
				// The numbers are compared exactly, untrimmed, so "12" and " 12" give the mismatch
				// toast.
				if (phone_edit.getText().toString()
						.equals(rePhone_edit.getText().toString())) {
					// Unlike the password change, this call identifies the user by the stored
					// userid, which defaults to "" when absent.
					netService.updatePhone(userinfo.getString("userid", ""),
							password, phoneNum, new CallBackInterface() {
								@Override
								public void onSuccess(int responseType,
										JSONObject jsonResult, JSONArray jsonArray) {
									try {
										// The status code is compared as a string, so only the
										// text "1" counts as success.
										if (jsonResult != null
												&& jsonResult.getJSONObject(
														"result")
														.getString("status_code")
														.equals("1")) {
											// On success the screen simply closes and returns to
											// whatever screen opened it.
											finish();
											overridePendingTransition(
													R.anim.in_from_left,
													R.anim.out_to_right);
										} else if(jsonResult != null){
											// The toast text comes from the server. If
											// status_message is missing, getString throws, and the
											// exception is rethrown unchecked.
											ToastUtil
													.showMessage(
															ResetPhoneActivity.this,
															jsonResult
																	.getJSONObject(
																			"result")
																	.getString(
																			"status_message"),
															Toast.LENGTH_SHORT);
										}
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}
							});
				} else {
					ToastUtil.showMessage(ResetPhoneActivity.this, "重复手机号错误",
							Toast.LENGTH_SHORT);
				}
			}

		}
	}

	private void initHandler() {
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		changePhone.setOnClickListener(new View.OnClickListener() {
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
