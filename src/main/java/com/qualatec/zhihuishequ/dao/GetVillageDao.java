/*
 * Fetches one page of villages for a county id. get() sends the county id, the page number and the
 * page size as a JSON array of three objects through the inherited execute. The same instance can
 * be reused for paging by calling setCurrentPage before each get().
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetVillageResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVillageDao extends BaseDao<GetVillageResult> {
	private String mCountryId;
	private String mCurrentPage;
	private String mShowCount;

	public GetVillageDao(String countryId, String currentPage, String showCount) {
		super(R.string.village_interface, R.string.village_get_village_method);
		mCountryId = countryId;
		mCurrentPage = currentPage;
		mShowCount = showCount;
	}
	
	public void setCurrentPage(String currentPage){
		mCurrentPage = currentPage;
	}

	public GetVillageResult get() throws ZHSQException {
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jCountryId = new JSONObject();
			// The JSON key is CountiesId while the field is mCountryId. The request carries this
			// exact key.
			jCountryId.put("CountiesId", mCountryId);
			jArray.put(jCountryId);
			JSONObject jCurrentPage = new JSONObject();
			jCurrentPage.put("currentPage", mCurrentPage);
			jArray.put(jCurrentPage);
			JSONObject jShowCount = new JSONObject();
			jShowCount.put("showCount", mShowCount);
			jArray.put(jShowCount);

			return execute(jArray.toString());
		} catch (ZHSQException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		}
		return null;
	}

}
