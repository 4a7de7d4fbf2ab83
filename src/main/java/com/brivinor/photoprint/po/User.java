/*
 * Models the user both as a row in t_user and as a Parcelable passed between screens. The key is
 * not generated, so the server's id must be set before saving. The parcel holds id, tel, account
 * and name in one fixed order, which the private constructor reads back.
 */
package com.brivinor.photoprint.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户：id 由服务器分配，-1 表示未登录
 */
@Table(name = "t_user")
public class User implements Parcelable {
	@Id
	@NoAutoIncrement
	private int id;
	@Column(column = "tel")
	private String tel;
	@Column(column = "account")
	private String account;
	@Column(column = "name")
	private String name;

	public User() {
	}

	/**
	 * Must mirror writeToParcel's order exactly; a new field has to go at the same position in
	 * both.
	 */
	private User(Parcel in) {
		id = in.readInt();
		tel = in.readString();
		account = in.readString();
		name = in.readString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(tel);
		dest.writeString(account);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
