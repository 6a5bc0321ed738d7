/*
 * Names the village cache table and its columns as string constants. One JSON column holds cached
 * data packed as a list.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 缓存村庄数据
 */
public class CountryTable {
	/**
	 * The stored table name is "village_table", so queries must go through this constant.
	 */
	public static final String TABLE_NAME = "village_table";
	
	public  static final String ID = BaseColumns._ID;

	/**
	 * 村ID
	 */
	public static final String COUNTRYID = "country_id";
	
	/**
	 * 所有缓存数据的json数据（列表打包）
	 */
	public static final String JSONDATA = "json";

}
