/*
 * Names the table that caches ask-ticket JSON, and its columns, as string constants. The user,
 * village, end-time and ticket-id columns are stored beside the JSON text.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 保存我来请问的Json串
 *
 */
public class AskTicketTable {
	public static final String TABLE_NAME = "ask_ticket_table";

	/**
	 * Maps to the platform's standard "_id" column name, which Android cursor adapters expect.
	 */
	public static final String ID = BaseColumns._ID;

	/**
	 * 用户帐号id
	 */
	public static final String USERID = "userid";

	/**
	 * 所在居住地村
	 */
	public static final String VILLAGEID = "villageid";

	/**
	 * 最晚的时间
	 */
	public static final String ENDTIME = "end_time";

	public static final String ASKTICKETID = "ask_ticket_id";

	/**
	 * 我来请问信息json
	 */
	public static final String JSONDATA = "json";
}
