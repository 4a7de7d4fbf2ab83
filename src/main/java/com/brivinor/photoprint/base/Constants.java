/*
 * Holds the server endpoint URLs, each built by appending a path to one base URL. It also holds
 * the name of the upload folder and the keys for the SMS verification service.
 */
package com.brivinor.photoprint.base;

/**
 * 常量：服务器接口地址由系统属性 photoprint.server 决定（以 '/' 结尾）
 */
public class Constants {
	/**
	 * Read once when the class loads, and every URL below is built from it then. The property must
	 * therefore be set before any code first touches Constants, or the default is used. Without a
	 * trailing slash the paths run together, e.g. a base ending in "api" yields "apiuser/login".
	 */
	private static final String SERVER = System.getProperty("photoprint.server", "http://127.0.0.1:8080/");

	// 用户
	public static final String LOGIN = SERVER + "user/login";
	public static final String REGISTER = SERVER + "user/register";
	public static final String EXIST = SERVER + "user/exist";
	public static final String RESETPWD = SERVER + "user/resetPwd";
	public static final String LOGOUT = SERVER + "user/logout";
	// 应用
	public static final String CHECK_VERION = SERVER + "app/version";
	public static final String HAS_ACTIVITY = SERVER + "app/activity";
	// 商品
	public static final String GET_INFO = SERVER + "goods/sizes";
	public static final String GET_ONE_GOOD = SERVER + "goods/save";
	public static final String GET_TRANSFEE = SERVER + "order/express";
	// 订单
	public static final String TAKEPARTINTIME = SERVER + "order/shareCount";
	public static final String SUBMIT = SERVER + "order/submit";
	public static final String GETPAYINFO = SERVER + "pay/info";
	public static final String GET_ORDER_LIST = SERVER + "order/list";
	public static final String GET_ORDER_DETAIL = SERVER + "order/detail";
	public static final String CONFIRM_RECEIPT = SERVER + "order/confirm";
	// 收货地址
	public static final String GET_ADDRESS_LIST = SERVER + "address/list";
	public static final String ADD_NEW_ADDRESS = SERVER + "address/add";
	public static final String UPDATE_NEW_ADDRESS = SERVER + "address/update";
	public static final String DELETE_ADDRESS = SERVER + "address/delete";
	// 其他
	public static final String FEEDBACK = SERVER + "feedback";
	public static final String UPLOAD_PHOTO = SERVER + "photo/upload";
	public static final String WECHATSHAREURL = SERVER + "share";

	/** 上传前压缩图片的目录名（在应用外部 Pictures 目录下） */
	public static final String UPLOAD_PATH = "photoprint";

	/** 短信验证服务的 key 和 secret */
	public static final String APPKEY = "photoprint-sms";
	public static final String APPSECRET = "photoprint-sms-secret";
}
