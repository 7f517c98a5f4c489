/*
 * Reports app open and exit to Flurry analytics. onCreate starts a session and tags the user with
 * the phone's device id, or with a fixed no-device label when none is available; onTerminate logs
 * the exit event and ends the session. Every event name starts with Constants.MARKET.
 */
package com.cyrano.zy.zyread;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.cyrano.zy.zyread.utils.Constants;

import greendroid.app.GDApplication;

public class WebReadApplication extends GDApplication {

    @Override
    public void onTerminate() {
        super.onTerminate();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The null checks cover both a missing telephony service and a device that reports no id.
        if (tm != null && tm.getDeviceId() != null) {
            FlurryAgent.logEvent(Constants.MARKET + tm.getDeviceId()
                    + "用户退出应用");
        } else {
            FlurryAgent.logEvent(Constants.MARKET + "无设备号用户退出应用");
        }
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getDeviceId() != null) {
            FlurryAgent.setUserId(tm.getDeviceId());
            FlurryAgent.logEvent(Constants.MARKET + tm.getDeviceId()
                    + "用户打开应用");
        } else {
            FlurryAgent.logEvent(Constants.MARKET + "无设备号用户打开应用");
            FlurryAgent.setUserId("无设备号");
        }
    }

}
