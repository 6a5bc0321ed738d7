/*
 * Names the forum comment cache table and its columns as string constants. Each row carries the
 * comment id, the post id, and the signed-in user and village beside the JSON.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

public class ForumCommentTable {
	public static final String TABLE_NAME = "forum_comment_table";
	
	public  static final String ID = BaseColumns._ID;
	
	/**
	 * 评论id
	 */
	public static final String COMMENTID = "commentid";
	
	/**
	 * 帖子id，用于查询帖子下评论列表
	 */
	public static final String POSTID = "postid";
	
	/**
	 * 当前登录帐号id
	 */
	public static final String USERID = "userid";
	
	/**
	 * 当前登录帐号所在的居住地村id
	 */
	public static final String VILLAGEID = "villageid";
	
	/**
	 * 帖子信息json
	 */
	public static final String JSONDATA = "json";

}
