/*
 * Describes one side-menu entry, fixed at construction: its label, its icon resource and the tag
 * of the fragment it opens.
 */
package com.brivinor.photoprint.entity;

/**
 * 左侧菜单项
 */
public class LeftMemuBean {
	private String text;
	private int url;// 图标资源 id
	private String tag;// 对应 Fragment 的标签

	public LeftMemuBean(String text, int url, String tag) {
		this.text = text;
		this.url = url;
		this.tag = tag;
	}

	public String getText() {
		return text;
	}

	public int getUrl() {
		return url;
	}

	public String getTag() {
		return tag;
	}
}
