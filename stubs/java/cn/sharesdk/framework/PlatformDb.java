// Stand-in for ShareSDK 2 (cn.sharesdk.framework): the signed-in user of a platform (all null when none)
package cn.sharesdk.framework;

public class PlatformDb {
	private String userId, userName, userGender, userIcon;

	void set(String id, String name, String gender, String icon) {
		userId = id;
		userName = name;
		userGender = gender;
		userIcon = icon;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserGender() {
		return userGender;
	}

	public String getUserIcon() {
		return userIcon;
	}
}
