/*
 * Observer that turns each non-null notification into a short toast, shown with the context given
 * at construction.
 */
package com.cyrano.zy.zyread.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

/**
 * 观察 ErrorMessage，把收到的消息显示成 Toast。
 */
public class MessageToast implements Observer {

	private Context context;

	public MessageToast(Context context) {
		this.context = context;
	}

	@Override
	public void update(Observable observable, Object data) {
		// A notifyObservers() call with no argument passes null, so it shows nothing.
		if (data != null) {
			ToastUtil.showMessage(context, data.toString(), Toast.LENGTH_SHORT);
		}
	}
}
