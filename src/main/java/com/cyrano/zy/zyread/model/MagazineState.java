package com.cyrano.zy.zyread.model;

import java.io.Serializable;

/**
 * 杂志的收藏、订阅状态。
 */
public class MagazineState implements Serializable {

	private static final long serialVersionUID = 1L;

	private String is_favorite;

	private String is_subcribe;
}
