/*
 * Submits a property-service request for a district and returns the parsed reply. The request
 * carries the requester's name and phone, the request text, an image reference and an online
 * service type. The constructor fixes these fields, and commit() builds the record payload and
 * sends it through BaseDao.execute to the property-services commit interface.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.AddPropertyServicesResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加物业服务Dao
 * 
 */
public class AddPropertyServicesDao extends
		BaseDao<AddPropertyServicesResult> {

	private String mDistrictId; // 准备添加物业服务的小区Id
	private String mUserName; // 用户名
	private String mTel; // 电话
	private String mContent; // 内容
	private String mImgUrl; // 图片地址
	/**
	 * Service type value, sent under the key read from the online_services_type string resource.
	 */
	private String mOnlineServicesType;

	/**
	 * The parameter order differs from the field order: tel comes first, then districtId,
	 * userName, the request text (orderContent), imgUrl and the service type, and callers must
	 * pass them in that order.
	 */
	public AddPropertyServicesDao(String tel, String districtId,
			String userName, String orderContent, String imgUrl, String onlineServicesType) {
		super(R.string.property_services_commit_interface,
				R.string.property_services_commit_method);
		this.mTel = tel;
		this.mDistrictId = districtId;
		this.mUserName = userName;
		this.mContent = orderContent;
		this.mImgUrl = imgUrl;
		this.mOnlineServicesType = onlineServicesType;
	}

	/**
	 * Returns null rather than throwing when JSON building, the request or reply parsing fails.
	 */
	public AddPropertyServicesResult commit() {
		GlobalContext globalContext = GlobalContext.getInstance();
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jRecord = new JSONObject();
			JSONObject json = new JSONObject();
			// The district id uses the literal key distId, while the other keys are read from
			// string resources, so editing a resource changes what the server receives.
			json.put("distId", mDistrictId);
			json.put(globalContext.getString(R.string.user_name), mUserName);
			json.put(globalContext.getString(R.string.mobile), mTel);
			json.put(globalContext.getString(R.string.online_services_type), mOnlineServicesType);
			json.put(globalContext.getString(R.string.content), mContent);
			json.put(globalContext.getString(R.string.imgUrl), mImgUrl);
			jRecord.put(globalContext.getString(R.string.record), json.toString());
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
