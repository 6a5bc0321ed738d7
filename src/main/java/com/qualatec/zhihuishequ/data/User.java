/*
 * Serializable user profile with the houses bound to the account.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *用户信息
 */
public class User implements Serializable {
	/**
	 * Fields default to empty strings and houseList to an empty list, so unset values are never
	 * null.
	 */
	public String uid = "";
	public String userId = "";
	public String cardIden = "";//身份证
	public String sex = "";
	public String mobileNo = "";
	public String pwd = "";
	public String nickName = "";//昵称
	public String userLogo = "";//头像
	public String status = "";
	public List<House> houseList = new ArrayList<House>();
}
