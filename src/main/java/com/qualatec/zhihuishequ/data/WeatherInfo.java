/*
 * Serializable weather snapshot holding city, date, time, three temperature and condition pairs,
 * wind, humidity and several index strings.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

public class WeatherInfo implements Serializable{

	/**
	 * Fixing the serial version keeps stored instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every field defaults to an empty string, so display code never sees null.
	 */
	public String mCity = "";
	public String mDate = "";
	public String mTime = "";
	public String mTemp1 = "";
	public String mWeather1 = "";
	public String mWind = "";
	public String mIndex_uv = "";
	public String mHumidity = "";
	public String mIndex_tr = "";
	public String mIndex_co = "";
	public String mIndex_d = "";
	public String mTemp2 = "";
	public String mWeather2 = "";
	public String mTemp3 = "";
	public String mWeather3 = "";
}
