/*
 * Logs a user in by packing the phone number and password into a JSON payload. The payload is sent
 * through the inherited BaseDao execute call, which the constructor binds to the login interface
 * and method resources.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.LoginResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDao extends BaseDao<LoginResult> {

	private String mPhoneNo;
	private String mPassword;

	public LoginDao(String phoneNo, String password) {

		super(R.string.login_interface, R.string.login_method);
		mPhoneNo = phoneNo;
		mPassword = password;
	}

	/**
	 * The payload is an array with one object whose map entry holds the credentials object as a
	 * string, shaped like [{map:"{...}"}], with every key name read from resources. ZHSQException
	 * is rethrown to the caller; JSON building errors and reply syntax errors are only logged and
	 * give null.
	 */
	public LoginResult login() throws ZHSQException {


		GlobalContext globalContext = GlobalContext.getInstance();

		LoginResult result = null;
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jRecord = new JSONObject();
			JSONObject json = new JSONObject();
			json.put(globalContext.getString(R.string.mobile_no), mPhoneNo);
			json.put(globalContext.getString(R.string.password), mPassword);

			// The inner object goes in as serialized text, not as a nested object, so its quotes
			// arrive escaped inside this string value.
			jRecord.put(globalContext.getString(R.string.map), json.toString());

			jArray.put(jRecord);

			result = execute(jArray.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ZHSQException e) {
			e.printStackTrace();
			throw e;
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		}

		return result;
	}

}
