/*
 * Serializable goods record covering company, name, price, discount, validity dates, description,
 * image, contact phone, address and id, all as strings.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

/**
 * 返回商品信息
 */
public class Commodity implements Serializable{
	
	public String COMP_NAME;
	public String GOODS_NAME;
	public String GOODS_PRICE;
	public String GOODS_DISCOUNT;
	public String START_DATE;
	public String END_DATE;
	public String GOODS_DESC;
	public String GOODS_IMG_URL;
	public String LINKMAN_MOBILE_NO;
	public String COMP_ADDRESS;
	public String GOODS_ID;
}
