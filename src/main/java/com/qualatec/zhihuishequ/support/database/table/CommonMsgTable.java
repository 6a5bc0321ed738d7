/*
 * Names the common message table and its columns as string constants.
 */
package com.qualatec.zhihuishequ.support.database.table;

public class CommonMsgTable {
	public static final String TABLE_NAME  = "common_msg_table";
	
	/**
	 * A plain "id" column, unlike most tables here, which use BaseColumns._ID.
	 */
	public  static final String ID = "id";
	
	public  static final String MSGID = "msgid";

	public  static final String MSGTYPE = "msgtype";
	
	public  static final String JSONDATA = "json";
}
