/*
 * Holds string keys shared across the app as constants. The final class and private constructor
 * prevent subclasses and instances.
 */
package com.qualatec.zhihuishequ.support.utils;

public final class Constant {
	
	private Constant(){}
	
	public static final String CITYS="citys";
	
	public static final String MAIN_CITY="MAIN_CITY";

	/*****
	 * 最新公告
	 */
	public static final String NEWSFOCUS = "newsFocus";
}
