/*
 * Names the NongXinTong message table and its id, user and JSON columns as string constants.
 */
package com.qualatec.zhihuishequ.support.database.table;

public class NongXinTongMsgTable {
	public static final String TABLE_NAME  = "nongxintong_msg_table";
	
	/**
	 * Plain "id", not BaseColumns._ID.
	 */
	public  static final String ID = "id";
	
	public  static final String USERID = "userid";
	
	public final static String JSONDATA = "json";
}
