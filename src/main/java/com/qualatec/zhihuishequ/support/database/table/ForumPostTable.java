/*
 * Names the forum post cache table and its columns as string constants. The ismypost column lets
 * one table hold both the user's own posts and other posts for a user and village.
 */
package com.qualatec.zhihuishequ.support.database.table;

import android.provider.BaseColumns;

public class ForumPostTable {
	public static final String TABLE_NAME = "forum_post_table";
	
	public  static final String ID = BaseColumns._ID;
	
	/**
	 * 帖子id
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
	 * 是否是我的帖子
	 */
	public static final String ISMYPOST = "ismypost";
	
	/**
	 * 帖子信息json
	 */
	public static final String JSONDATA = "json";

}
