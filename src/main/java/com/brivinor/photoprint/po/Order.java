/*
 * Holds one photo-print order as a record in the t_order table through xUtils annotations, and
 * lets it pass between Android components as a Parcelable. The static converters build an Order
 * from a server OrderBean and attach the user held in App.user. toOrder2 also turns each GoodBean
 * into a ShoppingCart line. writeToParcel and the Parcel constructor must stay in step field by
 * field, because a Parcel gives values back by position. Cart lines are tied to the order through
 * the shared order_no column.
 */
package com.brivinor.photoprint.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.entity.GoodBean;
import com.brivinor.photoprint.entity.OrderBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 订单<h6>Order.java</h6>
 * */
@Table(name = "t_order")
public class Order implements Parcelable {

	@Id
	public int id;
	@Column(column = "order_no")
	public String orderNo;
	@Column(column = "order_date")
	public String orderDate;
	@Column(column = "order_status")
	public String orderStatus;
	/**
	 * Prices and totals are kept as text, as received, not as numbers.
	 */
	@Column(column = "per_price")
	public String perPrice;
	@Column(column = "photo_count")
	public int photoCount;
	@Column(column = "express_price")
	public String expressPrice;
	@Column(column = "name")
	public String name;
	@Column(column = "tel")
	public String tel;
	@Column(column = "address")
	public String address;
	@Column(column = "express_type")
	public String expressType;
	@Column(column = "image_url")
	public String imageUrl;
	@Column(column = "photo_size")
	public String photoSize;
	@Column(column = "print_count")
	public int printCount;
	@Column(column = "sum_price")
	public String sumPrice;
	@Column(column = "real_price")
	public String realPrice;
	/**
	 * Saved as the user's id in user_id, while the object keeps the whole User in memory.
	 */
	@Foreign(column = "user_id", foreign = "id")
	public User user;

	public Order() {
	}

	/**
	 * Leaves perPrice, photoSize, realPrice, imageUrl and printCount at their defaults.
	 */
	public Order(final String orderCode, final String createDate,
			final String status, final String name, final String tel,
			final String address, final String sumPrice,
			final String expressPrice, final String expressType, User user) {
		this.setOrderNo(orderCode);
		this.setOrderDate(createDate);
		this.setOrderStatus(status);
		this.setName(name);
		this.setTel(tel);
		this.setAddress(address);
		this.setSumPrice(sumPrice);
		this.setPhotoCount(photoCount);
		this.setExpressPrice(expressPrice);
		this.setExpressType(expressType);
		this.setUser(user);
	}

	/**
	 * This is the only constructor that fills photo size, per-photo price and photo count; a null
	 * photoCount throws NullPointerException when it is unboxed for setPhotoCount.
	 */
	public Order(final String orderCode, final String orderDate,
			final String status, final String size, final String name,
			final String tel, final String address, final String sumPrice,
			final String sizePrice, final Integer photoCount,
			final String expressPrice, final String expressType, User user) {
		this.setOrderNo(orderCode);
		this.setOrderDate(orderDate);
		this.setOrderStatus(status);
		this.setPhotoSize(size);
		this.setName(name);
		this.setTel(tel);
		this.setAddress(address);
		this.setSumPrice(sumPrice);
		this.setPerPrice(sizePrice);
		this.setPhotoCount(photoCount);
		this.setExpressPrice(expressPrice);
		this.setExpressType(expressType);
		this.setUser(user);
	}

	/**
	 * Assigns the fields directly and is the only constructor taking realPrice; the photo fields
	 * keep their defaults.
	 */
	public Order(String orderCode, String createDate, String status,
			String name, String tel, String address, String sumPrice,
			String realPrice, String expressPrice, String expressType, User user) {
		super();
		this.orderNo = orderCode;
		this.orderDate = createDate;
		this.orderStatus = status;
		this.name = name;
		this.tel = tel;
		this.address = address;
		this.sumPrice = sumPrice;
		this.realPrice = realPrice;
		this.expressPrice = expressPrice;
		this.expressType = expressType;
		this.user = user;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getPerPrice() {
		return perPrice;
	}

	public void setPerPrice(String perPrice) {
		this.perPrice = perPrice;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public String getExpressPrice() {
		return expressPrice;
	}

	public void setExpressPrice(String expressPrice) {
		this.expressPrice = expressPrice;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getExpressType() {
		return expressType;
	}

	public void setExpressType(String expressType) {
		this.expressType = expressType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPhotoSize() {
		return photoSize;
	}

	public void setPhotoSize(String photoSize) {
		this.photoSize = photoSize;
	}

	public int getPrintCount() {
		return printCount;
	}

	public void setPrintCount(int printCount) {
		this.printCount = printCount;
	}

	public String getSumPrice() {
		return sumPrice;
	}

	public void setSumPrice(String sumPrice) {
		this.sumPrice = sumPrice;
	}

	public String getRealPrice() {
		return realPrice;
	}

	public void setRealPrice(String realPrice) {
		this.realPrice = realPrice;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Rebuilds orders through the Parcel constructor; newArray returns an array whose slots are
	 * all null.
	 */
	public static final Creator<Order> CREATOR = new Creator<Order>() {
		@Override
		public Order[] newArray(int size) {
			return new Order[size];
		}

		@Override
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes; adding a field means changing both at the
	 * same position, or every later value shifts.
	 */
	public Order(Parcel in) {
		id = in.readInt();
		orderNo = in.readString();
		orderDate = in.readString();
		orderStatus = in.readString();
		perPrice = in.readString();
		photoCount = in.readInt();
		expressPrice = in.readString();
		name = in.readString();
		tel = in.readString();
		address = in.readString();
		expressType = in.readString();
		imageUrl = in.readString();
		photoSize = in.readString();
		printCount = in.readInt();
		sumPrice = in.readString();
		realPrice = in.readString();
		user = in.readParcelable(User.class.getClassLoader());
		// shoppingCartlist already holds an empty list here, because field initializers run before
		// the constructor body, so readList appends the parcelled lines to it.
		in.readList(shoppingCartlist,   ShoppingCart.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(orderNo);
		dest.writeString(orderDate);
		dest.writeString(orderStatus);
		dest.writeString(perPrice);
		dest.writeInt(photoCount);
		dest.writeString(expressPrice);
		dest.writeString(name);
		dest.writeString(tel);
		dest.writeString(address);
		dest.writeString(expressType);
		dest.writeString(imageUrl);
		dest.writeString(photoSize);
		dest.writeInt(printCount);
		dest.writeString(sumPrice);
		dest.writeString(realPrice);
		// The flag is passed on to User's own writeToParcel.
		dest.writeParcelable(user, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeList(shoppingCartlist);
	}

	/**
	 * Maps a server bean for a single-size order onto a new Order without cart lines.
	 */
	public static Order toOrder(OrderBean orderBean) {

		Order order = new Order();
		order.setOrderNo(orderBean.getId());
		order.setOrderStatus(orderBean.getStatus());
		order.setPhotoSize(orderBean.getProp());
		order.setName(orderBean.getContact());
		order.setTel(orderBean.getTel());
		order.setAddress(orderBean.getAddress());
		order.setSumPrice(orderBean.getTotalFee());
		order.setRealPrice(orderBean.getRealFee());
		order.setPerPrice(orderBean.getPrice());
		// An empty count becomes 0, so "" gives 0 and "12" gives 12; null throws
		// NullPointerException and non-numeric text throws NumberFormatException.
		order.setPhotoCount(Integer.parseInt(orderBean.getPhotoCount().equals(
				"") ? "0" : orderBean.getPhotoCount()));
		order.setExpressPrice(orderBean.getTransFee());
		order.setExpressType(orderBean.getTrans());
		order.setOrderDate(orderBean.getCreateDate());
		order.setExpressCode(orderBean.getExpressCode());
		// Runs after setExpressType(trans), so expressType ends up holding the express name.
		order.setExpressType(orderBean.getExpressName());
		order.setUser(App.user);
		return order;

	}

	/**
	 * Maps a bean that carries a goods array; photo size, per-photo price and photo count stay
	 * unset, and the per-item data lives in the cart lines.
	 */
	public static Order toOrder2(OrderBean orderBean) {

		Order order = new Order();
		order.setOrderNo(orderBean.getId());
		order.setOrderStatus(orderBean.getStatus());
		order.setName(orderBean.getContact());
		order.setTel(orderBean.getTel());
		order.setAddress(orderBean.getAddress());
		order.setExpressPrice(orderBean.getTransFee());
		order.setExpressType(orderBean.getTrans());
		order.setSumPrice(orderBean.getTotalFee());
		order.setRealPrice(orderBean.getRealFee());
		order.setOrderDate(orderBean.getCreateDate());
		order.setExpressCode(orderBean.getExpressCode());
		// As in toOrder, this replaces the trans value set above.
		order.setExpressType(orderBean.getExpressName());
		
		// Each GoodBean becomes one ShoppingCart, kept in array order.
		List<GoodBean> l = Arrays.asList(orderBean.getGoods());
		List<ShoppingCart> shoppingCartlist = new ArrayList<ShoppingCart>();
		for ( GoodBean good:l) {
			shoppingCartlist.add(ShoppingCart.toShoppingcar(good));
		}
		order.setShoppingCartlist(shoppingCartlist );
		order.setUser(App.user);
		return order;

	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getExpressCode() {
		return expressCode;
	}

	public void setExpressCode(String expressCode) {
		this.expressCode = expressCode;
	}

	/**
	 * xUtils fills this from ShoppingCart rows whose order_no equals this order's order_no.
	 */
	@Finder(targetColumn = "order_no", valueColumn = "order_no")
	private List<ShoppingCart> shoppingCartlist = new ArrayList<ShoppingCart>();
	/**
	 * Tracking code set by both converters.
	 */
	String expressCode;

	public List<ShoppingCart> getShoppingCartlist() { 
		return shoppingCartlist;
	}

	public void setShoppingCartlist(List<ShoppingCart> shoppingCartlist) {
		this.shoppingCartlist = shoppingCartlist;
	}

	public static Creator<Order> getCreator() {
		return CREATOR;
	}
	
	
}
