/*
 * Describes one delivery option, a name and a fee kept as text, and can be passed between screens
 * as a Parcelable.
 */
package com.brivinor.photoprint.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 快递方式：text 名称，value 运费
 */
public class Express implements Parcelable {
	private String text;
	/**
	 * Fee as a string, shown as is by the delivery list adapter.
	 */
	private String value;

	public Express() {
	}

	/**
	 * Reads in the same order writeToParcel writes, text then value; changing one side without the
	 * other swaps the fields.
	 */
	private Express(Parcel in) {
		text = in.readString();
		value = in.readString();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<Express> CREATOR = new Parcelable.Creator<Express>() {
		public Express createFromParcel(Parcel in) {
			return new Express(in);
		}

		public Express[] newArray(int size) {
			return new Express[size];
		}
	};
}
