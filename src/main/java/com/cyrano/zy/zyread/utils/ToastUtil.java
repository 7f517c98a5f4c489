package com.cyrano.zy.zyread.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 显示 Toast；不在主线程时转到主线程显示。
 */
public class ToastUtil {

	public static void showMessage(final Context context, final CharSequence text, final int duration) {
		if (context == null || text == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}
}
