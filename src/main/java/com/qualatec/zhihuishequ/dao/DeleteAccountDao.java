/*
 * Asks the user interface's delete-account method to remove an account identified by user id, user
 * name and phone, and returns the parsed CommonResult, or null on any caught failure.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountDao extends BaseDao<CommonResult> {

	private String mUserId;
	private String mUserName;
	private String mTel;

	public DeleteAccountDao(String userId, String userName, String tel) {
		super(R.string.user_interface, R.string.delete_account_method);
		this.mUserId = userId;
		this.mUserName = userName;
		this.mTel = tel;
	}

	/**
	 * Sends three single-key objects in the order userId, userName, phone, not the record-wrapped
	 * form that the forum and favorite requests use.
	 */
	public CommonResult delete() {
		try {
			JSONObject jUserId = new JSONObject();
			jUserId.put("userId", mUserId);
			JSONObject jUserName = new JSONObject();
			jUserName.put("userName", mUserName);
			JSONObject jTel = new JSONObject();
			jTel.put("phone", mTel);
			JSONArray jArray = new JSONArray();
			jArray.put(jUserId);
			jArray.put(jUserName);
			jArray.put(jTel);
			return execute(jArray.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ZHSQException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		}
		return null;
	}
}
