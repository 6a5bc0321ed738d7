/*
 * Serializable district entry listing its villages, reached from City.areaInfo.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 返回城市区域信息
 */
public class Country implements Serializable{
	public String districtId;
	public String districtName;
	public ArrayList<Village> villageList;
}
