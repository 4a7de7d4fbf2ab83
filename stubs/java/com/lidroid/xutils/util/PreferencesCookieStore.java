// Stand-in for xUtils 2 (com.lidroid.xutils): cookies kept in SharedPreferences ("CookiePrefsFile", name -> value)
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreferencesCookieStore {
	private final SharedPreferences prefs;

	public PreferencesCookieStore(Context context) {
		prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
	}

	/** Keeps a cookie the server set; an expired one (Max-Age=0) removes it. */
	public synchronized void addCookie(HttpCookie cookie) {
		if (cookie.hasExpired()) {
			prefs.edit().remove(cookie.getName()).apply();
		} else {
			prefs.edit().putString(cookie.getName(), cookie.getValue()).apply();
		}
	}

	public synchronized List<HttpCookie> getCookies() {
		List<HttpCookie> list = new ArrayList<HttpCookie>();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			list.add(new HttpCookie(e.getKey(), String.valueOf(e.getValue())));
		}
		return list;
	}
}
