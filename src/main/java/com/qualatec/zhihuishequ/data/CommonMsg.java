/*
 * Serializable message record shared across list pages. It carries generic content fields plus
 * listing fields for goods, supply and group-buy items.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

/**
 * 其他页面通用返回信息
 */
public class CommonMsg implements Serializable{
	public String id;
	public String title;
	public String content;
	public String createDate;
	public String focusImgUrl;
	public String detailImgUrl;
	public String brief;
	public String smallImgUrl;//图片URL
	public String type;
	public String clickCount;
	
	//商品、服务、供求信息、分类信息、兴趣小组、组团购买页面返回信息字段
	public String contactPerson;
	public String contactPhone;
	/**
	 * Prices, quantity and unit are strings, so any arithmetic must parse them first.
	 */
	public String priceHigh,priceLow;
	public String quantity,unit;
	public String location;
	public String prodName;
	public String expDate;
	public String valueUnit;
	
	/**
	 * err travels inside the record itself, apart from any response wrapper's error.
	 */
	public String err;
	
	//fee page
	public String time;
}
