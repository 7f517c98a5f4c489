/*
 * Read-only user record; success has no getter here. Money and counts stay strings exactly as
 * received.
 */
package com.cyrano.zy.zyread.model;

/**
 * 用户信息；登录、注册的应答里另有 success。
 */
public class User {

	private String success;

	private String user_id;

	private String user_name;

	private String email;

	private String mobile;

	private String user_money;

	private String share_count;

	private String comment_count;

	public String getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}

	public String getUser_money() {
		return user_money;
	}

	public String getShare_count() {
		return share_count;
	}

	public String getComment_count() {
		return comment_count;
	}
}
