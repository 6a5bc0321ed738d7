/*
 * Serializable supply-and-demand listing with product, price range, dates, contact and quantity,
 * all as strings.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

/**
 * 农信通供求信息
 */
public class NongXinTongQGMsg implements Serializable{
	public String id;
	public String prodName;
	
	public String priceHigh;
	public String priceLow;
	public String valueUnit;
	
	public String createDate;
	public String expDate;
	
	public String contactPerson;
	public String contactPhone;
	public String location;
	
	public String quantity;
	public String unit;
}
