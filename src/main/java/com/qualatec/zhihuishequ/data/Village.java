/*
 * Serializable village entry with district, company and type fields, plus totalPage as a string.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

public class Village implements Serializable{
	public String districtId;
	public String districtName;
	public String compId;
	public String type;
	public String districtType;
	public String totalPage;
}
