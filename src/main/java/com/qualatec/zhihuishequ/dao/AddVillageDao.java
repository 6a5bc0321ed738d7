/*
 * Asks the server to add a new village (community) under an area, sending the phone number,
 * community name and area id, and returns a CommonResult or null after logging any caught failure.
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

public class AddVillageDao extends BaseDao<CommonResult> {

	private String mTel;
	private String mCountryId;
	private String mVillageName;

	public AddVillageDao(String tel, String countryId, String villageName) {
		super(R.string.village_interface, R.string.village_insert_village_method);
		this.mTel = tel;
		this.mCountryId = countryId;
		this.mVillageName = villageName;
	}

	public CommonResult add() {
		// Unlike the record-wrapped requests, each value goes in its own single-key object, giving
		// an array like [{"phone":..},{"communityName":..},{"areaId":..}]; mCountryId is sent as
		// areaId.
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jTel = new JSONObject();
			jTel.put("phone", mTel);
			jArray.put(jTel);
			JSONObject jCommunityName = new JSONObject();
			jCommunityName.put("communityName", mVillageName);
			jArray.put(jCommunityName);
			JSONObject jCountryId = new JSONObject();
			jCountryId.put("areaId", mCountryId);
			jArray.put(jCountryId);
			return execute(jArray.toString());
		} catch (ZHSQException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		}
		return null;
	}

}
