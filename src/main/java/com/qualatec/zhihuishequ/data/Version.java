/*
 * Version record with id, flag, description, download URL and name, all as strings.
 */
package com.qualatec.zhihuishequ.data;

public class Version {
	/**
	 *取得手机版本号ID 
	 * flag表示修改状态 3-最新，其他-有新版本
	 *versm表示版本说明
	 * appId表示手机ID
	 ***/
	   public String verId;  
	   public String flag;
	   public String appId;
	   public String versm;
	   public String verUrl;
	   public String verName;
}
