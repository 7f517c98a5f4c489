/*
 * Read-only string record; CardListAdapter displays card_name, price and remark from it.
 */
package com.cyrano.zy.zyread.model;

/**
 * 阅读卡。
 */
public class ZyCard {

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
