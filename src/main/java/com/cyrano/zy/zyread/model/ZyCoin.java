/*
 * Read-only string record; cmd and number stay null when never filled.
 */
package com.cyrano.zy.zyread.model;

/**
 * 充值金额；手机支付的选项另有短信指令 cmd 和号码 number。
 */
public class ZyCoin {

	private String cash;

	private String cmd;

	private String number;

	public String getCash() {
		return cash;
	}

	public String getCmd() {
		return cmd;
	}

	public String getNumber() {
		return number;
	}
}
