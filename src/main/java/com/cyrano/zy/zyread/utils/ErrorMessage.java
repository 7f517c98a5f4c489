/*
 * Relays error text to observers; setChanged comes first, otherwise notifyObservers delivers
 * nothing.
 */
package com.cyrano.zy.zyread.utils;

import java.util.Observable;

/**
 * 错误消息：setMsg 把消息交给所有观察者（如 MessageToast）。
 */
public class ErrorMessage extends Observable {

	public void setMsg(String msg) {
		setChanged();
		notifyObservers(msg);
	}
}
