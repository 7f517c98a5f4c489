/*
 * Read-only comment record; every field, rank and time included, is a string shown as received.
 */
package com.cyrano.zy.zyread.model;

/**
 * 评论。
 */
public class Comment {

	private String user_name;

	private String content;

	private String comment_rank;

	private String add_time;

	public String getUser_name() {
		return user_name;
	}

	public String getContent() {
		return content;
	}

	public String getComment_rank() {
		return comment_rank;
	}

	public String getAdd_time() {
		return add_time;
	}
}
