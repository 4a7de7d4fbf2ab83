/*
 * Holds one shopping cart entry that the xUtils database layer stores in table t_upload_info,
 * keyed by a string id the caller supplies. The entry links to an order, a user and a size through
 * foreign-key columns, and loads its media items through a finder matching shopping_cart_id. It
 * also travels between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must handle fields in the same sequence. toShoppingcar builds an entry from a
 * GoodBean.
 */
package com.brivinor.photoprint.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.entity.GoodBean;
import com.brivinor.photoprint.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车
 * 
 */
@Table(name="t_upload_info")
public class ShoppingCart implements Parcelable{
	@Foreign(column="order_no",foreign="order_no")
	public Order order ;
	@Finder(targetColumn = "shopping_cart_id", valueColumn = "shopping_cart_id")
	private List<MediaModel> medialist=new ArrayList<MediaModel>();//项目中具体的媒体模型
	@Foreign(column = "user_id", foreign = "id")
	public User user;//上传的用户
	@Column(column = "status") 
	public int status = -1;//状态
	@Foreign(column = "size_id", foreign = "id")
	public  SizeBean size;//尺寸
	@Column(column = "old_count")
	public int oldCount;//旧的文件总数
	@Column(column = "prop")
	public String prop ;//属性
	@Column(column="is_selected")
	public int isSelected = -1;
	@Column(column="create_time")
    private String createTime;
	 @Column(column = "shopping_cart_id")
	 @Id
	 @NoAutoIncrement
	 private String shoppingCartId;
	
	public ShoppingCart(){
		
		// The Parcel constructor later overwrites this value with the parcelled one.
		createTime = DateUtil.getCurDateStr();
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; any change to one side must be
	 * mirrored on the other.
	 */
	public ShoppingCart(Parcel in){
		status = in.readInt();
		setShoppingCartId(in.readString());
		size = in.readParcelable(SizeBean.class.getClassLoader());
		user = in.readParcelable(User.class.getClassLoader());
		// readList appends into the list made at field initialisation rather than replacing it.
		in.readList(medialist, MediaModel.class.getClassLoader()); 
		isSelected = in.readInt();
		oldCount = in.readInt();
		prop=in.readString();
		createTime=in.readString();
	}
	/**
	 * Leaves the id, order and prop null, and stores createTime as epoch milliseconds in decimal
	 * text rather than the DateUtil string.
	 */
	public ShoppingCart(List<MediaModel> medialist,User user,int status,SizeBean size,int oldCount) {
		this.medialist = medialist;
		this.user=user;
		this.status=status;
		this.size = size;
		this.oldCount = oldCount;
		this.createTime=System.currentTimeMillis()+"";
	}
	/**
	 * Calls setPrint(true) on every media item; does nothing when the list is empty.
	 */
	public void setIsPrint(){
		for(int i=0;i<medialist.size();i++){
			medialist.get(i).setPrint(true);
		}
	}
	public User getUser() {
		return user;
	}


	public void setUser(User user) {
		this.user = user;
	}


	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	public Order getOrder() {
		return order;
	}


	public void setOrder(Order order) {
		this.order = order;
	}


	public String getShoppingCartId() {
		return shoppingCartId;
	}


	public void setShoppingCartId(String shoppingCartId) {
		this.shoppingCartId = shoppingCartId;
	}


	public SizeBean getSize() {
		return size;
	}


	public void setSize(SizeBean size) {
		this.size = size;
	}


	public void setIsSelected(int isSelected) {
		this.isSelected = isSelected;
		
	}
	public int getIsSelected() {
		return this.isSelected;
		
	}

	public int describeContents() {

		return 0;
	}

	/**
	 * Write order: status, id, size, user, media list, isSelected, oldCount, prop, createTime.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeString(getShoppingCartId());
		dest.writeParcelable(size, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(user, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeList(medialist);
		dest.writeInt(isSelected);
		dest.writeInt(oldCount);
		dest.writeString(prop);
		dest.writeString(createTime);
	}	

	public List<MediaModel> getMedialist() {
		return medialist;
	}

	public void setMedialist(List<MediaModel> medialist) {
		this.medialist = medialist;
	}


	/**
	 * Android uses this static creator to rebuild entries and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ShoppingCart> CREATOR  
	= new Parcelable.Creator<ShoppingCart>() {  

		public ShoppingCart[] newArray(int size) {  
			return new ShoppingCart[size];  
		}  

		public ShoppingCart createFromParcel(Parcel in) {  
			ShoppingCart mShoppingCart = new ShoppingCart(in);  
			return mShoppingCart;  
		}  
		
	};

	/**
	 * Copies the good's id, order id, prop, photo count, size and price into a new entry owned by
	 * the current App.user.
	 */
	public static ShoppingCart toShoppingcar(GoodBean goodBean) {
		ShoppingCart item = new ShoppingCart();
		item.setShoppingCartId(goodBean.getId());
		Order order = new Order();
		order.setOrderNo(goodBean.getOrderId());
		item.setOrder(order);
		item.setProp(goodBean.getProp());
		// Integer.parseInt throws NumberFormatException when the photo count is empty or not
		// numeric.
		item.setOldCount(Integer.parseInt(goodBean.getPhotoCount()));
		// An empty size string becomes 0, so "" gives SizeBean(0, price) and "6" gives value 6;
		// the SizeBean id stays 0.
		item.setSize(new SizeBean(Integer.parseInt(goodBean.getSize().equals("") ? "0": goodBean.getSize()),goodBean.getPrice()));
		item.setUser(App.user);
		return item;
	}
	public int getOldCount() {
		return oldCount;
	}
	public void setOldCount(int oldCount) {
		this.oldCount = oldCount;
	}
	public String getProp() {
		return prop;
	}
	public void setProp(String prop) {
		this.prop = prop;
	}
}
