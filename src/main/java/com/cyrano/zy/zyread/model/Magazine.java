/*
 * Read-only record of one issue, filled reflectively: ChannelListAdapter builds lists of it with
 * Gson. Every field, counts included, is a string, so numeric use needs parsing, as openMagazine
 * does with magitemid.
 */
package com.cyrano.zy.zyread.model;

/**
 * 一期杂志：magitemid 为期刊 id，catalogid 为杂志 id，catid 为分类 id。
 * 书架列表里另有 subcribe_id 或 favorite_id。
 */
public class Magazine {

	private String magitemid;

	private String catalogid;

	private String catid;

	private String magazinename;

	private String sourcenum;

	private String image;

	private String share_count;

	private String favorite_count;

	private String click_count;

	private String subcribe_id;

	private String favorite_id;

	public String getMagitemid() {
		return magitemid;
	}

	public String getCatalogid() {
		return catalogid;
	}

	public String getCatid() {
		return catid;
	}

	public String getMagazinename() {
		return magazinename;
	}

	public String getSourcenum() {
		return sourcenum;
	}

	public String getImage() {
		return image;
	}

	public String getShare_count() {
		return share_count;
	}

	public String getFavorite_count() {
		return favorite_count;
	}

	public String getClick_count() {
		return click_count;
	}

	public String getSubcribe_id() {
		return subcribe_id;
	}

	public String getFavorite_id() {
		return favorite_id;
	}
}
