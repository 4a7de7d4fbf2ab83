/*
 * Models a shipping address that is stored in t_user_address, passed between screens as a
 * Parcelable, and built from a server AddressBean. The owner is kept only as userId, which setUser
 * copies from a User. The primary key is left to the database. Parcel fields go in a fixed order,
 * with isDefault carried as 1 or 0.
 */
package com.brivinor.photoprint.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivinor.photoprint.entity.AddressBean;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 收货地址：id 由服务器分配，未登录时存在本地的由数据库生成（Jackson 经 getter/setter 填入字段）
 */
@Table(name = "t_user_address")
public class UserAddress implements Parcelable {
	@Id
	private int id;
	/**
	 * There is no getter for userId, so this annotation is what exposes the field to Jackson.
	 */
	@JsonProperty
	@Column(column = "userId")
	private int userId;
	@Column(column = "name")
	private String name;
	@Column(column = "tel")
	private String tel;
	@Column(column = "postCode")
	private String postCode;
	@Column(column = "city")
	private String city;
	@Column(column = "address")
	private String address;
	@Column(column = "isDefault")
	private boolean isDefault;

	public UserAddress() {
	}

	/**
	 * id is left at 0 here.
	 */
	public UserAddress(String name, String tel, String postCode, String city, String address,
			boolean isDefault, User user) {
		this.name = name;
		this.tel = tel;
		this.postCode = postCode;
		this.city = city;
		this.address = address;
		this.isDefault = isDefault;
		// A null user throws NullPointerException, since setUser calls user.getId().
		setUser(user);
	}

	private UserAddress(Parcel in) {
		id = in.readInt();
		userId = in.readInt();
		name = in.readString();
		tel = in.readString();
		postCode = in.readString();
		city = in.readString();
		address = in.readString();
		// Any value but 1 reads back as false, matching writeToParcel's 1 for true and 0 for
		// false.
		isDefault = in.readInt() == 1;
	}

	/**
	 * isDefault is not copied, so the result is always non-default; both ids come straight from
	 * the server reply.
	 */
	public static UserAddress toUserAddress(AddressBean bean) {
		UserAddress a = new UserAddress();
		a.id = bean.getId();
		a.userId = bean.getUserId();
		a.name = bean.getName();
		a.tel = bean.getTel();
		a.postCode = bean.getPostCode();
		a.city = bean.getCity();
		a.address = bean.getAddress();
		return a;
	}

	public int getId() {
		return id;
	}

	public void setUser(User user) {
		// Keeps only the id, so a logged-out User gives -1.
		userId = user.getId();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(userId);
		dest.writeString(name);
		dest.writeString(tel);
		dest.writeString(postCode);
		dest.writeString(city);
		dest.writeString(address);
		dest.writeInt(isDefault ? 1 : 0);
	}

	public static final Parcelable.Creator<UserAddress> CREATOR = new Parcelable.Creator<UserAddress>() {
		public UserAddress createFromParcel(Parcel in) {
			return new UserAddress(in);
		}

		public UserAddress[] newArray(int size) {
			return new UserAddress[size];
		}
	};
}
