/*
 * Holds one line of an order as read from the server, with every value, counts and prices
 * included, kept as a string.
 */
package com.brivinor.photoprint.entity;

/**
 * 订单中的一项商品（一个购物车项）（Jackson 经 getter 填入字段）
 */
public class GoodBean {
	/**
	 * Strings keep each value exactly as sent, e.g. a price of "12.50" is not rounded; there are
	 * no setters.
	 */
	private String id;
	private String orderId;
	private String prop;
	private String photoCount;
	private String size;
	private String price;

	public String getId() {
		return id;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProp() {
		return prop;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public String getSize() {
		return size;
	}

	public String getPrice() {
		return price;
	}
}
