/*
 * Serializable comment on a forum post, linked to the post through invitationId.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

public class ForumComment implements Serializable{
	public String commentsId;	
	public String districtId;
	public String invitationId;
	public String userId;
	public String userLog;
	public String nickName;
	public String content;
	public String createDate;
}
