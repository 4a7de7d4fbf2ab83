/*
 * Maps rows of the t_size table to objects holding an integer id plus value and price strings, and
 * carries the same three fields across Android Parcels. writeToParcel writes id, value and price
 * in that order, and the Parcel constructor reads them back in the same order, so the two must
 * change together.
 */
package com.brivinor.photoprint.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "t_size")
public class MaterialBean implements Parcelable {

	/**
	 * NoAutoIncrement means the id is not generated on insert; whatever value the object holds is
	 * stored.
	 */
	@Id
	@NoAutoIncrement
	int id;
	@Column(column = "value")
	String value;
	@Column(column = "price")
	String price;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(value);
		dest.writeString(price);
	}
	public static final Creator<MaterialBean> CREATOR = new Creator<MaterialBean>() {
		public MaterialBean[] newArray(int size) {
			return new MaterialBean[size];
		}

		public MaterialBean createFromParcel(Parcel in) {
			return new MaterialBean(in);
		}
	};
	public MaterialBean(Parcel in) {
		id = in.readInt();
		value = in.readString();
		price = in.readString();
	}

	/**
	 * Leaves id at its default 0.
	 */
	public MaterialBean(String value, String price) {
		this.value = value;
		this.price = price;
	}

	public MaterialBean() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
