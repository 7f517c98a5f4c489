/*
 * Holds one category's id and name; the empty constructor allows reflective filling, the other
 * builds one directly.
 */
package com.cyrano.zy.zyread.model;

/**
 * 杂志分类。
 */
public class Category {

	private String class_id;

	private String class_name;

	public Category() {
	}

	public Category(String class_id, String class_name) {
		this.class_id = class_id;
		this.class_name = class_name;
	}

	public String getClass_id() {
		return class_id;
	}

	public String getClass_name() {
		return class_name;
	}
}
