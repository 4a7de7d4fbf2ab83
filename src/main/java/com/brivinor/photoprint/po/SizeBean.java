/*
 * Describes one print size, stored by xUtils in table t_size with an explicit int id, a numeric
 * value, a price string and a url. It is parcelled on its own and nested inside ShoppingCart
 * parcels.
 */
package com.brivinor.photoprint.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 尺寸实体
 * 
 */
@Table(name="t_size")
public class SizeBean implements Parcelable{
	@Column(column = "value")
	int value;
	@Column(column = "url")
    String url;
	@Column(column = "price")
	String price;
	/**
	 * Auto-increment is off, so the id must be assigned before saving.
	 */
	@Id
	@NoAutoIncrement
	int id;
	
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
	public SizeBean(){}
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes id, value, price, url; the Parcel constructor reads them back in this same order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(value);
		dest.writeString(price);
		dest.writeString(url);
		
	}
	public SizeBean(Parcel in){
		id = in.readInt();
		value = in.readInt();
		price = in.readString();
		url = in.readString();
	}
	/**
	 * Leaves id at 0 and url null; ShoppingCart.toShoppingcar builds sizes this way.
	 */
	public SizeBean(int size,String price){
		this.value = size;
		this.price = price;
	}
	/**
	 * Android uses this static creator to rebuild SizeBean objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SizeBean> CREATOR  
	= new Parcelable.Creator<SizeBean>() {  
		
		public SizeBean[] newArray(int size) {  
			return new SizeBean[size];  
		}  
		
		public SizeBean createFromParcel(Parcel in) {  
			// 必须按写入的顺序读取数据，不然会出现获取数据出错  
			return new SizeBean(in);  
		}  
		
	};
	public int getValue() {
		return value;
	}
	public void setValue(int value) {
		this.value = value;
	}
	
     
}
