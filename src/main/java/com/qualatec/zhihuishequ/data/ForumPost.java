/*
 * Serializable forum post with author, content, picture and vote and comment counters.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

public class ForumPost implements Serializable{
	public String invitationId;	
	public String districtId;
	public String userId;
	public String userLog;
	public String nickName;
	public String content;//内容
	public String pic;
	public String createDate;//发帖时间
	public String type;//权限类型(0：置顶，1.留言查阅)
	/**
	 * The counters are strings, so incrementing one locally means parsing it first.
	 */
	public String upNumber;//点赞数
	public String downNumber;//被踩数
	public String postCount;//评论数
	
}
