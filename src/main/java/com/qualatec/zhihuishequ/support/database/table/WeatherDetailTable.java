/*
 * Names the weather detail table and its columns as string constants. It stores weather JSON for
 * each village together with the village's city name.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

/**
 * 保存天气详情信息
 * 
 */
public class WeatherDetailTable {
	public static final String TABLE_NAME = "weather_detail_table";
	
	public  static final String ID = BaseColumns._ID;
	
	/**
	 * 当前登录帐号居住地村id
	 */
	public static final String VILLAGEID = "villageid";
	
	/**
	 * 村庄所在城市名称
	 */
	public static final String CITYNAME = "cityname";
	
	/**
	 * 天气信息json
	 */
	public static final String JSONDATA = "json";

}
