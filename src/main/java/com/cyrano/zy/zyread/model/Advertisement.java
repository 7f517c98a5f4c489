/*
 * Only a getter exists; message is filled from outside this class or stays null.
 */
package com.cyrano.zy.zyread.model;

/**
 * 广告：message 以 "|" 分隔，第一段为图片地址。
 */
public class Advertisement {

	private String message;

	public String getMessage() {
		return message;
	}
}
