/*
 * Stand-in for Flurry's analytics agent, an outside analytics service: it only logs.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
		Log.v("FlurryAgent", "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.v("FlurryAgent", "onEndSession");
	}

	public static void logEvent(String event) {
		Log.v("FlurryAgent", "logEvent " + event);
	}

	public static void setUserId(String userId) {
		Log.v("FlurryAgent", "setUserId " + userId);
	}
}
