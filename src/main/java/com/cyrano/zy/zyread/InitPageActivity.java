/*
 * Splash screen that stays until the user taps it, then opens MainActivity and finishes itself so
 * the back key does not return here.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class InitPageActivity extends Activity{
	private RelativeLayout initloading;//闪屏
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initloading);
		initloading=(RelativeLayout) findViewById(R.id.initloading);
		initloading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(InitPageActivity.this, MainActivity.class);
					startActivity(intent);
					InitPageActivity.this.finish();
					// The animation override after finish makes MainActivity slide in from the
					// right.
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
}
