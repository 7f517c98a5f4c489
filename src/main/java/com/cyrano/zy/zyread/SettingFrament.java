/*
 * Runs the settings tab: it shows the app version from Constants.VERSION_STR and wires three image
 * buttons, two of which open the account and charge screens with a slide animation while the third
 * asks the server for release entries. The version check scans the returned entries for the
 * highest version above the current one and stores the update flag and download URL in static
 * Constants fields that WelcomeActivity also writes. When the flag is set, a non-cancelable dialog
 * offers to open the download URL in a viewer; otherwise a toast says the app is current.
 */
package com.cyrano.zy.zyread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrano.zy.zyread.net.CallBackInterface;
import com.cyrano.zy.zyread.net.NetService;
import com.cyrano.zy.zyread.utils.Constants;
import com.cyrano.zy.zyread.utils.GlobalUtil;
import com.cyrano.zy.zyread.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFrament extends GlobalFragment {

    private ImageView accountBtn, chargeBtn, updateBtn;
    private TextView visionText;
    private SharedPreferences userinfo;
    private NetService netService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.activity_main_tab_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userinfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // netService is created before any click can call checkVision, and initView must precede
        // initData and initHandler because they set text and listeners on the views it looks up.
        netService = new NetService(getActivity());
        initView();
        initData();
        initHandler();

    }

    private void initData() {
        visionText.setText("版本信息: " + Constants.VERSION_STR);
    }

    private void initView() {
        // Lookups go through the activity, which works because onActivityCreated runs after
        // onCreateView has added this fragment's layout to its container.
        visionText = (TextView) getActivity().findViewById(R.id.visionText);
        accountBtn = (ImageView) getActivity().findViewById(R.id.accountBtn);
        chargeBtn = (ImageView) getActivity().findViewById(R.id.chargeBtn);
        updateBtn = (ImageView) getActivity().findViewById(R.id.updateBtn);
    }

    private void initHandler() {
        accountBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AccountActivity.class);
                getActivity().startActivity(intent);
                // The slide animation applies to the transition that the startActivity call above
                // just began, so it has to follow that call.
                getActivity().overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
            }
        });

        chargeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ChargeActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
            }
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkVision();
            }
        });
    }

    /**
     * Fetches release entries and prompts when any is newer than Constants.VERSION_STR.
     */
    private void checkVision() {
        netService.getVersion(new CallBackInterface() {

            @Override
            public void onSuccess(int responseType, JSONObject jsonResult,
                                  JSONArray jsonArray) {
                // A null response or one without a "result" key ends the check silently: no dialog
                // and no toast.
                if (jsonResult != null) {
                    if (jsonResult.has("result")) {
                        try {
                            JSONArray list = jsonResult.getJSONArray("result");
                            // An empty array skips the scan, so the outcome rests only on the
                            // flag's existing value.
                            if (list.length() > 0) {
                                String version = Constants.VERSION_STR;
                                // Tracks the highest version seen, so only a strictly newer entry
                                // replaces APKURL: with VERSION_STR 1.2 and entries 1.5 then 1.3, only
                                // the URL from 1.5 is kept.
                                for (int i = 0; i < list.length(); i++) {

                                    JSONObject json = list.getJSONObject(i);
                                    // Versions compare part by part, so "1.10" ranks above "1.9".
                                    if (GlobalUtil.compareVersion(version, json.getString("version")) < 0) {
                                        Constants.UPDATE_FLAGE = true;
                                        version = json.getString("version");
                                        // getString throws JSONException when download_url is
                                        // absent, which the catch below turns into the failure
                                        // toast; an empty URL leaves the previous APKURL in place.
                                        if (json.getString("download_url") != null) {
                                            if (!json.getString("download_url").equals("")) {
                                                Constants.APKURL = json.getString("download_url");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            // A malformed entry is reported to the user as a failed check.
                            ToastUtil.showMessage(getActivity(), "版本检查失败", Toast.LENGTH_SHORT);
                            // Returning here skips the prompt even if an earlier entry already set
                            // the flag.
                            return;
                        }
                        // Tests the static Constants flag rather than a local result, so it also
                        // reflects whatever value other code, such as WelcomeActivity's startup
                        // check, left there.
                        if (Constants.UPDATE_FLAGE) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("发现新版本,不更新将无法继续使用，确认更新?");
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            // Back and outside taps cannot close the dialog, so the user has to
                            // pick one of its buttons.
                            builder.setCancelable(false);

                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            builder.create().cancel();
                                            Intent intent;
                                            // Uses whatever URL the scan stored; if no newer entry
                                            // supplied a non-empty download_url, this is the
                                            // existing Constants.APKURL value, and ACTION_VIEW
                                            // lets the system pick the app that handles it.
                                            Uri apkUri = Uri
                                                    .parse(Constants.APKURL);
                                            intent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    apkUri);
                                            startActivity(intent);

                                        }

                                    });

                            builder.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            builder.create().cancel();
                                        }

                                    });
                            builder.create().show();
                        } else {
                            // Shown whenever the flag is false, including when the array was
                            // empty.
                            ToastUtil.showMessage(getActivity(), "已经是最新版本", Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
    }
}
