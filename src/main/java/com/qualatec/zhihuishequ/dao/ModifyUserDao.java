/*
 * Updates a user's profile and house details by flattening fields of a User and a House into a
 * JSON array of one-key objects. The array is sent through the inherited BaseDao execute call,
 * which the constructor binds to the modify-user method. The result is null when building the JSON
 * or the call fails, because those errors are only printed or logged.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.House;
import com.qualatec.zhihuishequ.data.ModifyUserResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyUserDao extends BaseDao<ModifyUserResult> {

	/**
	 * Both must be non-null when modify runs, because their fields are read directly.
	 */
	private User mUser;
	private House mHouse;
	
	public ModifyUserDao(User user, House house) {
		
		super(R.string.user_interface, R.string.user_modify_user_method);
		mUser = user;
		mHouse = house;
	}
	
	/**
	 * Entries go out in a fixed order: user id, phone, card, sex, house type, building number,
	 * unit, house number, nickname, picture URL, district id and car number. The first two keys
	 * come from string resources; the rest are literal. JSONObject.put with a null value removes
	 * the key, so a null nickName leaves an empty {} in the ninth slot.
	 */
	public ModifyUserResult modify() {

		GlobalContext globalContext = GlobalContext.getInstance();

		ModifyUserResult result =  null;
		try {
			
			JSONArray jArray = new JSONArray();
			JSONObject jUserId = new JSONObject();
			jUserId.put(globalContext.getString(R.string.user_id), mUser.userId);
			jArray.put(jUserId);
			
			JSONObject jTel = new JSONObject();
			jTel.put(globalContext.getString(R.string.tel), mUser.mobileNo);
			jArray.put(jTel);
			
			JSONObject jCard = new JSONObject();
			jCard.put("card", mUser.cardIden);
			jArray.put(jCard);
			
			JSONObject jSex = new JSONObject();
			jSex.put("sex", mUser.sex);
			jArray.put(jSex);
			
			JSONObject jHouseType = new JSONObject();
			jHouseType.put("houseType", mHouse.houseType);
			jArray.put(jHouseType);
			
			JSONObject jBuildingNo = new JSONObject();
			// The House field is named bulidingNo, while the key sent is buildingNo.
			jBuildingNo.put("buildingNo", mHouse.bulidingNo);
			jArray.put(jBuildingNo);
			
			JSONObject jBuildingUnit = new JSONObject();
			jBuildingUnit.put("buildingUnit", mHouse.buildingUnit);
			jArray.put(jBuildingUnit);
			
			JSONObject jHouseNo = new JSONObject();
			jHouseNo.put("houseNo", mHouse.houseNo);
			jArray.put(jHouseNo);
			
			JSONObject jNickName = new JSONObject();
			jNickName.put("nickName", mUser.nickName);
			jArray.put(jNickName);
			
			JSONObject jPicUrl = new JSONObject();
			jPicUrl.put("picUrl", mUser.userLogo);
			jArray.put(jPicUrl);
			
			JSONObject jDistId = new JSONObject();
			jDistId.put("distId", mHouse.distId);
			jArray.put(jDistId);
			
			JSONObject jCarNo = new JSONObject();
			jCarNo.put("carNo", mHouse.carNo);
			jArray.put(jCarNo);
			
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
	
}
