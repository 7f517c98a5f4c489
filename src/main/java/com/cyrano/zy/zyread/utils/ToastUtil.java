/*
 * Thin wrapper that builds a toast and shows it at once, for the duration the caller gives.
 */
package com.cyrano.zy.zyread.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示 Toast。
 */
public class ToastUtil {

	public static void showMessage(Context context, CharSequence text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
