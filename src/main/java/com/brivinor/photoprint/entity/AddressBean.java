/*
 * Carries one shipping address as returned by the server; UserAddress.toUserAddress copies it
 * field by field into the stored form.
 */
package com.brivinor.photoprint.entity;

/**
 * 服务器返回的收货地址（Jackson 经 getter 填入字段）
 */
public class AddressBean {
	/**
	 * Fields absent from the response stay at their defaults: 0 for the ids and null for text.
	 */
	private int id;
	private int userId;
	private String name;
	private String tel;
	private String city;
	private String address;
	private String postCode;

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getTel() {
		return tel;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getPostCode() {
		return postCode;
	}
}
