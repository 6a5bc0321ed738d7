/*
 * Names the property message cache table and its columns as string constants. Each row pairs a
 * message id, type, user, village and publish date with JSON whose layout depends on the message
 * type.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 缓存公告、聚餐、活动召集消息。
 *
 */
public class PropertyMsgTable {

	public static final String TABLE_NAME  = "property_msg_table";
	
	public  static final String ID = BaseColumns._ID;
	
	/**
	 * 消息id
	 */
	public  static final String MSGID = "msgid";
	
	/**
	 * 消息类型：公告、聚餐、活动召集。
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
	 * 缓存数据json数据，打包为列表，和具体消息结构有关。
	 */
	public static final String JSONDATA = "json";
}
