/*
 * Serializable so a list of articles can travel as an Intent extra to ArticleActivity. Only
 * subject has a setter; the flag and ids are plain strings kept as received.
 */
package com.cyrano.zy.zyread.model;

import java.io.Serializable;

/**
 * 文章：is_view 为 "1" 可读，"0" 需要阅读卡。收藏列表里另有 favorite_id。
 */
public class Article implements Serializable {

	/**
	 * A fixed version id keeps serialized extras readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String itemid;

	private String subject;

	private String is_view;

	private String magitemid;

	private String magazinename;

	private String sourcenum;

	private String favorite_id;

	public String getItemid() {
		return itemid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIs_view() {
		return is_view;
	}

	public String getMagitemid() {
		return magitemid;
	}

	public String getMagazinename() {
		return magazinename;
	}

	public String getSourcenum() {
		return sourcenum;
	}

	public String getFavorite_id() {
		return favorite_id;
	}
}
