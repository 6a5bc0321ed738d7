/*
 * Serializable wrapper holding a list of property-service messages.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 物业服务===对应的图表的消息列表
 *
 */
public class PropertyServicesMsgList implements Serializable {

	/**
	 * Starts empty, not null, so it can be iterated before any data arrives.
	 */
	public List<PropertyServicesMsg> result = new ArrayList<PropertyServicesMsg>();

}
