/*
 * Requests one page of shops, filtered by busiId, cityId and countryId, through the inherited
 * execute call. get builds a JSON object of the five values, nests its text under "map" in a
 * one-element array, and returns the parsed MerchantResult. Request errors are rethrown; JSON and
 * Gson syntax errors give null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.MerchantResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMerchantDao extends BaseDao<MerchantResult> {
	
	private int currentPage;
	private int showCount; 
	private String busiId;
	private String cityId;
	private String countryId;
	
	public GetMerchantDao(String busiId,String cityId, String countryId,int currentPage,int showCount)
	{
		super(R.string.merchant_shop, R.string.merchant_selectClientShops);
		this.busiId = busiId;
		this.cityId = cityId;
		this.countryId = countryId;
		this.currentPage = currentPage;
		this.showCount = showCount;
	}
	
	public MerchantResult get() throws ZHSQException {
		try
		{
			JSONArray jArray = new JSONArray();
			JSONObject jMap = new JSONObject();
			
			JSONObject json = new JSONObject();
			json.put("busiId", busiId);
			json.put("cityId", cityId);
			json.put("countryId", countryId);
			// The paging ints are sent as strings; for example, currentPage 2 becomes "2".
			json.put("currentPage",currentPage+"");
			json.put("showCount", showCount+"");
			
			jMap.put("map", json.toString());
			jArray.put(jMap);
			
			return execute(jArray.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(ZHSQException e)
		{
			e.printStackTrace();
			// Only this exception type escapes, so callers must handle it as well as a possible
			// null.
			throw e;
		}
		catch(JsonSyntaxException e)
		{
			AppLogger.e(e.getMessage());
		}
		
		return null;
	}
	
}
