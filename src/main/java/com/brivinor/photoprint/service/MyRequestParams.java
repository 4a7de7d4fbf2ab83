/*
 * Request parameters that add one header entry on every construction.
 */
package com.brivinor.photoprint.service;

import com.lidroid.xutils.http.RequestParams;

public class MyRequestParams extends RequestParams{
public MyRequestParams(){
	super();
	
	addHeader("","");
}
}
