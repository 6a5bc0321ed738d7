/*
 * Names the table of locally favorited villages, and its columns, as string constants. It holds a
 * user's village id, name and type beside the village JSON.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 本地收藏的村庄信息
 * 
 */
public class FavoriteVillageTable {
	public static final String TABLE_NAME = "favorite_village_table";
	
	/**
	 * Standard "_id" column name from BaseColumns.
	 */
	public  static final String ID = BaseColumns._ID;
	
	/**
	 * 用户id
	 */
	public static final String USERID = "userid";
	
	/**
	 * 村庄id
	 */
	public static final String VILLAGEID = "villageid";
	
	/**
	 * 村庄名称
	 */
	public static final String VILLAGE_NAME = "village_name";
	
	/**
	 * 类型
	 */
	public static final String TYPE = "type";
	
	/**
	 * 村庄信息json
	 */
	public static final String JSONDATA = "json";

}
