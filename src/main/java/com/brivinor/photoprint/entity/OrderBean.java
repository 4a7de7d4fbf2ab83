/*
 * Holds one order as read from the server: contact and shipping details, fees, the delivery
 * company and tracking code, and an array of its goods lines. Every field except goods is a
 * string, so amounts and counts reach the screen exactly as sent.
 */
package com.brivinor.photoprint.entity;

/**
 * 服务器返回的订单（Jackson 经 getter 填入字段）
 */
public class OrderBean {
	private String id;
	private String status;
	private String prop;
	private String contact;
	private String tel;
	private String address;
	private String totalFee;
	private String realFee;
	private String price;
	private String photoCount;
	private String transFee;
	private String trans;
	private String createDate;
	private String expressCode;
	private String expressName;
	/**
	 * Null when the response has no goods entry, so code looping over it must check first.
	 */
	private GoodBean[] goods;

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getProp() {
		return prop;
	}

	public String getContact() {
		return contact;
	}

	public String getTel() {
		return tel;
	}

	public String getAddress() {
		return address;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public String getRealFee() {
		return realFee;
	}

	public String getPrice() {
		return price;
	}

	public String getPhotoCount() {
		return photoCount;
	}

	public String getTransFee() {
		return transFee;
	}

	public String getTrans() {
		return trans;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getExpressCode() {
		return expressCode;
	}

	public String getExpressName() {
		return expressName;
	}

	public GoodBean[] getGoods() {
		return goods;
	}
}
