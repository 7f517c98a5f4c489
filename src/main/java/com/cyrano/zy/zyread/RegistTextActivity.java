/*
 * Shows a fixed screen and loads no data. goback and the back key both close it with the same
 * left-to-right slide, and onResume and onPause report the page to MobclickAgent as a pair.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 用户注册协议: shows the agreement text held in the string resources; goback closes it.
 */
public class RegistTextActivity extends Activity {

	TextView goback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registtext);
		goback = (TextView) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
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
