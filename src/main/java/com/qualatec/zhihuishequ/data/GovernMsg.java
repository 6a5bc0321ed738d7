package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

/**
 *物业管理信息
 */
public class GovernMsg implements Serializable{
	public String id;
	public String msgId;//信息ID
	public String msgType;//信息类型
	public String userId;//用户ID
	public String smId;//短信ID
	public String smTitle;//短信标题
	public String smContent;//短信内容
	public String sendMode;//发送方式
	public String sendTime;//发送时间
	public String smTheme;//短信主题
	public String compId;//服务公司ID
	public String districtId;//小区ID
	/**
	 * The paging counts come as strings on every message and need parsing before any arithmetic.
	 */
	public String showCount;//总记录数
	public String totalPage;//总页数
	public String totalResult;//总结果数
	public String currentPage;//当前页
	public String operateStatus;//处理状态
}
