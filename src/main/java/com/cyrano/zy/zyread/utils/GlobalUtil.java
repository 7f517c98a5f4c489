/*
 * Shared helpers: an MD5 digest of UTF-8 text, a comparison of version strings segment by segment
 * as numbers, and a dialog that asks before finishing the given activity.
 */
package com.cyrano.zy.zyread.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 公共工具方法。
 */
public class GlobalUtil {

	/**
	 * 字符串（UTF-8）的 MD5 摘要。
	 */
	public static byte[] getMD5(String str) {
		// Both checked exceptions are rethrown unchecked, so callers need no try block; a null str
		// throws NullPointerException.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 按点分的各段整数比较两个版本号，缺少的段算 0："1.10" 比 "1.9" 新。
	 * 返回负数、0 或正数；某段不是数字时抛出 NumberFormatException。
	 */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// A missing segment counts as 0, so "1.0" equals "1": at i=1 the loop compares 0 with
			// 0 and falls through to return 0. For "1.10" against "1.9", i=0 gives 0, then i=1
			// compares 10 with 9 and returns a positive number.
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * 返回键：询问是否退出，确定时关闭 activity。
	 */
	public static void back(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("确定退出吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
