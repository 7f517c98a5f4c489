/*
 * Shows three tappable layouts, one per carrier; a tap opens PhoneChargeActivity with a "type"
 * extra naming that carrier, and Back returns with the reverse slide. onCreate must call initView
 * before initHandler, because the listeners are attached to the views that initView looks up.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class PhoneTypeActivity extends Activity implements View.OnClickListener {

	private RelativeLayout dxBtn, ltBtn, ydBtn;
	private SharedPreferences userinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		setContentView(R.layout.activity_phonetype);

		initView();
		initData();
		initHandler();
	}

	private void initData() {
	}

	private void initView() {
		dxBtn = (RelativeLayout) findViewById(R.id.dxBtn);
		ltBtn = (RelativeLayout) findViewById(R.id.ltBtn);
		ydBtn = (RelativeLayout) findViewById(R.id.ydBtn);
	}

	private void initHandler() {
		dxBtn.setOnClickListener(this);
		ltBtn.setOnClickListener(this);
		ydBtn.setOnClickListener(this);

	}

	/**
	 * The clicked view's id is compared with each stored layout's id, and the match picks the type
	 * string. A view matching none of the three still starts PhoneChargeActivity, only without a
	 * "type" extra.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, PhoneChargeActivity.class);

		if (v.getId() == ydBtn.getId()) {
			intent.putExtra("type", "Mobile");
		} else if (v.getId() == ltBtn.getId()) {
			intent.putExtra("type", "Unicom");
		} else if (v.getId() == dxBtn.getId()) {
			intent.putExtra("type", "CTCC");
		}
		startActivity(intent);
		// This must come right after startActivity so the slide-in-from-right applies to this
		// transition.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left,
				R.anim.out_to_right);
	}
}
