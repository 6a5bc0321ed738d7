/*
 * City entry with its id and name, plus a list of Country areas that hold villages.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 * 返回城市区域信息
 */
public class City {
	public ArrayList<Country> areaInfo;
	public String districtId;
	public String districtName;
}
