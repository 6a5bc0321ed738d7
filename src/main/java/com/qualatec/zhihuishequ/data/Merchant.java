package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

/**
 *商家返回信息 
 ***/
public class Merchant implements Serializable{  
	
	/**
	 * Shop details arrive as plain strings, with no parsing.
	 */
	public String COMP_PIC_ADDR;//图片地址
	public String COMP_ADDRESS;//商户地址
	public String COMP_ID;//商户编号
	public String TYPE_NAME;//类型名称
	public String COMP_NAME;//商户名称
	public String COMP_DESC;//商户描述
	public String LINKMAN_MOBILE_NO;//商户电话
}
