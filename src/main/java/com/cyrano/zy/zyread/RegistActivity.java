/*
 * Collects a username, email, password and its repeat, and checks them locally in a fixed order.
 * Only when every check passes are they sent to the server through NetService.userRegister. The
 * first failed check shows one toast and stops, and nothing is sent. On a successful reply the
 * returned user's id, name and email, plus login_flag=true, are stored in the "userinfo"
 * preferences and MainActivity opens on its account tab. initView must run before initHandler,
 * because the click handlers use the views and the NetService that initView creates.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.model.User;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends Activity {

	TextView goback;
	TextView regist;
	String username;
	String password;
	String repassword;
	String email;
	SharedPreferences userinfo;

	private EditText username_edit, email_edit, password_edit, repassword_edit;
	private CheckBox registinfo_check;
	private TextView redirect_text;
	private NetService netService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		initView();
		initHandler();
	}

	private void initView() {
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		netService = new NetService(getApplicationContext());
		goback = (TextView) findViewById(R.id.goback);
		regist = (TextView) findViewById(R.id.regist);
		username_edit = (EditText) findViewById(R.id.username_edit);
		email_edit = (EditText) findViewById(R.id.email_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);
		repassword_edit = (EditText) findViewById(R.id.repassword_edit);
		redirect_text = (TextView) findViewById(R.id.redirect_text);
		registinfo_check = (CheckBox) findViewById(R.id.registinfo_check);
		// The agreement box starts checked, so regist() blocks on it only when the user unticks
		// it.
		registinfo_check.setChecked(true);
		redirect_text.setText(Html.fromHtml("<u>用户注册协议</u>"));
		// Tapping the underlined text opens RegistTextActivity with the forward slide.
		redirect_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegistActivity.this,
						RegistTextActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

	}

	/**
	 *
	 * @param strParameter
	 * @param limitLength
	 *            限制长度，中文汉字为2位
	 * @param type
	 *            true:小于；false:大于
	 * @return false:字符串长度不合法
	 */
	public boolean validateStrByLength(String strParameter, int limitLength,
			boolean type) {
		// The weight is counted over the default-charset bytes: each non-negative byte adds 1, and
		// each negative byte adds 2 and skips the byte after it. With type true the weight must be
		// at most limitLength; with false it must be at least limitLength. For example, "abc12" is
		// five ASCII bytes, so its weight is 5 and it passes both the 20 upper check and the 5
		// lower check in regist().
		boolean b = false;
		int temp_int = 0;
		byte[] b_byte = strParameter.getBytes();
		for (int i = 0; i < b_byte.length; i++) {
			if (b_byte[i] >= 0) {
				temp_int += 1;
			} else {
				temp_int += 2;
				i++;
			}
		}
		if (type) {
			if (temp_int <= limitLength) {
				b = true;
			}
		} else {
			if (temp_int >= limitLength) {
				b = true;
			}
		}
		return b;
	}

	private void regist() {
		username = username_edit.getText().toString();
		password = password_edit.getText().toString();
		email = email_edit.getText().toString();
		repassword = repassword_edit.getText().toString();

		// Checks run in this order and only the first failure is reported. Empty fields are tested
		// after trim(), so a field holding only spaces counts as empty, but every later check uses
		// the untrimmed text.
		if (!registinfo_check.isChecked()) {
			ToastUtil.showMessage(RegistActivity.this, "您没有同意用户注册协议",
					Toast.LENGTH_SHORT);
		} else if (username.trim().equals("")) {
			ToastUtil.showMessage(RegistActivity.this, "请输入用户名",
					Toast.LENGTH_SHORT);
		} else if (email.trim().equals("")) {
			ToastUtil.showMessage(RegistActivity.this, "请输入邮箱",
					Toast.LENGTH_SHORT);
		} else if (password.trim().equals("")) {
			ToastUtil.showMessage(RegistActivity.this, "请输入密码",
					Toast.LENGTH_SHORT);
		} else {
			// In Java, \w without flags means [A-Za-z0-9_], so the whole username must be one or
			// more of those characters.
			String username_check = "^\\w+$";
			Pattern regex_username = Pattern.compile(username_check);
			Matcher matcher_username = regex_username.matcher(username);
			boolean isMatched_username = matcher_username.matches();
			if (!isMatched_username) {
				ToastUtil.showMessage(RegistActivity.this,
						"请输入正确的用户名（汉字、字母、数字）", Toast.LENGTH_SHORT);
			} else {
				try {
					new String(username.getBytes("gb2312"), "iso-8859-1");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// The upper bound is tested before the lower one: a weight of 21 or more gets the
				// too-long toast. For example, "abcd" has weight 4 and gets the too-short toast.
				if (!validateStrByLength(username, 20, true)) {
					ToastUtil.showMessage(RegistActivity.this, "用户名长度不能超过20个字符",
							Toast.LENGTH_SHORT);
				} else if (!validateStrByLength(username, 5, false)) {
					ToastUtil.showMessage(RegistActivity.this, "用户名长度不能少于5个字符",
							Toast.LENGTH_SHORT);
				} else {
					// The local part is an alphanumeric followed by one or more alphanumerics,
					// each optionally preceded by '-', '|' or '.', so it needs at least two
					// characters; a single letter before '@' is rejected. Then come one or more
					// domain labels, each ending in '.', with at most one hyphenated part each,
					// and a letters-only suffix of two or more letters.
					String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
					Pattern regex = Pattern.compile(check);
					Matcher matcher = regex.matcher(email);
					boolean isMatched = matcher.matches();
					if (!isMatched) {
						ToastUtil.showMessage(RegistActivity.this, "请输入正确邮箱地址",
								Toast.LENGTH_SHORT);
					} else if (repassword.equals(password)) {
						netService.userRegister(username, password, email,
								new CallBackInterface() {
									@Override
									public void onSuccess(int responseType,
											JSONObject jsonResult,
											JSONArray jsonArray) {
										try {
											// Any "success" value other than the string "false"
											// counts as success. A non-null reply without "result"
											// goes to the failure toast, and a null reply shows
											// nothing.
											if (jsonResult != null
													&& jsonResult
															.has("result")
													&& !jsonResult.getJSONObject(
															"result")
															.getString(
																	"success")
															.equals("false")) {
												Gson gson = new GsonBuilder()
														.disableHtmlEscaping()
														.create();
												// The "result" object is read back as a JSON string
												// and mapped onto User with Gson.
												User user = gson.fromJson(
														jsonResult
																.getString("result"),
														User.class);
												Intent intent = new Intent();
												// commit() writes synchronously, so the stored user
												// fields and login_flag are saved before
												// MainActivity starts.
												userinfo.edit()
														.putString("userid",
																user.getUser_id())
														.putString("username",
																user.getUser_name())
														.putString("email",
																user.getEmail())
														.putBoolean(
																"login_flag",
																true).commit();
												intent.putExtra("tab", "account");
												intent.setClass(
														RegistActivity.this,
														MainActivity.class);
												startActivity(intent);
												overridePendingTransition(
														R.anim.in_from_right,
														R.anim.out_to_left);
											} else if(jsonResult != null){
												ToastUtil.showMessage(
														RegistActivity.this,
														"注册失败", Toast.LENGTH_SHORT);
											}
										} catch (JSONException e) {
											// A "result" without "success", or any other JSON type
											// mismatch, is rethrown unchecked out of the callback.
											throw new RuntimeException(e);
										}
									}
								});
					} else {
						ToastUtil.showMessage(RegistActivity.this, "重复密码错误",
								Toast.LENGTH_SHORT);
					}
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

		regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regist();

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
		// This ends the MobclickAgent analytics session for this screen, and onResume starts it
		// again.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
