/*
 * Shows the splash layout, waits two seconds in a background AsyncTask, then asks the server for
 * release entries. The callback runs the same highest-version scan as the settings screen and
 * writes the update flag and download URL into static Constants fields. If the flag is set, a
 * non-cancelable dialog either opens the download URL or closes the splash, and neither button
 * starts MainActivity. Otherwise, including after a null or keyless response, the splash finishes
 * and MainActivity opens with a slide animation. Umeng analytics is notified on each pause and
 * resume.
 */
package com.cyrano.zy.zyread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.Constants;
import com.cyrano.zy.zyread.utils.GlobalUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    private NetService netService;
	SharedPreferences initFlag;
	SharedPreferences userinfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        netService = new NetService(this);
        initFlag = getSharedPreferences("initflage_prefername",
                Context.MODE_PRIVATE);
        userinfo = getSharedPreferences("userinfo",
                Context.MODE_PRIVATE);
        new InitTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the onResume call below so the analytics library can time how long this
        // screen is visible.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

	/**
     * 启动页停留两秒后检查版本更新
     * 
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
			try {
				// Runs off the main thread, so the wait does not stop the splash from drawing.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked, which fails the task instead of going on to
				// the version check.
				throw new RuntimeException(e);
			}
			return null;
        }

        @Override
        protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread once the two-second wait ends, so the version
			// request is issued from there.
			netService.getVersion(new CallBackInterface() {

                @Override
                public void onSuccess(int responseType, JSONObject jsonResult,
                                      JSONArray jsonArray) {
                    // The user left the splash with back before the answer came: start nothing.
                    if (WelcomeActivity.this.isFinishing()) {
                        return;
                    }
                    // A null response or one without "result" skips the check and goes straight to
                    // MainActivity in the final else branch.
                    if (jsonResult != null && jsonResult.has("result")) {
                        try {
                            JSONArray list = jsonResult.getJSONArray("result");
                            if (list.length() > 0) {
                                // Same highest-version scan as SettingFrament: VERSION_STR 1.2 with
                                // entries 1.5 then 1.3 keeps the download_url from 1.5.
                                String version = Constants.VERSION_STR;
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject json = list.getJSONObject(i);
                                    if (GlobalUtil.compareVersion(version, json.getString("version")) < 0) {
                                        Constants.UPDATE_FLAGE = true;
                                        version = json.getString("version");
                                        if (json.getString("download_url") != null) {
                                            if (!json.getString("download_url").equals("")) {
                                                Constants.APKURL = json.getString("download_url");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            // A malformed entry ends the scan; startup goes on as below.
                            e.printStackTrace();
                        }
                        // Tests the static flag, so a value already set by earlier code in this
                        // process also routes here; with an empty array and the flag unset,
                        // startup continues to MainActivity.
                        if (Constants.UPDATE_FLAGE) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                            builder.setTitle("发现新版本,不更新将无法继续使用，确认更新?");
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            // Back cannot dismiss the dialog, so the user must choose; both
                            // buttons finish this activity, which ends startup without opening
                            // MainActivity.
                            builder.setCancelable(false);

                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            builder.create().cancel();
                                            Intent intent;
                                            Uri apkUri = Uri
                                                    .parse(Constants.APKURL);
                                            intent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    apkUri);
                                            // Hands the stored APKURL to whatever app handles
                                            // ACTION_VIEW for it, then closes the splash.
                                            WelcomeActivity.this.startActivity(intent);
                                            WelcomeActivity.this.finish();
                                        }
                                    });

                            builder.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            builder.create().cancel();
                                            WelcomeActivity.this.finish();
                                        }
                                    });
                            builder.create().show();
                        } else {

                            Intent intent = new Intent();
                            intent.setClass(WelcomeActivity.this,
                                    MainActivity.class);
                            // Finishing the splash before the launch keeps it off the back stack,
                            // so back from MainActivity does not return here; the animation call
                            // follows startActivity as the transition requires.
                            WelcomeActivity.this.finish();
                            WelcomeActivity.this.startActivity(intent);
                            WelcomeActivity.this.overridePendingTransition(R.anim.in_from_right,
                                    R.anim.out_to_left);
                        }

                    } else {
                        // Same launch as above, used when the response carries no usable result.
                        Intent intent = new Intent();
                        intent.setClass(WelcomeActivity.this,
                                MainActivity.class);
                        WelcomeActivity.this.finish();
                        WelcomeActivity.this.startActivity(intent);
                        WelcomeActivity.this.overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);
                    }
                }
            });

            super.onPostExecute(result);
        }

    }
}
