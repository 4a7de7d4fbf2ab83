// Stand-in for xUtils 2 (com.lidroid.xutils): HttpUtils_2, the app's second copy of HttpUtils; the same client
package com.lidroid.xutils;

public class HttpUtils_2 extends HttpUtils {
}
