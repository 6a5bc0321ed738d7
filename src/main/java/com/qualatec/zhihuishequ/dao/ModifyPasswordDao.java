/*
 * Changes a password in one of two ways: by user id with the old and new passwords, or by mobile
 * number with a new password. Each constructor binds the matching server method for the inherited
 * BaseDao execute call. Each request method sends a JSON array of single-key objects and returns
 * null on failure instead of throwing. Call the method that matches the constructor used, since
 * only its fields are set.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.ModifyUserResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordDao extends BaseDao<ModifyUserResult> {

	private String mUserId;
	private String mOldPwd;
	private String mNewPwd;
	private String mMobile;

	/**
	 * Binds the modify-by-user method; pair this constructor with modify().
	 */
	public ModifyPasswordDao(String userId, String oldPwd, String newPwd) {

		super(R.string.user_interface, R.string.user_modify_password_method);

		mUserId = userId;
		mOldPwd = oldPwd;
		mNewPwd = newPwd;
	}

	/**
	 * Binds the update-by-mobile method; pair this constructor with updateByMobile(), because
	 * mUserId and mOldPwd stay null here.
	 */
	public ModifyPasswordDao(String mobile, String pwd) {
		super(R.string.user_interface,
				R.string.update_password_bymobileno);

		mMobile = mobile;
		mNewPwd = pwd;
	}

	/**
	 * Example: user 7, old password a and new password b give
	 * [{<user_id>:"7"},{"oldPass":"a"},{"newPass":"b"}], where the first key is read from
	 * resources. Service and JSON errors are printed or logged, and the method returns null.
	 */
	public ModifyUserResult modify() {

		GlobalContext globalContext = GlobalContext.getInstance();

		ModifyUserResult result = null;
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jUserId = new JSONObject();
			jUserId.put(globalContext.getString(R.string.user_id), mUserId);
			jArray.put(jUserId);

			JSONObject jOldPwd = new JSONObject();
			jOldPwd.put("oldPass", mOldPwd);
			jArray.put(jOldPwd);

			JSONObject jNewPwd = new JSONObject();
			jNewPwd.put("newPass", mNewPwd);
			jArray.put(jNewPwd);

			result = execute(jArray.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ZHSQException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		}

		return result;
	}

	/**
	 * Sends [{"moblieNo":...},{"passWord":...}] with the key spellings exactly as written here.
	 * Every exception is caught and logged, so null is the only sign of failure.
	 */
	public ModifyUserResult updateByMobile() {

		ModifyUserResult result = null;
		try {
			JSONArray jsonArray = new JSONArray();

			JSONObject jMobile = new JSONObject();
			jMobile.put("moblieNo", mMobile);
			jsonArray.put(jMobile);

			JSONObject jpwd = new JSONObject();
			jpwd.put("passWord", mNewPwd);
			jsonArray.put(jpwd);

			result = execute(jsonArray.toString());

		} catch (Exception e) {
			AppLogger.e(e.getMessage());

		}
		return result;
	}
}
