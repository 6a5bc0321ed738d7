/*
 * Names the table that caches government messages, and its columns, as string constants. A type
 * column separates the message kinds, and a date column holds the publish date, both stored beside
 * the JSON for each user and village.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 保存民意征集，村务公开，社区活动消息
 * 
 */
public class GovernMsgTable {

	public static final String TABLE_NAME  = "govern_msg_table";
	
	public  static final String ID = BaseColumns._ID;
	
	/**
	 * 消息id
	 */
	public  static final String MSGID = "msgid";
	
	/**
	 * 消息类型：民意征集、村务公开、社区活动
	 */
	public static final String TYPE = "type";
	
	/**
	 * 用户id
	 */
	public static final String USERID = "userid";

	/**
	 * 用户所在居住地村id
	 */
	public static final String VILLAGEID = "villageid";
	
	/**
	 * 消息发布日期
	 */
	public static final String DATE = "date";
	
	/**
	 * 消息json数据
	 */
	public static final String JSONDATA = "json";
}
