/*
 * Request parameter bag in which every field is an optional string and each setter only stores its
 * value. One class serves every request, so a caller sets just the fields that request needs and
 * leaves the rest null. Setters return void, so calls cannot be chained.
 */
package com.cyrano.zy.zyread.model;

/**
 * 请求参数，NetService 以 JSON 放进表单字段 param。Gson 只写出设置过（非 null）的字段。
 */
public class Param {

	/**
	 * Field names are the serialized keys, so renaming a field changes what the server receives;
	 * spellings such as subcribe_id and new_pad must stay exactly as written.
	 */
	private String user_id;

	private String user_name;

	private String password;

	private String new_pad;

	private String email;

	private String mobile;

	/**
	 * num and nums are separate keys; setting one leaves the other unset.
	 */
	private String num;

	private String nums;

	private String keywords;

	private String class_id;

	private String item_id;

	private String magazine_id;

	private String magazine_article_id;

	private String article_id;

	private String favorite_id;

	private String favorite_type;

	private String subcribe_id;

	private String subcribe_type;

	private String recentlyread_type;

	private String log_type;

	private String share_type;

	private String comment_type;

	private String comment_rank;

	private String content;

	private String cardtype_id;

	private String charge_type;

	/**
	 * The amount is a string, so it is sent in whatever format the caller gives it.
	 */
	private String money;

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setNew_pad(String new_pad) {
		this.new_pad = new_pad;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setNums(String nums) {
		this.nums = nums;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setClass_id(String class_id) {
		this.class_id = class_id;
	}

	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}

	public void setMagazine_id(String magazine_id) {
		this.magazine_id = magazine_id;
	}

	public void setMagazine_article_id(String magazine_article_id) {
		this.magazine_article_id = magazine_article_id;
	}

	public void setArticle_id(String article_id) {
		this.article_id = article_id;
	}

	public void setFavorite_id(String favorite_id) {
		this.favorite_id = favorite_id;
	}

	public void setFavorite_type(String favorite_type) {
		this.favorite_type = favorite_type;
	}

	public void setSubcribe_id(String subcribe_id) {
		this.subcribe_id = subcribe_id;
	}

	public void setSubcribe_type(String subcribe_type) {
		this.subcribe_type = subcribe_type;
	}

	public void setRecentlyread_type(String recentlyread_type) {
		this.recentlyread_type = recentlyread_type;
	}

	public void setLog_type(String log_type) {
		this.log_type = log_type;
	}

	public void setShare_type(String share_type) {
		this.share_type = share_type;
	}

	public void setComment_type(String comment_type) {
		this.comment_type = comment_type;
	}

	public void setComment_rank(String comment_rank) {
		this.comment_rank = comment_rank;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCardtype_id(String cardtype_id) {
		this.cardtype_id = cardtype_id;
	}

	public void setCharge_type(String charge_type) {
		this.charge_type = charge_type;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
