/*
 * Names the city cache table and its id, name and JSON columns as string constants.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 缓存城市信息
 */
public class CityTable {
	/**
	 * The stored table name is "country_table", so code must use this constant rather than a name
	 * derived from the class.
	 */
	public static final String TABLE_NAME = "country_table";

	public static final String ID = BaseColumns._ID;

	/**
	 * 城市ID
	 */
	public static final String CITYID = "city_id";

	/**
	 * 城市名称
	 */
	public static final String CITYNAME = "city_name";

	/**
	 *缓存的json
	 */
	public static final String JSONDATA = "json";

}
