/*
 * Submits a list of numeric ids to the property services update method through the inherited
 * BaseDao execute call. Returns the resulting CommonResult, or null when building the JSON or the
 * call fails.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPropertyServicesDao extends BaseDao<CommonResult>{

	/**
	 * Must be non-null, since commit reads its size without a check.
	 */
	private List<Long> mIdList;
	
	public ModifyPropertyServicesDao(List<Long> idList) {
		
		super(R.string.property_services_commit_interface, R.string.property_services_update_method);
		mIdList = idList;
	}
	
	/**
	 * The ids are wrapped as one object inside an outer array, keeping their order: ids 3 and 9
	 * become [{"list":[3,9]}], and an empty list sends [{"list":[]}]. JSON and service errors are
	 * printed or logged, and the method returns null.
	 */
	public CommonResult commit() {
		
		CommonResult result =  null;
		try {
			
			JSONArray jArray = new JSONArray();
			
			JSONArray jIdArray = new JSONArray();
			for(int i = 0; i < mIdList.size(); i++) {
				jIdArray.put(mIdList.get(i));
			}
			
			JSONObject json = new JSONObject();
			json.put("list", jIdArray);
			
			jArray.put(json);
			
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
