/*
 * Names the online-service cache table and its columns as string constants. It uses the same user,
 * village, type, date and JSON columns as the property message table, keyed by an onlineServicesId
 * column.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 缓存在线服务消息数据
 *
 */
public class PropertyServicesTable {

	public static final String TABLE_NAME  = "property_services_table";
	
	public  static final String ID = BaseColumns._ID;
	
	/**
	 * 消息id
	 */
	public  static final String ONLINE_SERVICE_ID = "onlineServicesId";
	
	/**
	 * 消息类型
	 */
	public static final String TYPE = "type";
	
	/**
	 * 用户id
	 */
	public static final String USERID = "userid";

	/**
	 * 用户所在居住村id	
	 */
	public static final String VILLAGEID = "villageid";
	
	/**
	 * 消息发布日期
	 */
	public static final String DATE = "date";
	
	/**
	 * 缓存数据json数据
	 */
	public static final String JSONDATA = "json";
}
