package com.cyrano.zy.zyread.model;

import java.io.Serializable;

/**
 * 广告：message 以 "|" 分隔，第一段为图片地址。
 */
public class Advertisement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;

	public String getMessage() {
		return message;
	}
}
