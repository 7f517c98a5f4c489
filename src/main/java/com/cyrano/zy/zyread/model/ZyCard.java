package com.cyrano.zy.zyread.model;

import java.io.Serializable;

/**
 * 阅读卡。
 */
public class ZyCard implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cardtype_id;

	private String card_name;

	private String price;

	private String remark;

	public String getCardtype_id() {
		return cardtype_id;
	}

	public String getCard_name() {
		return card_name;
	}

	public String getPrice() {
		return price;
	}

	public String getRemark() {
		return remark;
	}
}
