/*
 * Single callback through which a gateway request reports back, whether it succeeded or failed.
 */
package com.cyrano.zy.zyread.net;

/**
 * 支付宝网关请求回调：result 为网关返回的原始文本，失败时为 null。
 */
public interface ZfbCallBackInterface {

	public void onSuccess(String result);
}
