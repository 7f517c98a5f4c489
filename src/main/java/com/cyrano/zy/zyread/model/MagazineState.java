/*
 * Two string flags with neither getters nor setters in this class.
 */
package com.cyrano.zy.zyread.model;

/**
 * 杂志的收藏、订阅状态。
 */
public class MagazineState {

	private String is_favorite;

	private String is_subcribe;
}
