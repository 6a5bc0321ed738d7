/*
 * Names the local account table and its columns as string constants for database code, with no
 * methods or state. Profile columns such as nickname, sex and tel sit beside a column that holds
 * the user record as JSON.
 */
package com.qualatec.zhihuishequ.support.database.table;

/**
 * 保存本地账户信息
 * 
 */
public class AccountTable {
	
	/**
	 * Every query on these columns must use this table name. USERID and UID below are separate
	 * columns, "userid" and "uid".
	 */
	public static final String TABLE_NAME = "account_table";
	
	/**
	 * 用户id
	 */
	public static final String USERID = "userid";
	
	/**
	 * 昵称
	 */
	public static final String NICKNAME = "nickname";
	
	/**
	 * 密码
	 */
	public static final String PWD = "password";
	
	/**
	 * 头像地址
	 */
	public static final String AVATAR_URL = "avatar_url";
	
	/**
	 * 性别
	 */
	public static final String SEX = "sex";
	
	/**
	 * 身份证号码
	 */
	public static final String IDCARD = "idcard";
	
	/**
	 * 用户id
	 */
	public static final String UID = "uid";
	
	/**
	 * 联系电话
	 */
	public static final String TEL = "tel";
	
	/**
	 * uid  status
	 */
	public static final String STATUS = "status";
	
	/**
	 * 用户信息json
	 */
	public static final String JSONDATA = "json";
}
