/*
 * Requests the upper-area result for one district id. get sends a one-element array holding
 * {"distId": id} through the inherited execute call and returns the parsed GetUpperCityResult. It
 * returns null after printing or logging any JSON, request or Gson syntax error.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetUpperCityResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUpperCityDao extends BaseDao<GetUpperCityResult>
{
	private String mDistrictId;

	public GetUpperCityDao(String districtId)
	{
		super(R.string.favorite_village_interface, R.string.favorite_village_get_uparea_method);
		mDistrictId = districtId;
	}
	
	public GetUpperCityResult get()
	{
		try
		{
			JSONArray jArray = new JSONArray();
			
			JSONObject json = new JSONObject();
			json.put("distId", mDistrictId);
			// The object goes into the array directly, without the "map" or record wrapper the
			// other requests use.
			jArray.put(json);
			
			return execute(jArray.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(ZHSQException e)
		{
			e.printStackTrace();
		}
		catch(JsonSyntaxException e)
		{
			AppLogger.e(e.getMessage());
		}
		
		// Reached only after a caught exception, so a null here hides which step failed.
		return null;
	}
}
