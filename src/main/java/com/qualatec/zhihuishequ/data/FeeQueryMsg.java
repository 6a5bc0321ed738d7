/*
 * Serializable fee line for one house, holding area, payment status, plate number, unit price,
 * monthly readings and cost as strings.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

/**
 *缴费信息
 */
public class FeeQueryMsg implements Serializable{
	
	public String houseArea;//房间面积
	public String costsStatusStr;//缴费状态
	public String carNo;//车牌号
	public String houseTypeStr;//户型描述
	public String consumption;//当月消费
	public String expensesName;//费用名称
	public String unitPrice;//单价
	public String lastMonth;//前月结算
	public String curMonth;//本月结算
	public String costs;//费用
	
	/**
	 * Builds a display label. For houseArea "90" it returns the label followed by "90㎡"; for null
	 * it returns the bare label with no unit.
	 */
	public String getHouseArea() {
		String result;
		if(houseArea != null)
			result = "房屋面积：" + houseArea + "㎡";
		else
			result = "房屋面积：";
		return result;
		
	}
	
}
