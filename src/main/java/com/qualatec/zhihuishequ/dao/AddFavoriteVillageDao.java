/*
 * Sends a request that marks a village (district) as a favorite of a user and returns the parsed
 * reply. The constructor stores the ids and passes the interface and method string resources to
 * BaseDao. add() then puts the user and district ids in a JSON object, stores that object's text
 * under the record key of a one-element array, and hands the array text to BaseDao.execute.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.AddFavoriteVillageResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteVillageDao extends BaseDao<AddFavoriteVillageResult> {

	private String mUserId;
	private String mVillageId;
	private String mIsRegister;

	public AddFavoriteVillageDao(String userId, String villageId,
			String isRegister) {
		super(R.string.favorite_village_interface,
				R.string.favorite_village_insert_method);
		this.mUserId = userId;
		this.mVillageId = villageId;
		this.mIsRegister = isRegister;
	}

	/**
	 * JSON building errors, a ZHSQException from the request and an unparseable reply are all
	 * logged and end in a null return, so callers must check for null.
	 */
	public AddFavoriteVillageResult add() {
		GlobalContext globalContext = GlobalContext.getInstance();
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jRecord = new JSONObject();
			JSONObject json = new JSONObject();
			json.put(globalContext.getString(R.string.user_id), mUserId);
			json.put(globalContext.getString(R.string.district_id), mVillageId);
			jRecord.put(globalContext.getString(R.string.record),
					json.toString());
			jArray.put(jRecord);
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
