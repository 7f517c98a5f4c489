/*
 * Read-only order record; the amount stays a string, so nothing here rounds or reformats it.
 */
package com.cyrano.zy.zyread.model;

/**
 * 支付宝订单（create.order 的应答）。
 */
public class ZfbBean {

	private String order_id;

	private String subject;

	private String money;

	private String notify_url;

	private String return_url;

	public String getOrder_id() {
		return order_id;
	}

	public String getSubject() {
		return subject;
	}

	public String getMoney() {
		return money;
	}

	public String getNotify_url() {
		return notify_url;
	}

	public String getReturn_url() {
		return return_url;
	}
}
