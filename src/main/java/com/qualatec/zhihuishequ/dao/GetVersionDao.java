/*
 * Asks the version method for a result: get() wraps the stored version and app ids in a JSON array
 * and passes its text to the inherited execute. A JSON error, a ZHSQException or a Gson syntax
 * error is caught, and get() then returns null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetVersionResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVersionDao extends BaseDao<GetVersionResult> {
	private String mVersionId;
	private String mAppId;
	public GetVersionDao(String versionId,String appId) {
		super(R.string.version_interface, R.string.version_get_version_method);
		mVersionId = versionId;
		mAppId = appId;
	}

	public GetVersionResult get(){
		try {
			// Each id sits in its own one-key object. For example, versionId 3 and appId 7 give
			// [{"versionId":"3"},{"appId":"7"}].
			JSONArray jArray = new JSONArray();
			JSONObject jVersionId = new JSONObject();
			jVersionId.put("versionId", mVersionId);
			jArray.put(jVersionId);
			JSONObject jAppId = new JSONObject();
			jAppId.put("appId", mAppId);
			jArray.put(jAppId);
	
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
