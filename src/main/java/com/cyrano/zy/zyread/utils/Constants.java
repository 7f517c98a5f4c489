package com.cyrano.zy.zyread.utils;

/**
 * 全局常量和运行时状态。
 */
public class Constants {

	/** 发布渠道，统计事件的前缀 */
	public static final String MARKET = "官网";

	/** 当前版本号 */
	public static final double VERSION = 1.0;

	/** 当前版本号的显示文字，和服务器上的版本号逐段比较 */
	public static final String VERSION_STR = "1.0";

	/** 服务器上有更新的版本 */
	public static boolean UPDATE_FLAGE = false;

	/** 新版本的下载地址 */
	public static String APKURL = "";

	/** 书架上次打开的标签：0 收藏的文章，1 收藏的期刊，2 订阅，其它（初始 3）最近阅读 */
	public static int SHELF_STATE = 3;

	/** 文章页的配色方案，1 到 4 */
	public static int STYLE = 1;

	/** 文章页的字号，1 到 3 */
	public static int FONT = 2;
}
