/*
 * Serializable property-service request, holding its content, reply, image and a numeric type and
 * id.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

public class PropertyServicesMsg implements Serializable{

	public long onlineServicesId;
	public String content;
	public String createDate;
	public String reply;
	public String imgUrl;
	public String id;
	public int onlineServicesType;
	public String isRead;
}
